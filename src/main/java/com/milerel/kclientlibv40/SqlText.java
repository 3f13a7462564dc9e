package com.milerel.kclientlibv40;

/** A text that a method fills in for its caller. */
public class SqlText
{
	public String value;

	public SqlText(String value)
	{
		this.value = value;
	}
}
