/*
 * Puts the web view into an inflated layout so that a page's full-screen view can take its place
 * and later give it back. The constructor adds the web view to the layout's main_content group and
 * installs the inner chrome client. When the page asks for full screen, the client hides the web
 * view and shows the given view in a separate container; a hide reverses this. The shown view and
 * its callback are the only state shared by the client and hideCustomView, so a hide needs an
 * earlier show.
 */
package com.torvalio.browser2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/* A web view inside R.layout.custom_screen that shows a page's full-screen view (an HTML5 video)
 * in fullscreen_custom_content over the page.
 */
public class Html5WebView extends WebView {

	private final View _layout;
	private final ViewGroup _customViewContainer;
	private final Html5WebChromeClient _chromeClient;
	private View _customView;
	private WebChromeClient.CustomViewCallback _customViewCallback;

	public Html5WebView(Context context) {
		super(context);
		// Inflated with no parent, so whoever uses getLayout must place the layout itself;
		// MainActivityTest expects it as the first child of the activity's content.
		_layout = LayoutInflater.from(context).inflate(R.layout.custom_screen, null);
		_customViewContainer = _layout.findViewById(R.id.fullscreen_custom_content);
		((ViewGroup) _layout.findViewById(R.id.main_content)).addView(this);
		_chromeClient = new Html5WebChromeClient();
		setWebChromeClient(_chromeClient);
	}

	public View getLayout() {
		return _layout;
	}

	/* Throws IllegalStateException when no full-screen view is shown. */
	public void hideCustomView() {
		_chromeClient.onHideCustomView();
	}

	private class Html5WebChromeClient extends WebChromeClient {
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			setVisibility(View.GONE);
			_customViewContainer.addView(view);
			_customViewContainer.setVisibility(View.VISIBLE);
			_customView = view;
			_customViewCallback = callback;
		}

		@Override
		public void onHideCustomView() {
			if (_customView == null)
				throw new IllegalStateException("No full-screen view is shown");
			// The view is removed while _customView still holds it, the callback runs only after
			// the container is gone, and the web view is made visible last.
			_customViewContainer.removeView(_customView);
			_customViewContainer.setVisibility(View.GONE);
			_customView = null;
			_customViewCallback.onCustomViewHidden();
			setVisibility(View.VISIBLE);
		}

		@Override
		public View getVideoLoadingProgressView() {
			return LayoutInflater.from(getContext()).inflate(R.layout.video_loading_progress, null);
		}
	}
}
