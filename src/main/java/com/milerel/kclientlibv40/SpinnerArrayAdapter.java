package com.milerel.kclientlibv40;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The rows of a SpinnerField: its labels in the field's font, then one more row for no selection,
 * which shows the field's help text.
 */
public class SpinnerArrayAdapter extends ArrayAdapter<String>
{
	SpinnerField field;

	public SpinnerArrayAdapter(SpinnerField field, CMyFormDlg form, int resource, String [] labels)
	{
		super(form.context, resource, labels);
		this.field = field;
	}

	@Override
	public int getCount()
	{
		return super.getCount() + 1;
	}

	@Override
	public String getItem(int position)
	{
		return (position < super.getCount()) ? super.getItem(position) : field.helpText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return inFieldFont(super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return inFieldFont(super.getDropDownView(position, convertView, parent));
	}

	private View inFieldFont(View row)
	{
		((TextView) row).setTypeface(field.fontTypeface);
		return row;
	}
}
