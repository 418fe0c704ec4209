/*
 * Tests the server-call helpers against real HTTP servers on the loopback address. tiny starts a
 * JDK HttpServer that records each request in seen and answers with a fixed status and the body
 * "reply", then points the basketball.server system property at it. params and call push an
 * HttpParams through HttpClients with a DefaultHttpInfo. The tests check that POST sends its
 * values as JSON in the form field en and GET builds a query string. They also check the failure
 * JSON that HttpClients and HttpRequest return for a non-200 reply, for an unreachable port, and
 * for a SocketException without a message from a proxy client. Each test that changes the server
 * property calls Host.server() again in a finally block.
 */
package com.jaltalin.basketball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltalin.basketball.config.ConstDef;
import com.jaltalin.basketball.httptask.DefaultHttpInfo;
import com.jaltalin.basketball.httptask.HttpClients;
import com.jaltalin.basketball.httptask.HttpParams;
import com.jaltalin.basketball.httptask.HttpRequest;
import com.jaltalin.basketball.httptask.PlantaskWeb;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server calls over POST (form field en = JSON) and GET, and their failure JSON. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
	/** Requests seen by the throwaway server: "METHOD uri body". */
	private final List<String> seen = new ArrayList<>();

	/** A throwaway server that answers every request with status and the body "reply". */
	private HttpServer tiny(int status) throws Exception {
		// Port 0 lets the system pick a free port, so parallel runs do not collide.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// The whole request body is drained before the reply is sent; the loop ends when read
			// returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) > 0;) body.write(buf, 0, n);
			// The handler runs on the server's thread while the test thread reads the list, so
			// additions are made under its lock.
			synchronized (seen) {
				// An empty body still leaves the trailing space, as in "GET
				// /basketball_server/basketball/fn/a.php ", which the last assertion of
				// postSendsFieldEnAndGetBuildsTheQuery relies on.
				seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body.toString("UTF-8"));
			}
			byte[] out = "reply".getBytes(StandardCharsets.UTF_8);
			// The Content-Length is fixed at out.length, which is 5 for "reply".
			ex.sendResponseHeaders(status, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		s.start();
		// Requests built from the base path now reach this server; the asserted paths show that
		// base path is the server address plus /basketball_server/basketball/.
		System.setProperty("basketball.server", "http://127.0.0.1:" + s.getAddress().getPort());
		return s;
	}

	private static HttpParams params(boolean post, String[] names, Object[] values) {
		HttpParams p = new HttpParams();
		// The function name "fn/" and the path "a.php" join into fn/a.php in the request URI.
		p.setFunName("fn/");
		p.setPath("a.php");
		p.setPost(post);
		p.setParametersName(names);
		p.setParametersValue(values);
		return p;
	}

	private static String call(HttpParams p) {
		HttpClients c = new HttpClients();
		c.setHttpInfo(new DefaultHttpInfo());
		return (String) c.getClient(p);
	}

	@Test
	public void plantaskWebCallsTheServer() throws Exception {
		Host.server();
		PlantaskWeb web = new PlantaskWeb(RuntimeEnvironment.getApplication());
		JSONObject basics = new JSONObject(web.getCrossoverCategory("基础"));
		assertEquals("ok", basics.getString("flag"));
		assertEquals("体前变向", basics.getJSONArray("bookArr").getJSONObject(0).getString("title"));
		JSONObject dribble = new JSONObject(web.getDribbleCategory(""));
		assertEquals("运球", dribble.getString("category"));
		assertEquals("[\"高低运球\",\"变向运球\"]", dribble.getJSONArray("subCategoryArr").toString());
		int id = new JSONObject(web.getUserId("token-a")).getJSONObject("user").getInt("user_id");
		assertTrue(id > 0);
		String bbs = new JSONObject().put("user_name", "小明").put("user_id", id).put("crossover_id", 3)
				.put("content", "好招").put("time", "今天").put("unixtime", 1L).toString();
		assertEquals("ok", new JSONObject(web.putCrossoverBbs(bbs)).getString("flag"));
		assertEquals("好招", new JSONObject(web.getCrossoverBbs(3)).getJSONArray("bbsArr").getJSONObject(0).getString("content"));
		// A bbs string that is not JSON makes putCrossoverBbs return null instead of a reply.
		assertNull(web.putCrossoverBbs("not json"));
		assertEquals(3, new JSONObject(web.getMixtape(0)).getJSONArray("mixtapeArr").length());
	}

	@Test
	public void postSendsFieldEnAndGetBuildsTheQuery() throws Exception {
		HttpServer s = tiny(200);
		try {
			String[] names = { "k", "n" };
			// The space and the ampersand must survive encoding in both the form field and the
			// query, and the Integer 3 must stay a JSON number in en.
			Object[] values = { "运 球&", 3 };
			assertEquals("reply", call(params(true, names, values)));
			assertEquals("reply", call(params(false, names, values)));
			// With null names and values the GET has no query string at all.
			assertEquals("reply", call(params(false, null, null)));
			String post = seen.get(0);
			assertTrue(post, post.startsWith("POST /basketball_server/basketball/fn/a.php en="));
			// Everything after "en=" is URL-decoded and must parse as a JSON object.
			JSONObject en = new JSONObject(URLDecoder.decode(post.substring(post.indexOf("en=") + 3), "UTF-8"));
			assertEquals("运 球&", en.getString("k"));
			assertEquals(3, en.getInt("n"));
			String get = seen.get(1);
			assertTrue(get, get.startsWith("GET /basketball_server/basketball/fn/a.php?"));
			// The raw URI keeps spaces encoded, so the last space is the separator before the
			// empty body and the query ends there.
			String query = get.substring(get.indexOf('?') + 1, get.lastIndexOf(' '));
			List<String> pairs = new ArrayList<>();
			for (String pair : query.split("&")) pairs.add(URLDecoder.decode(pair, "UTF-8"));
			// Sorting makes the comparison independent of the order in which the pairs were sent.
			pairs.sort(null);
			assertEquals(Arrays.asList("k=运 球&", "n=3"), pairs);
			assertEquals("GET /basketball_server/basketball/fn/a.php ", seen.get(2));
		} finally {
			s.stop(0);
			Host.server();
		}
	}

	@Test
	public void nonOkReplyGivesFailureJson() throws Exception {
		HttpServer s = tiny(500);
		try {
			String url = ConstDef.getBasePath() + "x.php";
			String[] names = { "k" };
			Object[] values = { "v" };
			// Each helper has its own failure shape: HttpClients POST gives result/fail, GET gives
			// isSuccess/false, and HttpRequest POST gives RESULT/FAIL; a 500 reply gives
			// ERROR_TYPE 1003 in each.
			assertEquals("{\"result\":\"fail\",\"ERROR_TYPE\":\"1003\"}", call(params(true, names, values)));
			assertEquals("{\"isSuccess\":\"false\",\"ERROR_TYPE\":\"1003\"}", call(params(false, names, values)));
			assertEquals("{\"RESULT\":\"FAIL\",\"ERROR_TYPE\":\"1003\"}", HttpRequest.httpRequestPost(new HttpPost(url)));
			assertEquals("{\"isSuccess\":\"false\",\"ERROR_TYPE\":\"1003\"}", HttpRequest.httpRequestGet(new HttpGet(url)));
		} finally {
			s.stop(0);
			Host.server();
		}
	}

	@Test
	public void unreachableServerGivesNetworkFailure() throws Exception {
		int port;
		// The port is taken and released at once, so nothing listens on it and connections are
		// refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		System.setProperty("basketball.server", "http://127.0.0.1:" + port);
		try {
			PlantaskWeb web = new PlantaskWeb(RuntimeEnvironment.getApplication());
			// PlantaskWeb reports the refused connection in yet another shape, flag/fail with info
			// 1001.
			assertEquals("{\"flag\":\"fail\",\"info\":\"1001\"}", web.getCrossoverCategory("基础"));
			assertEquals("{\"isSuccess\":\"false\",\"ERROR_TYPE\":\"1001\"}", call(params(false, new String[] { "k" }, new Object[] { 1 })));
			String url = ConstDef.getBasePath() + "x.php";
			assertEquals("{\"RESULT\":\"FAIL\",\"ERROR_TYPE\":\"1001\"}", HttpRequest.httpRequestPost(new HttpPost(url)));
			assertEquals("{\"isSuccess\":\"false\",\"ERROR_TYPE\":\"1001\"}", HttpRequest.httpRequestGet(new HttpGet(url)));
		} finally {
			Host.server();
		}
	}

	@Test
	public void socketErrorWithoutAMessageGivesNetworkFailure() throws Exception {
		// The proxy answers getParams with empty parameters and throws a SocketException with a
		// null message from every other method.
		HttpClient failing = (HttpClient) Proxy.newProxyInstance(HttpClient.class.getClassLoader(), new Class<?>[] { HttpClient.class },
				(proxy, m, args) -> {
					if (m.getName().equals("getParams")) return new BasicHttpParams();
					throw new SocketException();
				});
		String url = ConstDef.getBasePath() + "x.php";
		assertEquals("{\"RESULT\":\"FAIL\",\"ERROR_TYPE\":\"1001\"}", send(HttpRequest.class, "post", failing, new HttpPost(url)));
		assertEquals("{\"isSuccess\":\"false\",\"ERROR_TYPE\":\"1001\"}", send(HttpRequest.class, "getRequest", failing, new HttpGet(url)));
	}

	/** Calls the class's own request method (client, request) as its public helpers do. */
	private static String send(Class<?> c, String name, HttpClient client, Object request) throws Exception {
		// The method is looked up by exact parameter types, so the request's runtime class must
		// match the declared type; setAccessible allows the call whatever its visibility.
		Method m = c.getDeclaredMethod(name, HttpClient.class, request.getClass());
		m.setAccessible(true);
		return (String) m.invoke(null, client, request);
	}
}
