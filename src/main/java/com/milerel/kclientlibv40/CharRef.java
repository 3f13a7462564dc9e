package com.milerel.kclientlibv40;

/** A character that a method fills in for its caller. */
public class CharRef
{
	public char value;

	public CharRef(char value)
	{
		this.value = value;
	}
}
