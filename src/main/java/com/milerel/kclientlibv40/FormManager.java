package com.milerel.kclientlibv40;

import android.view.View;

import java.util.ArrayList;

/** The forms the app has open: the saved states of the forms below the current one, and its screen. */
public class FormManager
{
	/** The last entry is the form just below the current one */
	static ArrayList<FormState> formStack = new ArrayList<>();

	/** The current form's layout */
	static View screen;

	/** The form of the last long press, and whether a field acted on it, for the app's menu */
	static CMyFormDlg longPressForm;
	static boolean longPressHandled;

	/**
	 * Redraws the current form after a field changed its look.
	 */
	static void refreshScreen()
	{
		if (screen != null)
		{
			screen.postInvalidate();
		}
	}

	static void notifyLongPress(CMyFormDlg form, boolean handled)
	{
		longPressForm = form;
		longPressHandled = handled;
	}
}
