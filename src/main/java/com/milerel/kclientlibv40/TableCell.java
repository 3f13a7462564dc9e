package com.milerel.kclientlibv40;

/** A cell of a BorderedTableLayout; the app derives its own cells from it. */
public class TableCell
{
}
