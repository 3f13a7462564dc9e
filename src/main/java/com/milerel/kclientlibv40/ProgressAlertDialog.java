/*
 * AlertDialog whose content is a vertical stack of a large title, a message and a horizontal
 * progress bar running from 0 to 100. setTitle and setMessage are overridden to write into these
 * views. The bar stays hidden until setProgressValue receives a value of zero or more.
 */
package com.milerel.kclientlibv40;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressAlertDialog extends AlertDialog 
{
	TextView titleView;
	TextView messageView;
	ProgressBar progressBar;

	public ProgressAlertDialog(Context context) 
	{
		super(context);
		// The views are built in the constructor so they exist before any setter override can use
		// them.
		buildLayout(context);
	}

	public void buildLayout(Context context)
	{
		LinearLayout contents = new LinearLayout(context);
		contents.setOrientation(LinearLayout.VERTICAL);
		
		titleView = new TextView(context);
		titleView.setTextAppearance(context, android.R.style.TextAppearance_Large);

		messageView = new TextView(context);
		
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(false);
		progressBar.setVisibility(View.INVISIBLE);
		progressBar.setMax(100);
		
		contents.addView(titleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contents.addView(messageView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contents.addView(progressBar, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		setView(contents);
	}
	
	@Override
	public void setMessage(CharSequence message)
	{
		messageView.setText(message);
	}
	
	@Override
	public void setTitle(CharSequence title)
	{
		// The trailing CRLF leaves a blank line between the title and the message.
		titleView.setText(title + "\r\n");
	}
	
	public void setProgressValue(int progressValue)
	{
		// A negative value hides the bar but keeps its last progress for when it is shown again.
		if (progressValue < 0)
		{
			progressBar.setVisibility(View.INVISIBLE);
		}
		else
		{
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(progressValue);
		}
	}
}
