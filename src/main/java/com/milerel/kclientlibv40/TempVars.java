package com.milerel.kclientlibv40;

/** The script engine's working values for one evaluation. */
public class TempVars
{
	ErrorState errorState;
	IntHolder recordCount;
	IntHolder popup;
	String subProjectPrefix;
	double [] variaveisProject;
	String [] variaveisStringProject;
}
