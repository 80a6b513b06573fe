/*
 * Drives MainActivity against the site process and checks what reaches it, read in order from the
 * lines that process prints: logouts carrying the ANDROID_ID, and decrypted error reports. The
 * process starts once for the class and is shared by every test. Each activity is built after its
 * own ANDROID_ID is set, so the ID in a line tells which activity sent it. Since lines come from
 * one ordered queue, a request that should not have been sent would show up as the next line and
 * fail the following assertion.
 */
package com.torvalio.browser2;

import static org.junit.Assert.*;

import android.provider.Settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/* AsyncTask sends one request at a time, in order: a logout that was sent shows before a later one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class FlightSchoolSiteTest {

	private static Site site;

	@BeforeClass
	public static void startSite() throws Exception {
		site = new Site();
	}

	@AfterClass
	public static void stopSite() {
		site.close();
	}

	@Test
	public void exitLogsOutOnlyAfterTheLoggedInArea() throws Exception {
		// Had this destroy sent a logout, the next line would read "logout: never-logged-in",
		// which is sent before device-4's, and the assertion would fail.
		start("never-logged-in").destroy();
		exitLoggedIn("device-4");
		assertEquals("logout: device-4", site.nextLine());
	}

	@Test
	public void logoutPageClosesTheActivityWithoutASecondLogout() throws Exception {
		ActivityController<MainActivity> controller = start("device-5");
		// A page under /theory, then the logout page, which finishes the activity; the next line
		// coming from device-5-again shows that destroying device-5 sent no second logout.
		RecordingWebView.of(controller.get()).finishLoading("https://flightschool.example/theory");
		RecordingWebView.of(controller.get()).finishLoading("https://flightschool.example/Logout.aspx");
		assertTrue(controller.get().isFinishing());
		controller.destroy();
		exitLoggedIn("device-5-again");
		assertEquals("logout: device-5-again", site.nextLine());
	}

	@Test
	public void handlerErrorIsReportedUnderTheEventIdThatTheToastShows() throws Exception {
		RecordingWebView page = RecordingWebView.of(start("device-7").get());
		page.finishLoading("https://flightschool.example/topics.aspx?id=7");
		// Whole cipher blocks, but not the site's cipher text
		page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"AAAAAAAAAAAAAAAAAAAAAA==paradelim\"");

		// lookingAt anchors the pattern at the toast's start; group 1, the event id, must be the
		// same id that opens the site's report.
		Matcher toast = Pattern.compile("An error occured while processing your request\\. The error has been logged under event id (\\d+)\\.").matcher(ShadowToast.getTextOfLatestToast());
		assertTrue(toast.lookingAt());
		String report = site.nextLine();
		assertTrue(report, report.startsWith("error report: [" + toast.group(1) + "]:browser:Android,device:Platform="));
		assertTrue(report, report.contains("&GenericId=device-7,ex=javax.crypto.BadPaddingException"));
		// Skips report lines until the one with the URL of the page that failed.
		while (!report.contains(":url=")) // after the stack trace's lines
			report = site.nextLine();
		assertTrue(report, report.endsWith(":url=https://flightschool.example/topics.aspx?id=7"));
	}

	private static ActivityController<MainActivity> start(String androidId) {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * finishLoading runs onPageFinished for a page under /theory, which is what makes destroy send
	 * a logout carrying androidId.
	 */
	private static void exitLoggedIn(String androidId) {
		ActivityController<MainActivity> controller = start(androidId);
		RecordingWebView.of(controller.get()).finishLoading("https://flightschool.example/theory/home");
		controller.destroy();
	}
}
