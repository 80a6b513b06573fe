/*
 * Checks the full-screen path through MainActivity with the plain Robolectric web view: the chrome
 * client's loading view, a custom view shown over the page, and the back key. The first back press
 * leaves full screen, and only the second finishes the activity.
 */
package com.torvalio.browser2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Html5WebViewTest {

	@Test
	public void fullScreenVideoCoversThePageUntilBack() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Html5WebView webView = RecordingWebView.webView(activity);
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

		ViewGroup loading = (ViewGroup) chrome.getVideoLoadingProgressView();
		assertNotNull(loading.findViewById(R.id.progress_indicator));
		// Index 1 is the text view that follows the progress indicator in the loading layout.
		assertEquals(activity.getString(R.string.loading_video), ((TextView) loading.getChildAt(1)).getText().toString());

		View video = new View(activity);
		boolean[] hidden = { false };
		// The lambda is the CustomViewCallback; hidden[0] turns true only when onHideCustomView
		// calls it.
		chrome.onShowCustomView(video, () -> hidden[0] = true);
		assertSame(activity.findViewById(R.id.fullscreen_custom_content), video.getParent());
		assertTrue(video.isShown());
		assertFalse(webView.isShown());

		// The first back press must end full screen instead of finishing: the callback runs, the
		// video leaves its container and the page shows again.
		pressBack(activity);
		assertTrue(hidden[0]);
		assertNull(video.getParent());
		assertTrue(webView.isShown());
		assertFalse(activity.isFinishing());

		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	private static void pressBack(Activity activity) {
		// Sends a whole press, down then up, so the activity sees the key whichever of the two it
		// acts on.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
