/*
 * Runs one Apache HttpClient POST or GET and turns the outcome into a string. A 200 response gives
 * its UTF-8 body, and any other outcome gives a small JSON failure object that carries an
 * ErrorCode value. The public entry points make a new DefaultHttpClient for each call, hand it to
 * post or getRequest, and then shut down its connection manager, so they share no connection
 * between calls. POST failures use the "RESULT":"FAIL" shape while GET failures use
 * "isSuccess":"false", so callers must parse each one differently.
 */
package com.jaltalin.basketball.httptask;

import android.util.Log;

import com.jaltalin.basketball.utils.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpRequest {

    /**
     * The connection manager is shut down only after post returns, and by then the entity has
     * already been read into a string.
     */
    public static String httpRequestPost(HttpPost httpPost) {
        HttpClient hc = new DefaultHttpClient();
        String result = post(hc, httpPost);
        hc.getConnectionManager().shutdown();
        return result;
    }

    public static String httpRequestGet(HttpGet httpGet) {
        HttpClient hc = new DefaultHttpClient();
        String result = getRequest(hc, httpGet);
        hc.getConnectionManager().shutdown();
        return result;
    }

    /**
     * Returns the body text on a 200 response, "" when that response has no entity, or a failure
     * JSON; any Exception raised inside the try is turned into one of those JSON strings rather
     * than thrown.
     */
    protected static String post(HttpClient hc, HttpPost httpPost) {
        String result = "";

        ByteArrayOutputStream out = null;
        boolean isOut = false;
        InputStream in = null;
        boolean isIn = false;
        HttpResponse response = null;

        try {
            // Unlike getRequest, no timeouts are set here, so whatever the client already has
            // applies.
            response = hc.execute(httpPost);
            if (response.getStatusLine()
                    .getStatusCode() != HttpStatus.SC_OK) {
                // The request is aborted before returning, and the error body is read only for
                // logging; any failure while reading it is swallowed so the caller still gets the
                // server-error JSON.
                httpPost.abort();
                try {
                    String tmpStr = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    Log.v("http", "HttpRequest original response:" + tmpStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any status other than 200, including 204 or a redirect, maps to
                // ERROR_CODE_SERVER_ERROR; for example, a 404 yields
                // {"RESULT":"FAIL","ERROR_TYPE":"<server error code>"}.
                return "{\"RESULT\":\"FAIL\",\"ERROR_TYPE\":\"" + ErrorCode.ERROR_CODE_SERVER_ERROR + "\"}";
            }

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                result = EntityUtils.toString(entity, HTTP.UTF_8);
            }

        } catch (Exception e) {
            Log.v("http", "HttpRequest's exception:" + e.getMessage());
            httpPost.abort();
            // A socket read timeout maps to ERROR_CODE_NET_TIME_OUT; other SocketExceptions are
            // split by their message text, and everything else, such as an UnknownHostException,
            // falls to ERROR_CODE_ERROR.
            if (e instanceof SocketTimeoutException) {
                return "{\"RESULT\":\"FAIL\",\"ERROR_TYPE\":\"" + ErrorCode.ERROR_CODE_NET_TIME_OUT + "\"}";
            } else if (e instanceof SocketException) {
                // getMessage() can be null here; such an error counts as a network failure.
                if (e.getMessage() != null && e.getMessage().indexOf("time out") != -1) {
                    // The match is on the exact substring "time out", so "Connection timed out"
                    // does not match and yields ERROR_CODE_NET, while a message containing "time
                    // out" is reported as a server error rather than a timeout.
                    return "{\"RESULT\":\"FAIL\",\"ERROR_TYPE\":\"" + ErrorCode.ERROR_CODE_SERVER_ERROR + "\"}";
                } else {
                    return "{\"RESULT\":\"FAIL\",\"ERROR_TYPE\":\"" + ErrorCode.ERROR_CODE_NET + "\"}";
                }
            } else {
                return "{\"RESULT\":\"FAIL\",\"ERROR_TYPE\":\"" + ErrorCode.ERROR_CODE_ERROR + "\"}";
            }
        } finally {
            if (isOut) {
                try {
                    out.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }

            if (isIn) {
                try {
                    in.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }


        // Reached only on a 200 status, holding either the decoded body or "" when the entity was
        // null.
        return result;
    }

    /**
     * Follows the same steps as post, but sets connect and read timeouts first and reports
     * failures with the "isSuccess":"false" key instead of "RESULT":"FAIL".
     */
    protected static String getRequest(HttpClient hc, HttpGet httpGet) {
        String result = "";

        ByteArrayOutputStream out = null;
        boolean isOut = false;
        InputStream in = null;
        boolean isIn = false;
        HttpResponse response = null;

        try {
            // These parameters are set on the client that was passed in, so they also apply to
            // that client's later requests; with httpRequestGet's per-call client they affect only
            // this request.
            hc.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);			//设置连接超时20秒
            hc.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);				//设置请求超时20秒
            response = hc.execute(httpGet);
            if (response.getStatusLine()
                    .getStatusCode() != HttpStatus.SC_OK) {
                httpGet.abort();
                try {
                    String tmpStr = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    Log.v("http", "HttpRequest original response:" + tmpStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // ERROR_TYPE uses the same key as in post, so only the success flag differs
                // between the two failure shapes.
                return "{\"isSuccess\":\"false\",\"ERROR_TYPE\":\"" + ErrorCode.ERROR_CODE_SERVER_ERROR + "\"}";
            }

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                result = EntityUtils.toString(entity, HTTP.UTF_8);
            }

        } catch (Exception e) {
            Log.v("http", "HttpRequest's exception:" + e.getMessage());
            httpGet.abort();
            // With SO_TIMEOUT at 20000, a server that stays silent for more than 20 s after
            // connecting ends up here.
            if (e instanceof SocketTimeoutException) {
                return "{\"isSuccess\":\"false\",\"ERROR_TYPE\":\"" + ErrorCode.ERROR_CODE_NET_TIME_OUT + "\"}";
            } else if (e instanceof SocketException) {
                if (e.getMessage() != null && e.getMessage().indexOf("time out") != -1) {
                    return "{\"isSuccess\":\"false\",\"ERROR_TYPE\":\"" + ErrorCode.ERROR_CODE_SERVER_ERROR + "\"}";
                } else {
                    return "{\"isSuccess\":\"false\",\"ERROR_TYPE\":\"" + ErrorCode.ERROR_CODE_NET + "\"}";
                }
            } else {
                return "{\"isSuccess\":\"false\",\"ERROR_TYPE\":\"" + ErrorCode.ERROR_CODE_ERROR + "\"}";
            }
        } finally {
            if (isOut) {
                try {
                    out.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }

            if (isIn) {
                try {
                    in.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }


        // On success the caller gets raw body text, which is not wrapped in the isSuccess shape.
        return result;
    }

}
