package com.milerel.kclientlibv40;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * What every field of a form has: the settings the app loads from the form's design, and the
 * view methods that each kind of field implements.
 */
public abstract class BaseFormField
{
	CMyFormDlg form;
	long fieldId;
	int viewId;

	/** 6 for a drop-down, 8 for a list */
	int kind;
	int flags;

	/** Place and size in each of the form's layouts */
	ValueSlot [] slots;

	/** The design width, which a list field's createView gives its current slot */
	int width;
	int tabIndex;

	String value = "";
	String defaultValue = "";
	String initialCaption = "";
	String caption = "";
	String helpText = "";

	/** A 9-digit RRRGGGBBB colour, or a negative value for none */
	String backgroundColorText = "-1";
	boolean enabledState = true;
	FieldStyle borderStyle = FieldStyle.STANDARD;
	String fontName = "";
	int fontStyle = 0;

	/** 2 for a number */
	int valueType = 0;

	/** Options come from the same field of the form on top of FormManager.formStack */
	boolean cacheEnabled = false;

	/** The global (0 to 999) and form (0 to 99) variables that receive the value; -1 for none */
	int globalVariableIndex = -1;
	int formVariableIndex = -1;

	public abstract boolean createView(AbsoluteLayout layout, int index, Context context, View existingView);

	public abstract View getView();

	public abstract boolean release();

	public abstract void refreshLayout();

	public abstract void refreshFont();

	public abstract void parseFlags(String info);

	public abstract void setCaption(String text);

	public abstract String getText();

	public abstract void setHelpText(String text);

	public abstract void setValue(String newValue);

	public abstract String getValue();

	public abstract int getOptionCount();

	public abstract void setTabIndex(int index);

	public abstract void setBackgroundColor(String color);

	public abstract void setBorderStyle(FieldStyle style);

	public abstract void setEnabledState(boolean enabled);

	public abstract void setVisibleState(boolean visible);

	public abstract int getLeftValue();

	public abstract void setLeftValue(int left);

	public abstract int getTopValue();

	public abstract void setTopValue(int top);

	public abstract int getWidthValue();

	public abstract void setWidthValue(int width);

	public abstract int getHeightValue();

	public abstract void setHeightValue(int height);
}
