package com.milerel.kclientlibv40;

/** A byte that a method fills in for its caller. */
public class ByteRef
{
	public byte value;

	public ByteRef(byte value)
	{
		this.value = value;
	}
}
