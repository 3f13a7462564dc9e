package com.milerel.kclientlibv40;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Runs SQL statements on one SQLite database and keeps the rows of the last query. Rows are read
 * with first() and hasMore(), which moves to the next row.
 */
public class QueryCursor
{
	SQLiteDatabase database;
	Cursor cursor = null;
	int changedRows = 0;
	String errorText = "";

	public QueryCursor(SQLiteDatabase database)
	{
		this.database = database;
	}

	/**
	 * A query keeps its rows; any other statement runs and counts the rows it changed. On failure
	 * errorText holds the database's message.
	 */
	boolean execute(String sql)
	{
		close();
		errorText = "";
		try
		{
			if (DatabaseUtils.getSqlStatementType(sql) == DatabaseUtils.STATEMENT_SELECT)
			{
				cursor = database.rawQuery(sql, null);
				changedRows = cursor.getCount();
			}
			else
			{
				SQLiteStatement statement = database.compileStatement(sql);
				try
				{
					changedRows = statement.executeUpdateDelete();
				}
				finally
				{
					statement.close();
				}
			}
			return true;
		}
		catch (Exception e)
		{
			errorText = e.getMessage();
			return false;
		}
	}

	int recordCount()
	{
		return (cursor == null) ? 0 : cursor.getCount();
	}

	/**
	 * The rows changed by the last statement; for a query, the rows read.
	 */
	int updateCount()
	{
		return changedRows;
	}

	boolean first()
	{
		return (cursor != null) && cursor.moveToFirst();
	}

	boolean isEof()
	{
		return (cursor == null) || cursor.isAfterLast();
	}

	/**
	 * Moves to the next row; false past the last one.
	 */
	boolean hasMore()
	{
		return (cursor != null) && cursor.moveToNext();
	}

	/**
	 * The field at index of the current row as text, "" for NULL.
	 */
	String getString(int index)
	{
		String value = cursor.getString(index);
		return (value == null) ? "" : value;
	}

	void close()
	{
		if (cursor != null)
		{
			cursor.close();
			cursor = null;
		}
		changedRows = 0;
	}
}
