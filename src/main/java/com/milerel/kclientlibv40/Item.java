package com.milerel.kclientlibv40;

/** What a NodeQueue holds; the app derives its own entries from it. */
public class Item
{
}
