/*
 * Loads the connection settings for a model, a connection ID or a stored procedure from the
 * project metadata tables. It then runs SQL either through a local cursor on the shared data
 * connection or through a remote session held by the shared TCP handler. The isLocal flag set
 * while loading decides which path every query method takes; localConnection and remoteHandle (-1
 * for none) hold each path's state. Callers load first, which sets initialized, and executeSql can
 * then reopen a missing connection on demand. Failures set a negative errorCode and a message
 * instead of throwing.
 */
package com.milerel.kclientlibv40;

public class RecordLoader {
	/**
	 * Connection settings filled by the load methods; each database type fills only the fields it
	 * uses, so the others keep whatever an earlier load left in them.
	 */
	public String driverName = "", databaseName = "", userName = "", password = "", provider = "",
			connectString = "";
	/**
	 * Read only from the OLE DB columns; other database types leave them unchanged.
	 */
	public int commandTimeout, queryTimeout;
	/**
	 * The TCP settings come from MFSYN as strings and are converted with CUtil.StringToInt at each
	 * connect; dbFile is read only for local SQLite, and path only by loadStoredProcedureConfig.
	 */
	String serverName, port, timeout, tntTimeout, waitTimeout, encryptKey, dbFile, path;
	boolean secure, useLocalTime, useRemoteTime;
	public CDadosCarregados.DatabaseType dbType;

	/**
	 * The codes set in this class are -101 and -103 for local failures, -201 and -202 for remote
	 * ones, and -401, -403, -404 and -410 for failures reading the configuration.
	 */
	int errorCode;
	String errorMessage;
	boolean autoQuote = true, noLock = false, isLocal = true;
	/**
	 * Either empty or a qualifier ending in ".", ready to be put in front of table names.
	 */
	String prefix = "";
	private SqlText resultBuffer = new SqlText(""); // reused when reading remote fields
	/**
	 * -1 means no remote session; it is reset to -1 whenever the session is removed.
	 */
	int remoteHandle = -1;
	QueryCursor localConnection = null;

	/**
	 * Set only after a load succeeds; executeSql uses it to tell "never configured" from
	 * "connection dropped, reopen it".
	 */
	boolean initialized = false;

	// Doubles single quotes so that the value can be used inside an SQL string literal
	private static String sqlQuote(String value) {
		// Example: O'Brien becomes O''Brien; null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns "SCHEMA." for the first non-empty entry of the semicolon-separated schemaList whose
	 * MFTAB has the table, or "" when the list is empty, when the unprefixed lookup already
	 * reports rows, when no schema has it, or when any lookup fails.
	 */
	static String findSchemaPrefix(String table) {
		String prefix;

		if (CDadosCarregados.schemaList.length() == 0)
			return ("");

		QueryCursor query = new QueryCursor(CDadosCarregados.metadataConnection); // use the metadata connection
		if (!query.execute("Select TABTAB From MFTAB Where TABTAB='" + sqlQuote(table) + "'")) {
			query.close();
			return "";
		}
		if (query.updateCount() > 0) {
			query.close();
			return "";
		}

		// Example: with schemaList "A;;B" it tries A.MFTAB, skips the empty token, then tries
		// B.MFTAB and returns "B." if the row is there.
		DelimitedTokenizer token = new DelimitedTokenizer(CDadosCarregados.schemaList);
		token.setDelimiter(";");
		while (token.hasMoreTokens()) {
			prefix = token.nextToken();
			if (prefix.length() > 0) {
				if (query.execute("Select TABTAB From " + prefix + ".MFTAB Where TABTAB='" + sqlQuote(table) + "'")) {
					if (query.updateCount() > 0) {
						query.close();
						return prefix + ".";
					}
				} else {
					query.close();
					return "";
				}
			}
		}
		query.close();
		return ("");
	}

	// Reads the connection parameters of a model (or of a connection ID) from the project database
	boolean loadOdbcConfig(String dbSchemaPrefix, String idtabp, String modelName, boolean make_connection) {
		String tmp, sql;
		boolean succeeded;

		// Releases any session or cursor from an earlier load so that a repeated call does not
		// leave it open.
		closeConnections(); // in case it's a forward re-try

		QueryCursor query = new QueryCursor(CDadosCarregados.metadataConnection); // use the metadata connection
		// The SQL is chosen three ways: an ID of "", "0" or "-1" gives no SQL, meaning local with
		// defaults; any other ID reads MFODB by ODBIDP; a model name joins MFTAB and MFODB, using
		// the schema prefix search when schemaList is set.
		if (modelName.length() == 0) { // model name not provided, so caller provided ID (or is local ODBC)
			if (idtabp.equals("") || idtabp.equals("0") || idtabp.equals("-1"))
				sql = "";
			else
				sql = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, " +
						"ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, ODBPTH " +
						"From " + dbSchemaPrefix + "MFODB Where ODBIDP = " + idtabp;
		} else {
			if (CDadosCarregados.schemaList.length() == 0) // static schema projects
				sql = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, " +
						"ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, ODBPTH " +
						"From MFTAB, MFODB Where TABTAB = '" + sqlQuote(modelName) +
						"' And TABIDP = ODBIDP";
			else { // dynamic schema
					// See if we can find ID with the given schema prefix
				if (!query.execute("Select TABIDP From " + dbSchemaPrefix + "MFTAB Where TABTAB = '" + sqlQuote(modelName) + "'")) {
					errorMessage = "Error reading ODBC configuration from the database!\r\n" + query.errorText;
					errorCode = -401;
					query.close();
					return false;
				} else {
					query.first();
					if (query.isEof()) { // Not found: look for the schema in the schema list
						// dbSchemaPrefix is replaced here, so the MFSYN read for remote settings
						// also uses the schema where the model was found.
						dbSchemaPrefix = findSchemaPrefix(modelName);
						sql = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, ODBCST, " +
								"ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, ODBPTH From " + dbSchemaPrefix +
								"MFTAB, " + dbSchemaPrefix + "MFODB Where TABTAB = '" + sqlQuote(modelName) +
								"' And TABIDP = ODBIDP";
					} else { // We found it!
						sql = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, " +
								"ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, ODBPTH " +
								"From " + dbSchemaPrefix + "MFODB Where ODBIDP=" +
								query.getString(0);
					}
				}
			}
		}

		// Reset before reading, so a load without configuration ends as ODBC even if an earlier
		// load chose another type.
		dbType = CDadosCarregados.DatabaseType.ODBC; // default
		if (sql.equals("")) { // no configuration: local
			isLocal = true;
			autoQuote = true;
			noLock = false;
			prefix = "";
		} else {
			if (!query.execute(sql)) {
				errorMessage = "Error reading ODBC configuration from the database!\r\n" + query.errorText;
				errorCode = -401;
				query.close();
				return false;
			}
			query.first();
			if (query.isEof()) { // not found: local
				isLocal = true;
				driverName = "";
				userName = "";
				password = "";
				autoQuote = true;
				noLock = false;
				prefix = "";
			} else {
				// ODBTYP 2 selects OLE DB, 3 selects SQLite, and any other value falls back to
				// ODBC.
				tmp = query.getString(0);
				int nTmp = CUtil.StringToInt(tmp);
				if (nTmp == 2) // OLE DB
					dbType = CDadosCarregados.DatabaseType.OLEDB;
				else if (nTmp == 3) // SQLITE
					dbType = CDadosCarregados.DatabaseType.SQLITE;
				else
					dbType = CDadosCarregados.DatabaseType.ODBC;

				// Column 1 means the provider for OLE DB but the driver name for ODBC; columns 5
				// to 7 are read only for OLE DB.
				if (dbType == CDadosCarregados.DatabaseType.OLEDB) {
					provider = query.getString(1);
					databaseName = query.getString(2); // database
					userName = query.getString(3);
					password = CUtil.keyedShiftDecode(query.getString(4), CDadosCarregados.cipherKey, true);
					commandTimeout = CUtil.StringToInt(query.getString(5));
					queryTimeout = CUtil.StringToInt(query.getString(6));
					connectString = CUtil.keyedShiftDecode(query.getString(7), CDadosCarregados.cipherKey, true);
				} else if (dbType == CDadosCarregados.DatabaseType.SQLITE) {
					databaseName = query.getString(2); // database
					password = CUtil.keyedShiftDecode(query.getString(4), CDadosCarregados.cipherKey, true);
				} else {
					driverName = query.getString(1);
					databaseName = query.getString(2); // database
					userName = query.getString(3);
					password = CUtil.keyedShiftDecode(query.getString(4), CDadosCarregados.cipherKey, true);
				}
				// ODBNUM at zero or below means local; a positive value is the MFSYN key used
				// below, for example "3" reads the row with SYNNUM = 3.
				isLocal = CUtil.StringToInt(query.getString(8)) <= 0;
				useLocalTime = query.getString(9).equals("1");
				useRemoteTime = query.getString(10).equals("1");
				autoQuote = query.getString(11).equals("1");
				noLock = query.getString(12).equals("1");
				prefix = query.getString(13);
				// Example: ODBPRF "dbo" becomes the prefix "dbo.".
				if (!prefix.equals(""))
					prefix += ".";
				if (!isLocal) { // Remote - Get TCP/IP parameters
					QueryCursor query2 = new QueryCursor(CDadosCarregados.metadataConnection); // use metadata cursor
					succeeded = query2.execute("Select SYNSRV, SYNPRT, SYNTMO, SYNTNT, SYNTMW, SYNMPW, SYNENC " +
							"From " + dbSchemaPrefix + "MFSYN Where SYNNUM = " + query.getString(8));
					if (!succeeded) {
						errorMessage = "Error reading communication parameters from the project!\r\n" + query2.errorText;
						errorCode = -403;
						query.close();
						return false;
					}
					// No MFSYN row for this ODBNUM is reported separately as -404, apart from a
					// failing query (-403).
					if (!query2.first()) {
						errorMessage = "Error reading communication parameters from the project!\r\nSettings not found!";
						errorCode = -404;
						query2.close();
						query.close();
						return false;
					}

					serverName = query2.getString(0);
					port = query2.getString(1);
					timeout = query2.getString(2);
					tntTimeout = query2.getString(3);
					waitTimeout = query2.getString(4);
					encryptKey = CUtil.keyedShiftDecode(query2.getString(5), CDadosCarregados.cipherKey, true);
					secure = (CUtil.StringToInt(query2.getString(6)) == 1);
					query2.close();

					// With make_connection false only the parameters are stored; openConnection
					// can connect later with them.
					if (make_connection) { // caller wants us to open the remote connection
						SqlText errorText = new SqlText("");
						IntHolder session = new IntHolder(0);
						int ret = CDadosCarregados.tcpHandler.handleRemoteConnection(session, CUtil.StringToInt(port), serverName,
								CUtil.StringToInt(timeout), CUtil.StringToInt(tntTimeout), CUtil.StringToInt(waitTimeout),
								encryptKey, secure, "", CUtil.StringToInt(CDadosCarregados.connectionClientNumber), CDadosCarregados.connectionClientInfo, dbType, driverName,
								databaseName, userName, password, commandTimeout, provider, queryTimeout, connectString,
								useLocalTime, useRemoteTime, errorText, CDadosCarregados.connectionContext);
						remoteHandle = session.value;
						if (ret != 0) {
							errorMessage = "Error connecting to remote database!\r\n" +
									errorText.value;
							errorCode = -201;
							query.close();
							return false;
						}
					}
				} else { // local
					// For local databases these flags are forced, whatever ODBUAQ and ODBNLO hold.
					autoQuote = true; // always true for local databases
					noLock = false;
					if (dbType == CDadosCarregados.DatabaseType.SQLITE) {
						dbFile = query.getString(14); // get databasefile
						// SQLite tables are addressed through the database name, so this replaces
						// the ODBPRF prefix; a database named "sales" gives "sales.".
						prefix = databaseName + "."; // add prefix for SQLITE tables
						// The file is opened only when no database of that name is open yet, so
						// loaders naming the same database share it.
						if (make_connection && !CDadosCarregados.isSqliteDatabaseOpen(databaseName)) {
							tmp = CDadosCarregados.openSqliteDatabase(databaseName, dbFile, password);
							if (!tmp.equals("")) {
								errorMessage = "Error connecting to SQLite Database\r\n" + tmp;
								errorCode = -101;
								query.close();
								return false;
							}
						}
					} else
						prefix = "";
				}
			}
		}

		// Without make_connection no cursor is created here; executeSql creates it through
		// openConnection on first use.
		if (make_connection && isLocal)
			localConnection = new QueryCursor(CDadosCarregados.dataConnection);
		initialized = true;
		query.close();
		return true;
	}

	// Number of records of the current query, local or remote
	int getRecordCount() {
		// Returns 0 when the chosen path has no connection, otherwise the local cursor's or the
		// remote session's count.
		if (isLocal) {
			if (localConnection == null)
				return 0;
			return localConnection.recordCount();
		} else {
			if (remoteHandle < 0)
				return 0;
			return CDadosCarregados.tcpHandler.getRecordCount(remoteHandle);
		}
	}

	// SQL may be a SELECT or any other query.
	// If the query returns values, they can be obtained using getResultSet()
	boolean executeSql(String sql) {
		if (isLocal) {
			if (localConnection == null) {
				// Without a successful load there are no settings to connect with, so this fails
				// instead of reconnecting.
				if (!initialized) {
					errorMessage = "Not connected to local database!";
					errorCode = -101;
					return false;
				}
				if (!openConnection())
					return false;
			}
			if (!localConnection.execute(sql)) {
				errorMessage = "Error executing an SQL query!\r\n" + localConnection.errorText;
				errorCode = -103;
				return false;
			}
		} else {
			if (remoteHandle < 0) {
				if (!initialized) {
					errorMessage = "Not connected to remote database!";
					errorCode = -201;
					return false;
				}
				if (!openConnection())
					return false;
			}
			// The handler returns a negative value for a connection error, a positive one for an
			// SQL error and zero for success; both failures drop the session and set remoteHandle
			// to -1, so the next call reconnects through openConnection.
			int ret = CDadosCarregados.tcpHandler.executeSql(remoteHandle, sql);
			if (ret < 0) { // connection error
				SqlText errorText = new SqlText("");
				CDadosCarregados.tcpHandler.getDatabaseError(remoteHandle, errorText);
				errorMessage = "Error connecting to remote database!\r\n" +
						errorText.value;
				errorCode = -201;
				CDadosCarregados.tcpHandler.removeConnection(remoteHandle);
				remoteHandle = -1;
				return false;
			} else if (ret > 0) { // SQL error
				SqlText errorText = new SqlText("");
				CDadosCarregados.tcpHandler.getDatabaseError(remoteHandle, errorText);
				errorMessage = "Error executing an SQL query in a remote database!\r\n" +
						errorText.value;
				errorCode = -202;
				CDadosCarregados.tcpHandler.removeConnection(remoteHandle);
				remoteHandle = -1;
				return false;
			}
		}
		return true;
	}

	// returns the local QueryCursor or the remote result object
	Object getResultSet() {
		// The return type is Object because the local path gives the QueryCursor itself while the
		// remote path gives the handler's result object; callers must know which path is active.
		if (isLocal) {
			if (localConnection == null)
				return null;
			return localConnection;
		} else {
			if (remoteHandle < 0)
				return null;
			return CDadosCarregados.tcpHandler.getResultSet(remoteHandle);
		}
	}

	// Moves to the first row of the current result
	boolean fetchFirstRow() {
		// Returns false when there is no connection, as well as when the cursor or session reports
		// no first row.
		if (isLocal) {
			if (localConnection == null)
				return false;
			return localConnection.first();
		} else {
			if (remoteHandle < 0)
				return false;
			return CDadosCarregados.tcpHandler.fetchFirst(remoteHandle);
		}
	}

	// Closes the database connection
	@Override
	protected void finalize() throws Throwable {
		try {
			// Removes the remote session from the shared handler and closes the cursor when the
			// object is collected, if they are still open.
			closeConnections();
		} finally {
			super.finalize();
		}
	}

	// returns true if there are more rows
	boolean hasMoreRows() {
		// Returns false with no connection, so a loop on this method simply ends.
		if (isLocal) {
			if (localConnection == null)
				return false;
			return localConnection.hasMore();
		} else {
			if (remoteHandle < 0)
				return false;
			return CDadosCarregados.tcpHandler.hasMore(remoteHandle);
		}
	}

	/**
	 * Closes both connections first, then reconnects only the path that isLocal selects, using the
	 * settings stored by the last load.
	 */
	boolean openConnection() {
		closeConnections();
		if (isLocal) {
			localConnection = new QueryCursor(CDadosCarregados.dataConnection);
			if (dbType == CDadosCarregados.DatabaseType.SQLITE && !CDadosCarregados.isSqliteDatabaseOpen(databaseName)) {
				String tmp = CDadosCarregados.openSqliteDatabase(databaseName, dbFile, password);
				if (!tmp.equals("")) {
					errorMessage = "Error connecting to SQLite Database\r\n" + tmp;
					errorCode = -101;
					return false;
				}
			}
		} else { // remote
			SqlText errorText = new SqlText("");
			IntHolder session = new IntHolder(0);
			int ret = CDadosCarregados.tcpHandler.handleRemoteConnection(session, CUtil.StringToInt(port), serverName,
					CUtil.StringToInt(timeout), CUtil.StringToInt(tntTimeout), CUtil.StringToInt(waitTimeout),
					encryptKey, secure, "", CUtil.StringToInt(CDadosCarregados.connectionClientNumber), CDadosCarregados.connectionClientInfo, dbType, driverName, databaseName,
					userName, password, commandTimeout, provider, queryTimeout, connectString, useLocalTime, useRemoteTime, errorText,
					CDadosCarregados.connectionContext);
			remoteHandle = session.value;
			if (ret != 0) {
				errorMessage = "Error connecting to remote database!\r\n" +
						errorText.value;
				errorCode = -201;
				return false;
			}
		}
		return true;
	}

	/**
	 * An empty name rolls back the whole transaction. Locally, "sp1" runs Rollback To Savepoint
	 * "sp1" and then Release Savepoint "sp1", because rolling back to a savepoint in SQL leaves it
	 * defined; remotely it runs Rollback Transaction sp1.
	 */
	boolean rollbackSavepoint(String savepoint) {
		if (savepoint.equals(""))
			return executeSql("Rollback Transaction");
		else if (isLocal) {
			if (!executeSql("Rollback To Savepoint \"" + savepoint + "\""))
				return false;
			// release the savepoint after rolling back to it
			return executeSql("Release Savepoint \"" + savepoint + "\"");
		} else
			return executeSql("Rollback Transaction " + savepoint);
	}

	/**
	 * Locally a named commit only releases the savepoint, merging its changes into the enclosing
	 * transaction; remotely it commits the named transaction.
	 */
	boolean commitSavepoint(String savepoint) {
		if (savepoint.equals(""))
			return executeSql("Commit Transaction");
		else if (isLocal)
			return executeSql("Release Savepoint \"" + savepoint + "\"");
		else
			return executeSql("Commit Transaction " + savepoint);
	}

	/**
	 * With no connection the result counts as empty (true); locally an end-of-file cursor counts
	 * as empty.
	 */
	boolean isEmpty() {
		if (isLocal) {
			if (localConnection == null)
				return true;
			return localConnection.isEof();
		} else {
			if (remoteHandle < 0)
				return true;
			return CDadosCarregados.tcpHandler.isEmpty(remoteHandle);
		}
	}

	/**
	 * Returns 0 when the chosen path has no connection.
	 */
	int getUpdateCount() {
		if (isLocal) {
			if (localConnection == null)
				return 0;
			return localConnection.updateCount();
		} else {
			if (remoteHandle < 0)
				return 0;
			return CDadosCarregados.tcpHandler.getUpdateCount(remoteHandle);
		}
	}

	/**
	 * Reads the database and TCP settings of a stored procedure in one query joining MFSPH, MFODB
	 * and MFSYN. Unlike loadOdbcConfig there is no local fallback: a missing row is error -410,
	 * and the result is always a remote configuration.
	 */
	boolean loadStoredProcedureConfig(String dbSchemaPrefix, String idtabs, boolean make_connection) {
		String tmp;

		closeConnections(); // in case it's a forward re-try

		QueryCursor query = new QueryCursor(CDadosCarregados.metadataConnection); // use the metadata connection
		if (!query.execute("Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, " +
				"ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, " +
				"SPHNOM, SYNSRV, SYNPRT, SYNTMO, SYNTNT, SYNTMW, SYNMPW, SYNENC " +
				"From " + dbSchemaPrefix + "MFSPH, " + dbSchemaPrefix + "MFODB, " + dbSchemaPrefix +
				"MFSYN Where SPHIDS = " + idtabs +
				" And SPHIDP = ODBIDP And ODBNUM = SYNNUM")) {
			errorMessage = "Error reading ODBC configuration from the database!\r\n" + query.errorText;
			errorCode = -410;
			query.close();
			return false;
		}
		query.first();

		dbType = CDadosCarregados.DatabaseType.ODBC; // default
		if (query.isEof()) {
			errorMessage = "Stored Procedure configuration not found or invalid!";
			errorCode = -410;
			query.close();
			return false;
		} else {
			tmp = query.getString(0);
			int nTmp = CUtil.StringToInt(tmp);
			if (nTmp == 2) // OLE DB
				dbType = CDadosCarregados.DatabaseType.OLEDB;
			else if (nTmp == 3) // SQLITE
				dbType = CDadosCarregados.DatabaseType.SQLITE;
			else
				dbType = CDadosCarregados.DatabaseType.ODBC;

			if (dbType == CDadosCarregados.DatabaseType.OLEDB) {
				provider = query.getString(1);
				databaseName = query.getString(2); // database
				userName = query.getString(3);
				password = CUtil.keyedShiftDecode(query.getString(4), CDadosCarregados.cipherKey, true);
				commandTimeout = CUtil.StringToInt(query.getString(5));
				queryTimeout = CUtil.StringToInt(query.getString(6));
				connectString = CUtil.keyedShiftDecode(query.getString(7), CDadosCarregados.cipherKey, true);
			} else if (dbType == CDadosCarregados.DatabaseType.SQLITE) {
				databaseName = query.getString(2); // database
				password = CUtil.keyedShiftDecode(query.getString(4), CDadosCarregados.cipherKey, true);
			} else {
				driverName = query.getString(1);
				databaseName = query.getString(2); // database
				userName = query.getString(3);
				password = CUtil.keyedShiftDecode(query.getString(4), CDadosCarregados.cipherKey, true);
			}
			// Always remote, since the join already requires an MFSYN row matching ODBNUM.
			isLocal = false;
			useLocalTime = query.getString(9).equals("1");
			useRemoteTime = query.getString(10).equals("1");
			autoQuote = query.getString(11).equals("1");
			noLock = query.getString(12).equals("1");
			prefix = query.getString(13);
			if (!prefix.equals(""))
				prefix += ".";
			// Column 14 here is SPHNOM, not ODBPTH as in loadOdbcConfig.
			path = query.getString(14);

			serverName = query.getString(15);
			port = query.getString(16);
			timeout = query.getString(17);
			tntTimeout = query.getString(18);
			waitTimeout = query.getString(19);
			encryptKey = CUtil.keyedShiftDecode(query.getString(20), CDadosCarregados.cipherKey, true);
			secure = (CUtil.StringToInt(query.getString(21)) == 1);

			if (make_connection) { // caller wants us to open the remote connection
				SqlText errorText = new SqlText("");
				IntHolder session = new IntHolder(0);
				int ret = CDadosCarregados.tcpHandler.handleRemoteConnection(session, CUtil.StringToInt(port), serverName,
						CUtil.StringToInt(timeout), CUtil.StringToInt(tntTimeout), CUtil.StringToInt(waitTimeout), encryptKey,
						secure, "", CUtil.StringToInt(CDadosCarregados.connectionClientNumber), CDadosCarregados.connectionClientInfo, dbType, driverName, databaseName, userName,
						password, commandTimeout, provider, queryTimeout, connectString, useLocalTime, useRemoteTime, errorText,
						CDadosCarregados.connectionContext);
				remoteHandle = session.value;
				if (ret != 0) {
					errorMessage = "Error connecting to remote database!\r\n" +
							errorText.value;
					errorCode = -201;
					query.close();
					return false;
				}
			}
		}
		initialized = true;
		query.close();
		return true;
	}

	/**
	 * Both handles are reset after closing, so calling this again does nothing more.
	 */
	void closeConnections() { // close both local and remote connection
		if (remoteHandle >= 0) { // we have a connection
			CDadosCarregados.tcpHandler.removeConnection(remoteHandle); // remove it
			remoteHandle = -1;
		}
		if (localConnection != null) {
			localConnection.close();
			localConnection = null;
		}
	}

	// At current row, returns the specified field as a string
	String getStringField(int index) {
		if (isLocal) {
			if (localConnection == null)
				return "";
			return localConnection.getString(index);
		} else {
			if (remoteHandle < 0)
				return "";
			// Cleared first so that a field the handler does not fill comes back as "" and not as
			// the previous field's value.
			resultBuffer.value = "";
			CDadosCarregados.tcpHandler.getResultField(remoteHandle, index, resultBuffer);
			return resultBuffer.value;
		}
	}

	/**
	 * Mirrors commitSavepoint and rollbackSavepoint: an empty name starts a plain transaction, a
	 * local name becomes Savepoint "name", and a remote name becomes Begin Transaction name; the
	 * same name must be passed to the matching commit or rollback.
	 */
	boolean beginTransaction(String savepointGUID) {
		if (savepointGUID.equals(""))
			return executeSql("Begin Transaction");
		else if (isLocal)
			return executeSql("Savepoint \"" + savepointGUID + "\"");
		else
			return executeSql("Begin Transaction " + savepointGUID);
	}
}
