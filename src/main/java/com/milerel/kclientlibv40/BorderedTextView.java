/*
 * TextView that, when drawBorder is set, strokes a rectangle before the text is drawn on top of
 * it.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

public class BorderedTextView extends TextView
{
	Paint borderPaint = new Paint();
	
	boolean drawBorder = false;

	public BorderedTextView(Context context)
	{
		super(context);
		
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
    protected void onDraw(Canvas canvas) 
    {
        if (drawBorder == true)
        {
            // The right and bottom edges are inset by 2 pixels, not the 1 used by
            // BorderedTableLayout.
            canvas.drawRect(1, 1, this.getWidth() - 2, this.getHeight() - 2, borderPaint);
        }
        
        super.onDraw(canvas);
    }
}
