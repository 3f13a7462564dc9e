package com.milerel.kclientlibv40;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordLoaderLocalTest extends ProjectTestBase
{
	RecordLoader loader = new RecordLoader();

	@Test
	public void loadsModelAndRunsSqlOnLocalData()
	{
		model("Items", 7, 1, "stock", 0, "");
		sql(data, "Create Table Items (code Text, name Text)", "Insert Into Items Values ('a', 'Apple'), ('b', NULL)");

		assertTrue(loader.loadOdbcConfig("", "", "Items", true));
		assertTrue(loader.isLocal);
		assertEquals("", loader.prefix);
		assertTrue(loader.executeSql("Select code, name From Items Order By code"));
		assertEquals(2, loader.getRecordCount());
		assertEquals(2, loader.getUpdateCount());
		assertSame(loader.localConnection, loader.getResultSet());
		assertTrue(loader.fetchFirstRow());
		assertEquals("Apple", loader.getStringField(1));
		assertTrue(loader.hasMoreRows());
		assertEquals("", loader.getStringField(1));
		assertFalse(loader.hasMoreRows());
		assertTrue(loader.isEmpty());

		assertTrue(loader.executeSql("Update Items Set name = 'x'"));
		assertEquals(2, loader.getUpdateCount());
		assertFalse(loader.executeSql("Select x From Nowhere"));
		assertEquals(-103, loader.errorCode);
		assertTrue(loader.errorMessage, loader.errorMessage.contains("no such table: Nowhere"));
	}

	@Test
	public void executeSqlBeforeAnyLoadFailsAndAClosedLoaderReopens()
	{
		assertFalse(loader.executeSql("Select 1"));
		assertEquals(-101, loader.errorCode);

		assertTrue(loader.loadOdbcConfig("", "", "Unknown", false));
		assertNull(loader.localConnection);
		assertTrue(loader.executeSql("Select 1"));
		loader.closeConnections();
		assertNull(loader.getResultSet());
		assertTrue(loader.executeSql("Select 2"));
		assertTrue(loader.fetchFirstRow());
		assertEquals("2", loader.getStringField(0));
	}

	@Test
	public void loadsByIdAndFillsEachTypesFieldsWithDecodedPasswords()
	{
		CDadosCarregados.cipherKey = "\u0001";
		model("Odbc", 1, 1, "db1", 0, "");
		model("Ole", 2, 2, "db2", 0, "");

		assertTrue(loader.loadOdbcConfig("", "1", "", false));
		assertEquals(CDadosCarregados.DatabaseType.ODBC, loader.dbType);
		assertEquals("drv", loader.driverName);
		assertEquals("db1", loader.databaseName);
		assertEquals("usr", loader.userName);
		assertEquals("ov", loader.password);

		assertTrue(loader.loadOdbcConfig("", "2", "", false));
		assertEquals(CDadosCarregados.DatabaseType.OLEDB, loader.dbType);
		assertEquals("drv", loader.provider);
		assertEquals("db2", loader.databaseName);
		assertEquals("ov", loader.password);
		assertEquals(30, loader.commandTimeout);
		assertEquals(60, loader.queryTimeout);
		assertEquals("br", loader.connectString);

		// no configuration: local defaults
		assertTrue(loader.loadOdbcConfig("", "0", "", false));
		assertTrue(loader.isLocal);
		assertTrue(loader.autoQuote);
		assertEquals("", loader.prefix);
	}

	@Test
	public void sqliteModelAttachesItsFileOnceUnderTheDatabaseName()
	{
		File file = new File(folder.getRoot(), "stock.db");
		android.database.sqlite.SQLiteDatabase stock = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
		sql(stock, "Create Table Parts (name Text)", "Insert Into Parts Values ('bolt')");
		stock.close();
		model("Parts", 3, 3, "stock", 0, file.getPath());

		assertFalse(CDadosCarregados.isSqliteDatabaseOpen("stock"));
		assertTrue(loader.loadOdbcConfig("", "", "Parts", true));
		assertEquals(CDadosCarregados.DatabaseType.SQLITE, loader.dbType);
		assertEquals("stock.", loader.prefix);
		assertTrue(CDadosCarregados.isSqliteDatabaseOpen("stock"));
		assertTrue(loader.executeSql("Select name From " + loader.prefix + "Parts"));
		assertTrue(loader.fetchFirstRow());
		assertEquals("bolt", loader.getStringField(0));

		// loaded again, the file stays attached once
		RecordLoader second = new RecordLoader();
		assertTrue(second.loadOdbcConfig("", "", "Parts", true));
		assertTrue(second.executeSql("Select name From stock.Parts"));
		assertEquals(1, second.getRecordCount());
	}

	@Test
	public void dynamicSchemaFindsTheModelUnderThePrefixOrInTheSchemaList()
	{
		for (String schema : new String[] { "s1", "s2" })
		{
			project.execSQL("Attach Database ? As ?", new Object[] { new File(folder.getRoot(), schema + ".db").getPath(), schema });
			sql(project, "Create Table " + schema + ".MFTAB As Select * From MFTAB", "Create Table " + schema + ".MFODB As Select * From MFODB");
		}
		sql(project, "Insert Into s2.MFTAB Values ('Orders', 5)",
				"Insert Into s2.MFODB (ODBIDP, ODBTYP, ODBDBN, ODBNUM) Values (5, 1, 'ordersdb', 0)");
		CDadosCarregados.schemaList = "s1;s2";

		assertTrue(loader.loadOdbcConfig("s2.", "", "Orders", false));
		assertEquals("ordersdb", loader.databaseName);

		loader.databaseName = "";
		assertTrue(loader.loadOdbcConfig("s1.", "", "Orders", false));
		assertEquals("ordersdb", loader.databaseName);
		assertEquals("s2.", RecordLoader.findSchemaPrefix("Orders"));
		assertEquals("", RecordLoader.findSchemaPrefix("Missing"));

		assertFalse(loader.loadOdbcConfig("nowhere.", "", "Orders", false));
		assertEquals(-401, loader.errorCode);
	}

	@Test
	public void remoteModelReadsItsServerSettingsWithoutConnecting()
	{
		CDadosCarregados.cipherKey = "\u0001";
		model("Remote", 4, 1, "central", 9, "");
		model("Lost", 6, 1, "central", 8, "");
		sql(project, "Insert Into MFSYN Values (9, 'localhost', '7000', '5', '6', '7', 'lfz', '1')");

		assertTrue(loader.loadOdbcConfig("", "", "Remote", false));
		assertFalse(loader.isLocal);
		assertEquals("localhost", loader.serverName);
		assertEquals("7000", loader.port);
		assertEquals("key", loader.encryptKey);
		assertTrue(loader.secure);
		assertTrue(loader.useLocalTime);
		assertTrue(loader.noLock);
		assertEquals("dbo.", loader.prefix);

		assertFalse(loader.loadOdbcConfig("", "", "Lost", false));
		assertEquals(-404, loader.errorCode);
	}

	@Test
	public void savepointsAndTransactionsKeepOrDropTheirRows()
	{
		sql(data, "Create Table T (v Integer)");
		assertTrue(loader.loadOdbcConfig("", "", "", true));

		assertTrue(loader.beginTransaction(""));
		assertTrue(loader.executeSql("Insert Into T Values (1)"));
		assertTrue(loader.beginTransaction("kept"));
		assertTrue(loader.executeSql("Insert Into T Values (2)"));
		assertTrue(loader.commitSavepoint("kept"));
		assertTrue(loader.beginTransaction("dropped"));
		assertTrue(loader.executeSql("Insert Into T Values (3)"));
		assertTrue(loader.rollbackSavepoint("dropped"));
		assertTrue(loader.commitSavepoint(""));
		assertTrue(loader.executeSql("Select v From T Order By v"));
		assertEquals(2, loader.getRecordCount());

		assertTrue(loader.beginTransaction(""));
		assertTrue(loader.executeSql("Delete From T"));
		assertTrue(loader.rollbackSavepoint(""));
		assertTrue(loader.executeSql("Select v From T"));
		assertEquals(2, loader.getRecordCount());
	}
}
