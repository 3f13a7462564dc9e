package com.milerel.kclientlibv40;

import android.webkit.JavascriptInterface;

/**
 * The object that JsEvaluator's page calls back as KJavaCallbackK. m_done is 0 while waiting, 1
 * with m_result, and negative with m_errorMsg; the fields are read by the waiting thread.
 */
public class JSReturn
{
	volatile int m_done = 0;
	volatile String m_result = "";
	volatile String m_errorMsg = "";
	volatile String m_consoleOutput = "";

	@JavascriptInterface
	public void returnResult(String result)
	{
		m_result = result;
		m_done = 1;
	}
}
