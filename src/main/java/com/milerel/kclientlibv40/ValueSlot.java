package com.milerel.kclientlibv40;

/** A field's place and size in one layout of its form, in design units. */
public class ValueSlot
{
	int left;
	int top;
	int width;
	int height;

	int getLeft()
	{
		return left;
	}

	void setLeft(int value)
	{
		left = value;
	}

	int getTop()
	{
		return top;
	}

	void setTop(int value)
	{
		top = value;
	}

	int getWidth()
	{
		return width;
	}

	void setWidth(int value)
	{
		width = value;
	}

	int getHeight()
	{
		return height;
	}

	void setHeight(int value)
	{
		height = value;
	}
}
