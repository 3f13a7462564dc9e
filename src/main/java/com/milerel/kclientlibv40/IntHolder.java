package com.milerel.kclientlibv40;

/** An int that a method fills in for its caller. */
public class IntHolder
{
	public int value;

	public IntHolder(int value)
	{
		this.value = value;
	}
}
