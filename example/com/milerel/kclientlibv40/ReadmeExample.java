/*
 * Runs the library end to end under Robolectric, the way an app would. It builds a project
 * database from the bundled schema, a local data database and a remote one served by DataServer,
 * and points CDadosCarregados at them. It then drives a drop-down field, a query on each model and
 * a Bluetooth discovery broadcast, printing what each returns. The static connections and mainApp
 * are set before any field or loader is built.
 */
package com.milerel.kclientlibv40;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.AbsoluteLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Scanner;

import dataserver.DataServer;

/**
 * The README's example, not a test: the library used as its app uses it, under Robolectric.
 * Run it with: mvn -q test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void run() throws Exception
	{
		// The app's part: an Activity, the project database, the local data, the data server, a form
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File files = folder.getRoot();
		SQLiteDatabase project = SQLiteDatabase.openOrCreateDatabase(new File(files, "project.db"), null);
		// The schema is split on ';' plus trailing whitespace, so each statement goes to execSQL
		// on its own.
		Scanner schema = new Scanner(activity.getResources().openRawResource(com.milerel.kclientv40.R.raw.project_schema)).useDelimiter(";\\s*");
		while (schema.hasNext())
			project.execSQL(schema.next());
		project.execSQL("Insert Into MFTAB Values ('Fruits', 1), ('Orders', 2)");
		// Model ids 1 and 2 repeat the MFTAB rows above. Model 1 names no database file, and model
		// 2 names central.db.
		project.execSQL("Insert Into MFODB (ODBIDP, ODBTYP, ODBDBN, ODBNUM) Values (1, 1, '', 0), (2, 1, 'central.db', 1)");

		SQLiteDatabase data = SQLiteDatabase.openOrCreateDatabase(new File(files, "data.db"), null);
		data.execSQL("Create Table Fruits (code Text, name Text)");
		data.execSQL("Insert Into Fruits Values ('a', 'Apple'), ('b', 'Banana')");
		SQLiteDatabase central = SQLiteDatabase.openOrCreateDatabase(new File(files, "central.db"), null);
		central.execSQL("Create Table Orders (id Integer, client Text)");
		central.execSQL("Insert Into Orders Values (1, 'Ann'), (2, 'Bob')");
		// From here on the example keeps no handle to central.db, and reaches it only through the
		// server.
		central.close();
		// The port the server listens on is read back with getPort and stored in the MFSYN row,
		// not fixed here.
		DataServer server = new DataServer(0, files);
		project.execSQL("Insert Into MFSYN (SYNNUM, SYNSRV, SYNPRT, SYNTMO) Values (1, 'localhost', ?, '5')",
				new Object [] { server.getPort() });

		// The fields and loaders read these static connections, so they are set before either is
		// created.
		CDadosCarregados.metadataConnection = project;
		CDadosCarregados.dataConnection = data;
		CMyFormDlg form = new CMyFormDlg(activity, 1);
		CDadosCarregados.mainApp = form;
		AbsoluteLayout layout = new AbsoluteLayout(activity);
		activity.setContentView(layout);

		// A drop-down of the fruits on the form, and the user's pick
		SpinnerField fruits = new SpinnerField();
		fruits.form = form;
		fruits.fieldId = 1;
		fruits.sourceMode = 2;
		fruits.dataTableName = "Fruits";
		fruits.displayColumnName = "name";
		fruits.valueColumnName = "code";
		fruits.slots[0].setWidth(120);
		fruits.slots[0].setHeight(30);
		fruits.createView(layout, 0, activity, null);
		System.out.println("loadOptions: \"" + fruits.loadOptions() + "\", " + fruits.getOptionCount() + " options");
		fruits.spinner.setSelection(1);
		// Runs the work posted to the main looper, so the selection's callbacks have finished
		// before the form's events are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the form's first event, the one the pick raised.
		System.out.println("picked: " + fruits.getText() + " = " + fruits.getValue() + ", event " + form.events.get(0).code);

		// A query on the local and on the remote database
		for (String model : new String [] { "Fruits", "Orders" })
		{
			RecordLoader loader = new RecordLoader();
			loader.loadOdbcConfig("", "", model, true);
			loader.executeSql("Select * From " + model);
			loader.fetchFirstRow();
			System.out.println(model + (loader.isLocal ? " (local): " : " (remote): ") + loader.getRecordCount()
					+ " rows, the first " + loader.getStringField(1));
			// Each loader is closed before the next model is loaded.
			loader.closeConnections();
		}

		// A device that Bluetooth discovery finds reaches the main form as S_(15)
		BluetoothHelper bluetooth = new BluetoothHelper();
		// Only ACTION_FOUND is registered, so only the found-device branch of the receiver runs
		// here.
		activity.registerReceiver(new BluetoothEventReceiver(bluetooth), new IntentFilter(BluetoothDevice.ACTION_FOUND),
				Context.RECEIVER_EXPORTED);
		form.btDeviceFoundEnabled = true;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		bluetooth.startDiscovery("address", "name", "bonded");
		BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
		// Delivers the broadcast to the receiver, which hands the device to
		// BluetoothHelper.reportDevice.
		shadowOf(Looper.getMainLooper()).idle();
		// The last event is read, because the pick's event is already on the list.
		FormEventLogger.Event found = form.events.get(form.events.size() - 1);
		System.out.println(found.code + ": " + Arrays.toString(found.propNames) + " = " + Arrays.toString(found.propValues));

		server.close();
	}
}
