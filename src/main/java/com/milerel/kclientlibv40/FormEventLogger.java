package com.milerel.kclientlibv40;

import android.os.Handler;

/**
 * Raises events on a form: each one is delivered to the form on the handler's thread and kept in
 * its events, in order, for the app's script engine, which is not part of this library.
 */
public class FormEventLogger
{
	/** One event: its form and field, its code (such as "X6" or "S_(15)"), properties and detail */
	static class Event
	{
		int formId;
		long fieldId;
		String code;
		String [] propNames;
		String [] propValues;
		boolean [] propFiltered;
		String detail;
	}

	Handler handler;
	CMyFormDlg form;

	/** While set, raiseEvent returns once the form has the event */
	boolean synchronous = true;

	public FormEventLogger(Handler handler, CMyFormDlg form)
	{
		this.handler = handler;
		this.form = form;
	}

	void raiseEvent(int formId, long fieldId, String code)
	{
		raiseEvent(formId, fieldId, code, null, null, null, null);
	}

	void raiseEvent(int formId, long fieldId, String code, String [] propNames, String [] propValues,
			boolean [] propFiltered, String detail)
	{
		final Event event = new Event();
		event.formId = formId;
		event.fieldId = fieldId;
		event.code = code;
		event.propNames = propNames;
		event.propValues = propValues;
		event.propFiltered = propFiltered;
		event.detail = detail;

		CUtil.runOnHandler(synchronous, handler, new UiRunnable()
		{
			@Override
			public void run()
			{
				form.events.add(event);
			}
		});
	}
}
