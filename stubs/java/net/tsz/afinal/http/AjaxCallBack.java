/*
 * Stand-in for the afinal library's AjaxCallBack (net.tsz.afinal.http), which no package
 * registry serves. A small replacement written for this project, holding only what the app uses.
 */
package net.tsz.afinal.http;

/**
 * Callback of a FinalHttp request. FinalHttp calls every method on the main thread.
 *
 * @param <T> the result type (a File for downloads)
 */
public abstract class AjaxCallBack<T> {

	/**
	 * Takes whether progress is wanted and the rate in ms the caller asks for; onLoading is
	 * called on every chunk either way.
	 *
	 * @return this callback
	 */
	public AjaxCallBack<T> progress(boolean progress, int rate) {
		// Ignores both arguments, whereas afinal uses them to gate and pace onLoading.
		return this;
	}

	/** Progress of a running request: count is the total size (bytes), current the bytes so far. */
	public void onLoading(long count, long current) {
	}

	/** The request finished; t is its result. */
	public void onSuccess(T t) {
	}

	/** The request failed; errorNo is the HTTP status, or 0 when there was none. */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
