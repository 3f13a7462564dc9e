/*
 * Runs a JavaScript snippet in an offscreen WebView and blocks the caller until it finishes. The
 * script is wrapped as a function body whose return value is passed to the JSReturn object
 * registered as KJavaCallbackK. The page is loaded through the given handler, while the caller
 * polls result.m_done: 0 means pending, -1 means building the page threw, and -2 means a load
 * error or no result. Console lines are collected and added to error messages.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class JsEvaluator
{
	WebView webView = null;
	JSReturn result = new JSReturn();

	public JsEvaluator(Context context)
	{
		webView = new WebView(context);

        // Needs to be enabled to execute JS
        webView.getSettings().setJavaScriptEnabled(true);
        
		webView.setWebViewClient(new WebViewClient()
		{
			// Called when page finished loading (after executing JS)
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// onPageFinished comes after the body onload handler, so a flag still at 0 means
				// the script never called back, for example because it threw.
				if (result.m_done == 0)
				{
					result.m_errorMsg = "Execution finished without any result!\r\n" + result.m_consoleOutput;
					result.m_done = -2;
				}
			}
			
			// HTML/JS error in getting/formatting the page

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				result.m_errorMsg = description;
				if (result.m_consoleOutput.length() > 0)
				{
					result.m_errorMsg += "\r\n" + result.m_consoleOutput;
				}
				
				result.m_done = -2;
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient()
		{
			// Called when JS executes console statement
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage)
			{
				// Messages are joined with CRLF, with no separator before the first one.
				if (result.m_consoleOutput.length() > 0)
				{
					result.m_consoleOutput += "\r\n";
				}
				
				result.m_consoleOutput += consoleMessage.message();
				
				return true;
			}
			
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
			{
				//	Handle location API access to HTML location api
				callback.invoke(origin, true, true);
			}
		} );
        
		// The name must match the KJavaCallbackK identifier used in the generated page.
		webView.addJavascriptInterface(result, "KJavaCallbackK");
	}
	
	/**
	 * The script must use return to produce a value: "return 1 + 2;" passes 3 to the callback. The
	 * wait allows 1000 polls of 50 ms, about 50 s, before reporting a timeout.
	 */
	public boolean evaluate(final String script, Handler handler, final SqlText r_result, final SqlText r_updateMsg)
	{
		// Resetting the flag before posting keeps a finished previous run from ending this wait at
		// once.
		result.m_done = 0;
		result.m_consoleOutput = "";

		CUtil.runOnHandler(true, handler, new UiRunnable()
		{
			@Override
			public void run()
			{
				try
				{
					byte [] scriptBytes = ("<html><head><script>function load(){KJavaCallbackK.returnResult((function () {" + script + "})());}</script></head><body onload=\"load()\"></body></html>").getBytes("UTF-8");

					// Base64 encoding keeps characters such as '#' or '%' in the script from being
					// read as URL syntax by loadData.
					String htmlString = Base64.encodeToString(scriptBytes, Base64.DEFAULT);

					webView.loadData(htmlString, "text/html; charset=utf-8", "base64");
				}
				catch (Exception e)
				{
					r_updateMsg.value = e.getMessage();
					result.m_done = -1;
				}
			}
		});

		int timeCheck = 0;
		while (result.m_done == 0)
		{
			timeCheck += 1;
			
			if (timeCheck > 1000)
			{
				r_updateMsg.value = "Timeout waiting for javascript to execute!";
				return false;
			}
			
			CUtil.sleepMillis(50);
		}
		
		// A -1 result already wrote its message in the runnable, so only -2 copies m_errorMsg
		// here.
		if (result.m_done == -2)
		{
			r_updateMsg.value = result.m_errorMsg;
		}

		if (result.m_done < 0)
		{
			return false;
		}

		r_result.value = result.m_result;
		return true;
	}
}
