package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.AbsoluteLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** Does the app's part for a test: an Activity, the project and data databases, the loaded state. */
abstract class ProjectTestBase
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Activity activity;
	SQLiteDatabase project;
	/** Every cursor made on the project database, to check that none is left open */
	List<Cursor> projectCursors = new ArrayList<>();
	SQLiteDatabase data;
	CMyFormDlg form;
	AbsoluteLayout layout;

	@Before
	public void setUpProject()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		project = SQLiteDatabase.openOrCreateDatabase(new File(folder.getRoot(), "project.db"), (db, driver, table, query) -> {
			Cursor cursor = new SQLiteCursor(driver, table, query);
			projectCursors.add(cursor);
			return cursor;
		});
		Scanner schema = new Scanner(activity.getResources().openRawResource(com.milerel.kclientv40.R.raw.project_schema)).useDelimiter(";\\s*");
		while (schema.hasNext())
			project.execSQL(schema.next());
		data = SQLiteDatabase.openOrCreateDatabase(new File(folder.getRoot(), "data.db"), null);

		CDadosCarregados.metadataConnection = project;
		CDadosCarregados.dataConnection = data;
		CDadosCarregados.schemaList = "";
		CDadosCarregados.cipherKey = "";
		CDadosCarregados.coordinateMode = 1;
		CDadosCarregados.flatStyle = false;
		CDadosCarregados.tcpHandler = new TcpHandler();
		CDadosCarregados.projectVariables.clear();
		CDadosCarregados.projectStringVariables.clear();
		FormManager.formStack.clear();

		form = new CMyFormDlg(activity, 10);
		form.horizontalScale = 2;
		form.verticalScale = 3;
		layout = new AbsoluteLayout(activity);
		activity.setContentView(layout);
	}

	@After
	public void closeDatabases()
	{
		project.close();
		data.close();
	}

	static void sql(SQLiteDatabase db, String... statements)
	{
		for (String statement : statements)
			db.execSQL(statement);
	}

	static void idle()
	{
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fixed answers v1, v2 of field 20 on form 10, and a local model Fruits of codes a, b, c */
	void selectorData()
	{
		sql(project, "Insert Into MFPGR Values (10, 20, 2, 'v2', 'Two'), (10, 20, 1, 'v1', 'One')");
		model("Fruits", 4, 1, "", 0, "");
		sql(data, "Create Table Fruits (code Text, name Text)",
				"Insert Into Fruits Values ('b', 'Banana'), ('a', 'Apple'), ('c', 'Cherry')");
	}

	/** Set on slot 1 in coordinate mode 2, position and size are converted, read back as stored and reach the view scaled */
	void assertSlotOneConverted(BaseFormField field)
	{
		CDadosCarregados.coordinateMode = 2;
		form.slotIndex = 1;
		form.horizontalConversion = 0.5;
		form.verticalConversion = 2;
		field.setLeftValue(40);
		field.setTopValue(30);
		field.setWidthValue(100);
		field.setHeightValue(20);
		assertEquals(20, field.getLeftValue());
		assertEquals(60, field.getTopValue());
		assertEquals(50, field.getWidthValue());
		assertEquals(40, field.getHeightValue());
		for (int pass = 0; pass < 2; pass++)
		{
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) field.getView().getLayoutParams();
			assertEquals(40, params.x);
			assertEquals(180, params.y);
			assertEquals(100, params.width);
			assertEquals(120, params.height);
			field.refreshLayout();
		}
	}

	/** Model name with connection id: MFTAB and MFODB rows (ODBTYP type, ODBDBN database, ODBNUM remote, ODBPTH path) */
	void model(String name, int id, int type, String database, int remote, String path)
	{
		project.execSQL("Insert Into MFTAB Values (?, ?)", new Object[] { name, id });
		project.execSQL("Insert Into MFODB Values (?, ?, 'drv', ?, 'usr', 'pw', '30', '60', 'cs', ?, '1', '0', '0', '1', 'dbo', ?)",
				new Object[] { id, type, database, remote, path });
	}
}
