package com.milerel.kclientlibv40;

/** An SQL statement that the expression parser may change while it parses a clause for it. */
public class SqlBuilder
{
	String sql;

	public SqlBuilder(String sql)
	{
		this.sql = sql;
	}
}
