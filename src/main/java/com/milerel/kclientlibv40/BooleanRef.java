package com.milerel.kclientlibv40;

/** A flag that a method fills in for its caller. */
public class BooleanRef
{
	public boolean value;
}
