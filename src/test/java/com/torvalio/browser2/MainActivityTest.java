/*
 * Checks MainActivity's own behaviour with the recording web view: what launch sets up, what the
 * error dialog's buttons do, and how rotation and a stop-and-restore treat the page.
 */
package com.torvalio.browser2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {

	private static final String START_URL = "https://flightschool.example/theory";

	@Test
	public void launchOpensTheStartPageFullScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Html5WebView webView = RecordingWebView.webView(activity);
		// Right after setup the web view holds the start URL, with no page finished yet.
		assertEquals(START_URL, webView.getUrl());
		assertSame(webView.getLayout(), content(activity));
		assertTrue(webView.isShown());
		// The window's fullscreen flag must be set.
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WebSettings settings = webView.getSettings();
		assertTrue(settings.getJavaScriptEnabled() && settings.getBuiltInZoomControls() && settings.supportMultipleWindows()
				&& settings.getJavaScriptCanOpenWindowsAutomatically() && settings.getDomStorageEnabled());
		assertTrue(CookieManager.getInstance().acceptCookie());
	}

	@Test
	public void navigationErrorRetriesTheLoginPageOrTheStartOrExits() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Html5WebView webView = RecordingWebView.webView(activity);
		String loginUrl = "https://flightschool.example/Login.aspx?ReturnUrl=%2ftheory";

		// The first failure is on the login page; its dialog can't be cancelled, so the user has
		// to pick a button.
		AlertDialog alert = failLoading(webView, loginUrl);
		assertFalse(shadowOf(alert).isCancelable());
		assertEquals("Flight School", shadowOf(alert).getTitle());
		assertTrue(shadowOf(alert).getMessage().toString().startsWith("There appears to be a problem"));
		click(alert, AlertDialog.BUTTON_POSITIVE);
		// On the login page the positive button reloads the very URL that failed.
		assertEquals(loginUrl, shadowOf(webView).getLastLoadedUrl());

		click(failLoading(webView, "https://flightschool.example/topics.aspx?id=6"), AlertDialog.BUTTON_POSITIVE);
		// On any other page the positive button loads the start URL instead, and the activity
		// stays open.
		assertEquals(START_URL, shadowOf(webView).getLastLoadedUrl());
		assertFalse(activity.isFinishing());

		click(failLoading(webView, loginUrl), AlertDialog.BUTTON_NEGATIVE);
		// The negative button closes the app.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rotationKeepsTheLayoutAndRestartsKeepThePage() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		Html5WebView webView = RecordingWebView.webView(activity);
		RecordingWebView.of(activity).finishLoading(START_URL + "/lesson-9");

		Configuration rotated = new Configuration(activity.getResources().getConfiguration());
		rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(rotated);
		// The same instance after the change shows the activity was not recreated, so the same
		// layout and web view stay in place.
		assertSame(activity, controller.get());
		assertSame(webView.getLayout(), content(activity));
		assertTrue(webView.isShown());

		Bundle saved = new Bundle();
		controller.pause().saveInstanceState(saved).stop();
		// Stopping the activity must stop the web view's loading, which the shadow records.
		assertTrue(RecordingWebView.of(activity).stoppedLoading);
		MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
		// A new activity built from the saved bundle starts with the lesson-9 page as its first
		// history entry, so the page survives the restart.
		assertEquals(START_URL + "/lesson-9", RecordingWebView.webView(restored).copyBackForwardList().getItemAtIndex(0).getUrl());
	}

	private static Object content(Activity activity) {
		// The activity's root view is the layout that Html5WebView inflated.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static AlertDialog failLoading(Html5WebView webView, String url) {
		// Calls the installed client's error callback directly, then takes the dialog that it
		// showed.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "Host not found", url);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog alert, int button) {
		alert.getButton(button).performClick();
		// Runs the work that the click posted to the main looper before the test checks its
		// effect.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
