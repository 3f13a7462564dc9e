package com.milerel.kclientlibv40;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a ChoiceListField: each option's label in the field's font on the field's
 * background, the selected row on a light blue one.
 */
public class OptionsAdapter extends BaseAdapter
{
	static final int SELECTED_COLOR = 0xFFB0D0F0;

	ChoiceListField field;

	public OptionsAdapter(ChoiceListField field)
	{
		this.field = field;
	}

	@Override
	public int getCount()
	{
		return field.optionCount;
	}

	@Override
	public Object getItem(int position)
	{
		return field.labels[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView row = (convertView != null) ? (TextView) convertView : new TextView(parent.getContext());
		row.setText(field.labels[position]);
		row.setTypeface(field.fontTypeface);
		row.setBackgroundColor((position == field.selectedIndex) ? SELECTED_COLOR : field.backgroundColor);
		return row;
	}
}
