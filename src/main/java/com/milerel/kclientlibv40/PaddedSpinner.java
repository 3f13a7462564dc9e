package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Spinner;

/**
 * The Spinner of a SpinnerField. It keeps the padding it is given when its background changes,
 * where a nine-patch background would put its own.
 */
public class PaddedSpinner extends Spinner
{
	CMyFormDlg owner;

	public PaddedSpinner(CMyFormDlg owner, Context context)
	{
		super(context);
		this.owner = owner;
	}

	@Override
	public void setBackgroundDrawable(Drawable background)
	{
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getPaddingRight();
		int bottom = getPaddingBottom();

		super.setBackgroundDrawable(background);
		setPadding(left, top, right, bottom);
	}
}
