package com.milerel.kclientlibv40;

/** Number variables, by index; null until they are loaded. */
public class VariableList
{
	double [] list;

	public VariableList(double [] list)
	{
		this.list = list;
	}
}
