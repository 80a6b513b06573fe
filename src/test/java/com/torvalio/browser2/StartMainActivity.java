package com.torvalio.browser2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/* The start, not a test: does the host's part for MainActivity under Robolectric, beside the site's
 * stand-in. Run: mvn -q test -Dtest=StartMainActivity -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {

	@Test
	public void start() throws Exception {
		try (Site site = new Site()) {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
			System.out.println("MainActivity loaded " + RecordingWebView.webView(controller.get()).getUrl());
			controller.pause().stop().destroy();
		}
	}
}
