/*
 * TableLayout that strokes a border rectangle inset by one pixel when drawBorder is set, and that
 * consumes every touch event while the owning form's inputLocked flag is on.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.TableLayout;

public class BorderedTableLayout extends TableLayout
{
	CMyFormDlg owner = null;

	TableCell [] cells = null;
	
	boolean drawBorder = false;
	Paint borderPaint = null;

	public BorderedTableLayout(CMyFormDlg _owner, Context context)
	{
		super(context);
		owner = _owner;
	}
	
	@Override
    protected void onDraw(Canvas canvas) 
    {
        if (drawBorder == true)
        {
            // The Paint is created on the first bordered draw and reused after that, using the
            // default paint colour.
            if (borderPaint == null)
            {
                borderPaint = new Paint();
                borderPaint.setStyle(Paint.Style.STROKE);
            }

            canvas.drawRect(1, 1, this.getWidth() - 1, this.getHeight() - 1, borderPaint);
        }
        
        super.onDraw(canvas);
    }
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
    	// Intercepting here keeps every child cell from seeing the gesture while input is locked.
    	if (owner.inputLocked)
    	{
	        return true;
    	}
    	
    	return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
    	if (owner.inputLocked)
    	{
    		return true;
    	}
    	
		return super.onTouchEvent(event);
	}
}
