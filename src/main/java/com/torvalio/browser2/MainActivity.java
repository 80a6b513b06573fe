/*
 * Hosts one web site in an Html5WebView and bridges its pages to native code. onCreate encrypts a
 * device-details string through EncryptionHelper and loads the start page. OatWebViewClient then
 * acts on each finished page by its URL: it fills hidden login fields, pulls encrypted paragraphs
 * from topic pages and writes back their decrypted text, or records the login state. That login
 * flag decides in onDestroy whether a logout GET is sent. Failures go to HandleException, which
 * posts an encrypted report on a background SendWebRequestTask and shows a toast carrying an event
 * id.
 */
package com.torvalio.browser2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.crypto.IllegalBlockSizeException;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONTokener;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {
	
	/**
	 * The fields below are fixed in the constructor. _startUrl is absolute, while the error and
	 * logout paths are appended to _host when used.
	 */
	private final String _browserType;
	private final String _appTitle;
	private final String _host;
	private final String _startUrl;
	private final String _loggedInUrl;
	private final String _errorUrl;
	private final String _logoutUrl;
	private final String _errorPostName;
	private final String _errorDetail;
	private final String _loginPage;
	private final String _logoutPage;
	private final String _topicPage;
	private final String _deviceDetailsElementName;
	private final String _browserTypeElementName;
	private final String _browserVersionElementName;
	private final String _deviceDetailsFormat;
	private final String _encryptedParagraphName;
	private final String _navigationErrorMessage;
	private final String _generalErrorMessage;
	private final String _supportErrorMessage;
	private final String _paragraphDelimeter;
	
	/**
	 * The following fields are filled in onCreate and read by the page callbacks.
	 */
	private Html5WebView _webview;
	private String _encryptedDeviceDetails;
	private String _deviceDetails;
	private String _browserVersion;
	/**
	 * Set only by onPageFinished and read in onDestroy, so the logout request follows whatever
	 * page was seen last.
	 */
	private Boolean _loggedIn;
	
	public MainActivity()
	{
		_browserType 				= "Android";
		_appTitle 					= "Flight School";
		_host 						= "https://flightschool.example";
		_startUrl 					= _host + "/theory";
		_loggedInUrl				= "/theory";
		_errorUrl 					= "/error.aspx";
		// The {0} placeholder is replaced with the Android ID in onDestroy.
		_logoutUrl 					= "/logout.aspx?device={0}";
		_errorPostName				= "message";
		// Format arguments in order: event id, device details, exception text with stack trace,
		// and page URL.
		_errorDetail				= "[%d]:browser:Android,device:%s,ex=%s:url=%s";
		
		_loginPage 					= "login.aspx";
		_logoutPage 				= "logout.aspx";
		_topicPage					= "topics.aspx";
		_deviceDetailsElementName	= "hidDeviceDetail";
		_browserTypeElementName	 	= "hidBrowserType";
		_browserVersionElementName 	= "hidBrowserVersion";
		// Gives a query-string-like value: for example, Platform=<manufacturer
		// device>&Version=<release>&Name=<model>&GenericId=<Android ID>.
		_deviceDetailsFormat 		= "Platform=%s&Version=%s&Name=%s&GenericId=%s";
		_encryptedParagraphName		= "encrypted_paragraph";
		
		_navigationErrorMessage 	= "There appears to be a problem with FlightSchool.example or your network connection.\n\nClick OK to retry.\nClick Cancel to exit.";
		_generalErrorMessage		= "An error occured while processing your request.";
		_supportErrorMessage		= "The error has been logged under event id %d. Please contact Flight School and quote this event id if you wish to pursue the error immediately.";
		// The topic-page script appends this text after every paragraph, and the Java side splits
		// on it again.
		_paragraphDelimeter			= "paradelim";
		
		_loggedIn					= false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			_webview = new Html5WebView(this);
			
			// Saved WebView state is restored before the layout is attached, although the start
			// URL is still loaded below in every case.
			if(savedInstanceState != null)
				_webview.restoreState(savedInstanceState);
	
			setContentView(_webview.getLayout());
			_deviceDetails = getDeviceDetails();
			// The encrypted form is what goes into the login page's hidden field. The plain form
			// is used only inside error reports.
			_encryptedDeviceDetails = EncryptionHelper.encryptString(_deviceDetails);
			_browserVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			
			_webview.getSettings().setJavaScriptEnabled(true);
			_webview.getSettings().setBuiltInZoomControls(true);
			_webview.getSettings().setSupportMultipleWindows(true);
			_webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			_webview.getSettings().setDomStorageEnabled(true);
			
			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager.getInstance().setAcceptThirdPartyCookies(_webview, true);
			
			_webview.setWebViewClient(new OatWebViewClient());
			_webview.loadUrl(_startUrl);
		} catch (Exception ex) {
			HandleException(ex, _webview.getUrl());
		}
	}
		
	/**
	 * The content view is attached again from the same WebView, so the page is not reloaded on a
	 * configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    setContentView(_webview.getLayout());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		_webview.stopLoading();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Back is consumed whenever hideCustomView returns without throwing. The default key
		 // handling runs only when that call throws, or for other keys.
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
			 try {
				 _webview.hideCustomView();
				 return true;
			 } catch (Exception e) {
			 }
		 }
		 return super.onKeyDown(keyCode, event);
	}	
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		
		try {
			// No logout request is sent if the logout page was already reached, because that page
			// sets the flag to false before finishing.
			if(_loggedIn) {
				String logoutUrl = _host + _logoutUrl.replace("{0}", String.valueOf(getAndroidId()));
				// The null second argument makes SendWebRequestTask issue a GET instead of a POST.
				new SendWebRequestTask().execute(logoutUrl, null);
			}
		} catch (Exception ex)  {
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false; // Don't use the menu
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		_webview.saveState(outState);
	}
	
	private void HandleException(Exception ex, String url)
	{
		String exceptionMessage = _generalErrorMessage;
		
		try {
			
			// nextInt(9999) gives 0 to 9998, so event ids range from 1000 to 10998. The generator
			// is seeded with the current time in milliseconds.
			int eventId = new Random(new Date().getTime()).nextInt(9999) + 1000;

			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);       
			String stackTrace = writer.toString();
			String exceptionDetail = ex.toString() + "... Stack Trace:" + stackTrace;  			
			String postMessage = EncryptionHelper.encryptString(String.format(_errorDetail, eventId, _deviceDetails, exceptionDetail, url));
			new SendWebRequestTask().execute(_host + _errorUrl, postMessage);
			// The event id is added to the message only when building and starting the report did
			// not throw. Otherwise only the general message is shown.
			exceptionMessage += " " + String.format(_supportErrorMessage, eventId);
		} catch (Exception e) {
		}
		
		Toast.makeText(this, exceptionMessage, Toast.LENGTH_LONG).show();
	}
	
	private String getDeviceDetails()
	{
		return String.format(_deviceDetailsFormat, 
				android.os.Build.MANUFACTURER + " " + android.os.Build.DEVICE,
				android.os.Build.VERSION.RELEASE,
				android.os.Build.MODEL, getAndroidId());
	}
	
	private String getAndroidId() {
		return android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}
	
	/* Write to a form field in the web page
	 * Field identified by the value of the name attribute
	 */
	private void WriteValueToFormElement(String elementName, String value)
	{
		// The value is placed inside a single-quoted JavaScript string without escaping. The first
		// element carrying that name attribute receives it.
		_webview.evaluateJavascript(String.format("(function() { document.getElementsByName('%s')[0].value = '%s'; })();", elementName, value), null);
	}
	
	private void DecryptParagraphs(String[] encryptedParagraphs)
	{
		try
		{
			if(encryptedParagraphs.length > 0) {
				for(int i=0;i<encryptedParagraphs.length;i++) {
					String decryptedData = EncryptionHelper.decryptString(encryptedParagraphs[i]);
					// Backslashes are doubled before quotes are escaped, so the added backslashes
					// are not doubled again. Line breaks are dropped because a raw newline would
					// end the single-quoted literal.
					decryptedData = decryptedData.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "").replace("\r", "");
		
					// Piece i is written into the i-th element with the paragraph name, which
					// matches the order in which the collecting script read them.
					String script = String.format("(function() { document.getElementsByName('%s')[%d].innerHTML = '%s'; "
												+ "})();", _encryptedParagraphName, i, decryptedData);
					_webview.evaluateJavascript(script, null);
				}
			
				// The page is told that decryption is done only after every paragraph has been
				// written.
				_webview.evaluateJavascript("(function() { DecryptionCompleted(); })();", null);
			}
		} catch (IllegalBlockSizeException bsEx) {
		} catch (Exception ex) {
    			HandleException(ex, _webview.getUrl());
    		}
	}
		
	/**
	 * The parameters are the URL and an optional message. A non-null message is sent as a form
	 * POST in the field named by _errorPostName, and null sends a GET. All failures are ignored.
	 */
	private class SendWebRequestTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
        	try {
        		
	        	String url = params[0];
	        	String postMessage = params[1];
	        		        	
	        	HttpClient client = new DefaultHttpClient();
	        	if(postMessage != null) {
		        	HttpPost post = new HttpPost(url);
		        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    	    nameValuePairs.add(new BasicNameValuePair(_errorPostName, postMessage));
		    	    post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    	          	    
		    	    client.execute(post);
	        	} else {
	        		HttpGet get = new HttpGet(url);
	        		client.execute(get);
	        	}
	        	// The client is shut down only on success, because an exception skips this line.
	        	client.getConnectionManager().shutdown();
        	} catch (Exception ex) {
        	}
        	return null;
        }
	}
	
	private class OatWebViewClient extends WebViewClient {	
    	@Override
    	public void onPageFinished(WebView view, String url)
    	{
    		try {
    			// The checks below use indexOf > 0 and run in order, so the first match wins. For
    			// example, a URL containing both /theory and login.aspx is handled as the login
    			// page.
    			String lowerCaseUrl = view.getUrl().toLowerCase();
    		
	    		if(lowerCaseUrl.indexOf(_loginPage) > 0) {
	    			
	    			WriteValueToFormElement(_deviceDetailsElementName, _encryptedDeviceDetails);
	    			WriteValueToFormElement(_browserTypeElementName, _browserType);
	    			WriteValueToFormElement(_browserVersionElementName, _browserVersion);
	    		} else if(lowerCaseUrl.indexOf(_topicPage) > 0) {
	    			
	    			// Because the delimiter follows every paragraph, the result ends with it.
	    			// Java's split drops the trailing empty piece, so "AparadelimBparadelim"
	    			// yields ["A", "B"].
	    			String retrieveEncryptedParagraphsScript = String.format("(function() {"
	    					+ "	var paragraphs = '';"
	    					+ "	$('div[name=\"%s\"]').each(function(i) {"
	    					+ "		paragraphs += this.innerHTML + '%s';"
	    					+ "	});"
	    					+ "	return paragraphs;"
	    					+ "})();", _encryptedParagraphName, _paragraphDelimeter);
	    			
          		   		// The script result arrives asynchronously on this callback, after
          		   		// onPageFinished has already returned.
          		   		view.evaluateJavascript(retrieveEncryptedParagraphsScript, new ValueCallback<String>() {
          		   			   @Override
          		   			   public void onReceiveValue(String encryptedParagraphs) {
          		   				   // The value is a JSON string literal, decoded before the split.
          		   				   // The split argument is a regular expression, so a new
          		   				   // delimiter with metacharacters would split differently. Piece
          		   				   // i goes back into element i, in the order the script collected
          		   				   // them.
          		   				   try {
          		   				   	DecryptParagraphs(new JSONTokener(encryptedParagraphs).nextValue().toString().split(_paragraphDelimeter));
          		   				   } catch (Exception ex) {
          		   				   	HandleException(ex, view.getUrl());
          		   				   }
          		   			   }
          		   		});    			
	    		} else if(lowerCaseUrl.indexOf(_logoutPage) > 0) {
	    			// The flag is cleared before finish so that onDestroy does not send a second
	    			// logout request.
	    			_loggedIn = false;
	    			MainActivity.this.finish();
	    		} else if(lowerCaseUrl.indexOf(_loggedInUrl) > 0) {
	    			
	    			// Reached the logged-in area
	    			_loggedIn = true;
	    		}
    		} catch (Exception ex) {
    			HandleException(ex, view.getUrl());
    		}
		}
		
		@Override
	    public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
    		try {
    			// The dialog cannot be dismissed by touching outside it, so the user must choose
    			// either retry or exit.
    			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	            builder.setIcon(android.R.drawable.ic_dialog_alert)
	                .setTitle(_appTitle)
	                .setMessage(_navigationErrorMessage)
	                .setCancelable(false)
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	                	
	                	// A failing login page is retried as it is. Any other failed URL sends the
	                	// user back to the start page.
	                	String newUrl = failingUrl.toLowerCase().indexOf(_loginPage) > 0 ? failingUrl : _startUrl;
	                	view.loadUrl(newUrl);
	                }})
	                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	             
	                	MainActivity.this.finish();
	                }});
	            
	            AlertDialog alert = builder.create();
	            alert.show();
	            
	            super.onReceivedError(view, errorCode, description, failingUrl);
    		} catch (Exception ex) {
    			HandleException(ex, failingUrl);
    		}
	    }
	};
}
