/*
 * Runs RecordLoader against a DataServer that serves the temporary folder. startServer writes
 * central.db with two Orders rows, registers the Orders model with remote number 3, and adds an
 * MFSYN row that points at the server's port. The tests cover SQL and row reading over the remote
 * session, transactions checked through a second loader, losing and reopening the session, and
 * loading a stored-procedure config. stopServer closes the loader's session before it stops the
 * server.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;

import dataserver.DataServer;

@RunWith(RobolectricTestRunner.class)
public class RecordLoaderRemoteTest extends ProjectTestBase
{
	DataServer server;
	RecordLoader loader = new RecordLoader();

	@Before
	public void startServer() throws Exception
	{
		SQLiteDatabase central = SQLiteDatabase.openOrCreateDatabase(new File(folder.getRoot(), "central.db"), null);
		sql(central, "Create Table Orders (id Integer, client Text)", "Insert Into Orders Values (1, 'Ann'), (2, 'Bob')");
		central.close();
		// Port 0 lets the system choose a free port; getPort() reads it back for the MFSYN row.
		server = new DataServer(0, folder.getRoot());
		// Remote number 3 matches the MFSYN key inserted next; the database name is a file in the
		// served folder.
		model("Orders", 1, 1, "central.db", 3, "");
		sql(project, "Insert Into MFSYN Values (3, 'localhost', '" + server.getPort() + "', '5', '0', '0', '', '0')");
	}

	@After
	public void stopServer() throws Exception
	{
		loader.closeConnections();
		server.close();
	}

	@Test
	public void runsSqlOnTheRemoteSession()
	{
		assertTrue(loader.errorMessage, loader.loadOdbcConfig("", "", "Orders", true));
		// A non-negative handle means loading already opened a session.
		assertTrue(loader.remoteHandle >= 0);
		// Every cursor used on the project database to read the configuration has been closed by
		// the end of the load.
		for (Cursor cursor : projectCursors)
			assertTrue(cursor.isClosed());
		assertTrue(loader.executeSql("Select id, client From Orders Order By id"));
		assertEquals(2, loader.getRecordCount());
		assertTrue(loader.fetchFirstRow());
		assertEquals("Ann", loader.getStringField(1));
		assertTrue(loader.hasMoreRows());
		assertEquals("2", loader.getStringField(0));
		assertFalse(loader.hasMoreRows());
		assertTrue(loader.isEmpty());
		// Once the rows are used up, isEmpty is true and any field reads as "".
		assertEquals("", loader.getStringField(0));

		assertTrue(loader.executeSql("Update Orders Set client = 'Cy' Where id = 2"));
		assertEquals(1, loader.getUpdateCount());
	}

	@Test
	public void transactionsTakeEffectOnTheServer()
	{
		assertTrue(loader.loadOdbcConfig("", "", "Orders", true));
		assertTrue(loader.beginTransaction("t1"));
		assertTrue(loader.executeSql("Delete From Orders"));
		// Rolling back to t1 brings back both deleted rows; then row 3 is committed and row 1 is
		// deleted, which leaves ids 2 and 3.
		assertTrue(loader.rollbackSavepoint("t1"));
		assertTrue(loader.beginTransaction(""));
		assertTrue(loader.executeSql("Insert Into Orders Values (3, 'Di')"));
		assertTrue(loader.commitSavepoint(""));
		assertTrue(loader.beginTransaction("t2"));
		assertTrue(loader.executeSql("Delete From Orders Where id = 1"));
		assertTrue(loader.commitSavepoint("t2"));

		RecordLoader other = new RecordLoader();
		// A separate loader opens its own session, so the two rows it sees show that the commits
		// reached the server.
		assertTrue(other.loadOdbcConfig("", "", "Orders", true));
		assertTrue(other.executeSql("Select id From Orders Order By id"));
		assertEquals(2, other.getRecordCount());
		assertTrue(other.fetchFirstRow());
		assertEquals("2", other.getStringField(0));
		other.closeConnections();
	}

	@Test
	public void sqlErrorDropsTheSessionAndOpenConnectionOpensANewOne() throws Exception
	{
		assertTrue(loader.loadOdbcConfig("", "", "Orders", true));
		assertFalse(loader.executeSql("Select x From Nowhere"));
		// A remote SQL error gives -202 with the server's message and drops the session, so the
		// handle is -1.
		assertEquals(-202, loader.errorCode);
		assertTrue(loader.errorMessage, loader.errorMessage.contains("no such table: Nowhere"));
		assertEquals(-1, loader.remoteHandle);

		// executeSql opens a new session by itself; so does openConnection after closeConnections
		assertTrue(loader.executeSql("Select 1"));
		loader.closeConnections();
		assertTrue(loader.openConnection());
		assertTrue(loader.executeSql("Select 2"));
		assertTrue(loader.fetchFirstRow());
		assertEquals("2", loader.getStringField(0));

		int freePort;
		// The probe binds a port the system chooses and frees it when the try block ends, leaving
		// a port with most likely no listener, so loading fails to connect with -201.
		try (ServerSocket probe = new ServerSocket(0))
		{
			freePort = probe.getLocalPort();
		}
		sql(project, "Update MFSYN Set SYNPRT = '" + freePort + "'");
		assertFalse(loader.loadOdbcConfig("", "", "Orders", true));
		assertEquals(-201, loader.errorCode);
		assertEquals(-1, loader.remoteHandle);
	}

	@Test
	public void storedProcedureConfigOpensASessionWithItsServerSettings()
	{
		// This row links procedure id 11 to model 1; the loader takes the procedure name as path
		// and the database and server settings from the model.
		sql(project, "Insert Into MFSPH Values (11, 1, 'sp_orders')");

		assertTrue(loader.errorMessage, loader.loadStoredProcedureConfig("", "11", true));
		assertEquals("sp_orders", loader.path);
		assertEquals("central.db", loader.databaseName);
		assertTrue(loader.executeSql("Select count(*) From Orders"));
		assertTrue(loader.fetchFirstRow());
		assertEquals("2", loader.getStringField(0));

		assertFalse(loader.loadStoredProcedureConfig("", "12", true));
		// An unknown procedure id gives -410.
		assertEquals(-410, loader.errorCode);
	}
}
