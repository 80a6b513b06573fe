/*
 * A Robolectric shadow for WebView, active in tests that name it in @Config. It records every
 * evaluated script and whether loading was stopped. Its static helpers find the app's Html5WebView
 * and this shadow on it. finishLoading drives one page load through the client.
 */
package com.torvalio.browser2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/* Robolectric's web view, keeping every script that it evaluates and whether it stopped loading. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

	@RealObject
	private WebView _webView;
	final List<String> scripts = new ArrayList<String>();
	boolean stoppedLoading;

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		scripts.add(script);
		// Calling super keeps Robolectric's own record, which getLastEvaluatedJavascript and its
		// callback read.
		super.evaluateJavascript(script, callback);
	}

	@Implementation
	protected void stopLoading() {
		// Replaces the stop without calling super; only the flag changes.
		stoppedLoading = true;
	}

	static Html5WebView webView(Activity activity) {
		// Relies on the web view being the first child of main_content, where Html5WebView's
		// constructor adds it.
		return (Html5WebView) ((ViewGroup) activity.findViewById(R.id.main_content)).getChildAt(0);
	}

	static RecordingWebView of(Activity activity) {
		return Shadow.extract(webView(activity));
	}

	/* The page loads into the history, then the web view calls its client's onPageFinished. */
	void finishLoading(String url) {
		// Set before loadUrl so that this load runs the client's callbacks; the idle then runs
		// whatever they posted.
		performSuccessfulPageLoadClientCallbacks();
		_webView.loadUrl(url);
		pushEntryToHistory(url);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
