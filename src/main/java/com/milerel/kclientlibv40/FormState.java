package com.milerel.kclientlibv40;

/** The saved state of a form on FormManager's stack: its selector fields, with their options. */
public class FormState
{
	int spinnerCount;
	SpinnerField [] spinners;

	int listFieldCount;
	ChoiceListField [] listFields;
}
