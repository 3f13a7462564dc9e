package com.milerel.kclientlibv40;

/**
 * Stand-in for the app's expression interpreter, which is not part of this library: it hands
 * each clause on as SQL, as it is written, without replacing variables or functions, and leaves
 * the statement in the SqlBuilder unchanged.
 */
public class SqlExpressionParser
{
	public SqlExpressionParser(CMyFormDlg form)
	{
	}

	String parse(String expression, TempVars vars, int mode, int level, SqlBuilder builder, boolean autoQuote,
			boolean noLock, String ownerPrefix, Object fields, int fieldCount, Object values, int valueCount)
	{
		return expression;
	}

	String parseClause(String clause, SqlBuilder builder, boolean autoQuote, boolean noLock, String ownerPrefix,
			TempVars vars)
	{
		return clause;
	}
}
