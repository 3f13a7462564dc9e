package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.AbsoluteLayout;
import android.widget.ListView;

/**
 * The list of a ChoiceListField. It starts with AbsoluteLayout params, as its field sizes it before
 * adding it to the form. With standardBorder set, a black hairline border is drawn over the rows,
 * inside the view's bounds.
 */
public class ChoiceListView extends ListView
{
	ChoiceListField owner;

	boolean standardBorder = false;
	Paint borderPaint = new Paint();

	public ChoiceListView(ChoiceListField owner, Context context)
	{
		super(context);
		this.owner = owner;
		setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		if (standardBorder)
		{
			canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, borderPaint);
		}
	}
}
