package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.HashMap;

/**
 * The app's loaded state, which the app sets at start: its databases, its connection and layout
 * settings, its main form and the project variables.
 */
public class CDadosCarregados
{
	public enum DatabaseType
	{
		ODBC, OLEDB, SQLITE
	}

	/** The project database, with MFTAB, MFODB, MFSYN, MFSPH and MFPGR */
	static SQLiteDatabase metadataConnection;

	/** The local data; each SQLite model database is attached to it under its name */
	static SQLiteDatabase dataConnection;

	/** The project's schemas, separated by ';', or "" for a project with a static schema */
	static String schemaList = "";

	/** The key offset of the passwords, connect strings and keys stored in the project */
	static String cipherKey = "";

	static TcpHandler tcpHandler = new TcpHandler();
	static String connectionClientNumber = "0";
	static String connectionClientInfo = "";
	static Context connectionContext;

	static BluetoothAdapter bluetoothAdapter;

	/** The main form, which receives the app's own events */
	static CMyFormDlg mainApp;

	/** 2 converts the coordinates that a field is given in its form's slot 1 */
	static int coordinateMode = 1;

	/** What separates the tokens of a field's event list */
	static String tokenSeparators = ";";

	/** Fields without a border style take the flat drop-down art */
	static boolean flatStyle = false;

	/** The global variables of each project, by project prefix: 1000 numbers and 1000 texts */
	static final HashMap<String, VariableList> projectVariables = new HashMap<>();
	static final HashMap<String, StringVariableList> projectStringVariables = new HashMap<>();

	/**
	 * Attaches the SQLite file to dataConnection under name, so that name.table reads it. Returns
	 * "" or the error text. The local SQLite has no encryption, so the password is not used.
	 */
	static String openSqliteDatabase(String name, String file, String password)
	{
		try
		{
			dataConnection.execSQL("Attach Database ? As ?", new Object [] { file, name });
			return "";
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
	}

	static boolean isSqliteDatabaseOpen(String name)
	{
		for (Pair<String, String> database : dataConnection.getAttachedDbs())
		{
			if (database.first.equalsIgnoreCase(name))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Points the lists at the global variables of the project, made empty on first use.
	 */
	static void loadProjectVariables(String projectPrefix, VariableList variables, StringVariableList stringVariables)
	{
		if (!projectVariables.containsKey(projectPrefix))
		{
			projectVariables.put(projectPrefix, new VariableList(new double [1000]));
			projectStringVariables.put(projectPrefix, new StringVariableList(new String [1000]));
		}
		variables.list = projectVariables.get(projectPrefix).list;
		stringVariables.list = projectStringVariables.get(projectPrefix).list;
	}

	/**
	 * Sets variable index of the project (form null) or of the form: the text variable when isText
	 * is set, otherwise the number variable, 0 for text that is no number. engineArgument and
	 * engineFlag belong to the app's script engine and are not used here.
	 */
	static void setVariable(CMyFormDlg form, Object engineArgument, int index, String value, boolean engineFlag,
			boolean isText, String projectPrefix)
	{
		VariableList variables = (form == null) ? new VariableList(null) : form.variables;
		StringVariableList stringVariables = (form == null) ? new StringVariableList(null) : form.stringVariables;
		if (form == null)
		{
			loadProjectVariables(projectPrefix, variables, stringVariables);
		}

		if (isText)
		{
			stringVariables.list[index] = value;
			return;
		}

		try
		{
			variables.list[index] = Double.parseDouble(value.trim());
		}
		catch (NumberFormatException e)
		{
			variables.list[index] = 0;
		}
	}
}
