/*
 * Checks the scripts that MainActivity evaluates after a page finishes loading, as recorded by
 * RecordingWebView. On the login page it writes three hidden form fields, with the device details
 * encrypted by EncryptionHelper. On a topic page it gathers the encrypted paragraphs joined by
 * "paradelim". It then decrypts each paragraph, writes it back by index and calls
 * DecryptionCompleted.
 */
package com.torvalio.browser2;

import static org.junit.Assert.*;

import android.provider.Settings;
import android.webkit.ValueCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LoginAndTopicPagesTest {

	/**
	 * %d is the index into the encrypted_paragraph elements, and %s is the decrypted HTML escaped
	 * for a single-quoted script string.
	 */
	private static final String PARAGRAPHS = "(function() { document.getElementsByName('encrypted_paragraph')[%d].innerHTML = '%s'; })();";

	@Test
	public void loginPageGetsTheEncryptedDeviceDetailsAndTheBrowser() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
		RecordingWebView page = RecordingWebView.of(Robolectric.buildActivity(MainActivity.class).setup().get());

		page.finishLoading("https://flightschool.example/Login.aspx?ReturnUrl=%2ftheory");

		Map<String, String> fields = new HashMap<String, String>();
		// Captures each field name and the value written to it, the value ending at its closing
		// quote.
		Matcher write = Pattern.compile("getElementsByName\\('(\\w+)'\\)\\[0\\]\\.value = '([^']*)'").matcher(String.join("\n", page.scripts));
		while (write.find())
			fields.put(write.group(1), write.group(2));
		assertEquals(3, fields.size());
		assertEquals("Android", fields.get("hidBrowserType"));
		assertEquals("1.0", fields.get("hidBrowserVersion"));
		// Decrypting with the shared key shows the field round-trips, with GenericId carrying the
		// ANDROID_ID set above.
		assertTrue(EncryptionHelper.decryptString(fields.get("hidDeviceDetail")).matches("Platform=[^&]+&Version=[^&]+&Name=[^&]+&GenericId=device-2"));
	}

	@Test
	public void topicParagraphsAreDecryptedIntoThePageAndBrokenPiecesDropped() throws Exception {
		RecordingWebView page = RecordingWebView.of(Robolectric.buildActivity(MainActivity.class).setup().get());
		page.finishLoading("https://flightschool.example/topics.aspx?id=3");
		assertTrue(page.getLastEvaluatedJavascript().contains("$('div[name=\"encrypted_paragraph\"]')"));
		ValueCallback<String> collected = page.getLastEvaluatedJavascriptCallback();

		page.scripts.clear();
		// A piece that cannot be decrypted is dropped silently: no script at all, not even
		// DecryptionCompleted, and no toast, unlike the whole-block piece in FlightSchoolSiteTest,
		// which raises a toast.
		collected.onReceiveValue("\"abcparadelim\"");
		assertEquals(0, page.scripts.size());
		assertNull(ShadowToast.getLatestToast());

		// A web view hands the script's value over as a JSON string literal, line breaks escaped.
		collected.onReceiveValue("\"\\n\\t" + EncryptionHelper.encryptString("It's <b>lift</b>\n") + "\\nparadelim"
				+ EncryptionHelper.encryptString("C:\\drag") + "paradelim\"");
		// Worked example: the plain text "It's <b>lift</b>" plus a line break arrives without the
		// trailing break and with its quote escaped, and "C:\drag" arrives with its backslash
		// doubled.
		assertEquals(String.format(PARAGRAPHS, 0, "It\\'s <b>lift</b>"), page.scripts.get(0));
		assertEquals(String.format(PARAGRAPHS, 1, "C:\\\\drag"), page.scripts.get(1));
		// DecryptionCompleted comes after every paragraph write.
		assertEquals("(function() { DecryptionCompleted(); })();", page.scripts.get(page.scripts.size() - 1));
		assertNull(ShadowToast.getLatestToast());
	}
}
