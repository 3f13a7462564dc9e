package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

/**
 * A form of the app as its fields see it: its id, the Activity and handler that show it, its
 * layout slot and scale, and its state. The app sets these when it shows the form.
 */
public class CMyFormDlg
{
	int formId;
	Context context;
	Handler handler;

	/** The layout in use: 0 for the form's first one, 1 for its second one */
	int slotIndex = 0;

	String projectPrefix = "";

	/** While set, the form's views take no touch */
	boolean inputLocked = false;

	boolean btDeviceFoundEnabled = false;
	boolean btDiscoveryFinishedEnabled = false;

	/** Pixels per design unit, across and down */
	double horizontalScale = 1;
	double verticalScale = 1;

	/** Slot 1's size over slot 0's, across and down, for coordinate mode 2 */
	double horizontalConversion = 1;
	double verticalConversion = 1;

	/** The form's variables: 100 numbers and 100 texts */
	VariableList variables = new VariableList(new double [100]);
	StringVariableList stringVariables = new StringVariableList(new String [100]);

	/** The events raised on the form, in order, for the app's script engine */
	final ArrayList<FormEventLogger.Event> events = new ArrayList<>();

	public CMyFormDlg(Context context, int formId)
	{
		this.context = context;
		this.formId = formId;
		handler = new Handler(context.getMainLooper());
	}

	/**
	 * Design units to pixels, across for axis 1 and down for axis 2.
	 */
	int scaleValue(int value, int axis)
	{
		return (int) Math.round(value * ((axis == 1) ? horizontalScale : verticalScale));
	}

	int convertHorizontal(int value)
	{
		return (int) Math.round(value * horizontalConversion);
	}

	int convertVertical(int value)
	{
		return (int) Math.round(value * verticalConversion);
	}
}
