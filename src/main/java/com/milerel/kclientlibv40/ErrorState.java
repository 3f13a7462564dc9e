package com.milerel.kclientlibv40;

/** The script engine's last error: its code, line, message and source. */
public class ErrorState
{
	int code;
	int line;
	String message;
	String source;
}
