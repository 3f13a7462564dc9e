package com.milerel.kclientlibv40;

/** Text variables, by index; null until they are loaded. */
public class StringVariableList
{
	String [] list;

	public StringVariableList(String [] list)
	{
		this.list = list;
	}
}
