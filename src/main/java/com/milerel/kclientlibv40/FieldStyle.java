package com.milerel.kclientlibv40;

/** A field's border style. */
public enum FieldStyle
{
	NONE, STANDARD
}
