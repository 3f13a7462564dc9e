package com.milerel.kclientlibv40;

/** An Item that NodeQueue fills in for its caller. */
public class ItemRef
{
	public Item value;
}
