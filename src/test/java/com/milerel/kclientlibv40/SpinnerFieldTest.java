/*
 * Tests SpinnerField on ProjectTestBase's form 10 (scale 2 horizontally, 3 vertically). It covers
 * placing and re-creating the spinner, loading options by loadMode and sourceMode, load errors,
 * the form-stack cache, values and the variables they set, selection and focus events, slot
 * conversion, and the spinner's look, state and touch blocking. setUpField uses selectorData's
 * answers and Fruits table with loadMode 2 and help text "pick one", which the adapter shows as
 * one extra item after optionCount.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpinnerFieldTest extends ProjectTestBase
{
	SpinnerField field = new SpinnerField();

	@Before
	public void setUpField()
	{
		selectorData();
		field.form = form;
		field.fieldId = 20;
		field.slots[0].setLeft(10);
		field.slots[0].setTop(20);
		field.slots[0].setWidth(100);
		// Height 30 is shown as 90 at vertical scale 3.
		field.slots[0].setHeight(30);
		// A selection writes its value to index 5 of the "" project string variables and to index
		// 6 of the form's variables.
		field.globalVariableIndex = 5;
		field.formVariableIndex = 6;
		field.helpText = "pick one";
		field.loadMode = 2;
		field.sourceMode = 2;
		field.dataTableName = "Fruits";
		field.valueColumnName = "code";
		field.displayColumnName = "name";
		field.orderClause = "name";
	}

	String [] labels()
	{
		// Only the first optionCount items are read, so the trailing help item is left out.
		String [] labels = new String [field.optionCount];
		for (int i = 0; i < labels.length; i++)
			labels[i] = field.adapter.getItem(i);
		return labels;
	}

	@Test
	public void createViewPlacesTheSpinnerAndKeepsItsValueAcrossRelease()
	{
		// Here loadOptions runs before the view exists; createView then fills the spinner from the
		// options already loaded.
		assertEquals("", field.loadOptions());
		assertTrue(field.createView(layout, 0, activity, null));
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) field.spinner.getLayoutParams();
		assertSame(field.spinner, layout.getChildAt(0));
		// Left 10 × 2 = 20 and top 20 × 3 = 60.
		assertEquals(20, params.x);
		assertEquals(60, params.y);
		assertEquals(200, params.width);
		assertEquals(90, params.height);

		field.slots[0].setLeft(50);
		// Passing the existing spinner reuses it: the layout keeps one child and x moves to 50 × 2
		// = 100.
		assertTrue(field.createView(layout, 0, activity, field.spinner));
		assertEquals(1, layout.getChildCount());
		assertEquals(100, ((AbsoluteLayout.LayoutParams) field.spinner.getLayoutParams()).x);

		field.setValue("b");
		assertTrue(field.release());
		assertNull(field.spinner);
		// After release, the next createView restores the kept value "b" and its label.
		assertTrue(field.createView(layout, 1, activity, null));
		assertEquals("b", field.getValue());
		assertEquals("Banana", field.getText());
	}

	@Test
	public void loadsAnswersAndTableRowsInEitherOrder()
	{
		field.createView(layout, 0, activity, null);
		field.whereClause = "code <> 'c'";
		assertEquals("", field.loadOptions());
		// The where clause filters out Cherry; loadMode 2 puts the answers first, then the table
		// rows.
		assertArrayEquals(new String [] { "One", "Two", "Apple", "Banana" }, labels());
		assertEquals("pick one", field.adapter.getItem(4));
		assertEquals(5, field.adapter.getCount());

		field.loadMode = 3;
		field.valueColumnName = "";
		field.versionString = "2.4";
		field.whereClause = "Order By name Desc";
		field.orderClause = "";
		assertEquals("", field.loadOptions());
		// loadMode 3 puts the table rows before the answers; with no value column, each table
		// row's value is its label.
		assertArrayEquals(new String [] { "Cherry", "Banana", "Apple", "One", "Two" }, labels());
		assertArrayEquals(new String [] { "Cherry", "Banana", "Apple", "v1", "v2" }, field.values);

		field.loadMode = 0;
		field.sourceMode = 3;
		field.sqlText = "Select name, code From Fruits Where code = 'a'";
		assertEquals("", field.loadOptions());
		// With loadMode 0 and sourceMode 3 only the SQL rows are loaded, and the value comes from
		// the second column.
		assertArrayEquals(new String [] { "a" }, field.values);

		field.sourceMode = 0;
		field.loadMode = 3;
		assertEquals("", field.loadOptions());
		// sourceMode 0 with loadMode 3 loads only the fixed answers.
		assertArrayEquals(new String [] { "v1", "v2" }, field.values);
	}

	@Test
	public void loadErrorsReturnTheirMessageAndLeaveOneEmptyRow()
	{
		field.createView(layout, 0, activity, null);
		field.dataTableName = "Missing";
		assertTrue(field.loadOptions().startsWith("Error filling a combo box!\r\n"));
		assertEquals(0, field.optionCount);
		// After a failed load the adapter still holds one item, the empty string.
		assertEquals("", field.adapter.getItem(0));

		form.projectPrefix = "nowhere.";
		// Each step that fails returns its own message: the answers read under a bad prefix, then
		// the table read once loadMode 0 skips the answers and the schema list is "s1".
		assertTrue(field.loadOptions().startsWith("Error reading possible answers from the Data Base!\r\n"));
		field.loadMode = 0;
		CDadosCarregados.schemaList = "s1";
		assertTrue(field.loadOptions().startsWith("Error reading the tables from the Data Base!\r\n"));
		assertEquals(0, field.optionCount);
	}

	@Test
	public void cachedOptionsComeFromTheFormOnTopOfTheStack()
	{
		SpinnerField cached = new SpinnerField();
		cached.fieldId = 20;
		cached.optionCount = 1;
		cached.labels = new String [] { "Kept" };
		cached.values = new String [] { "k" };
		FormState state = new FormState();
		state.spinnerCount = 1;
		state.spinners = new SpinnerField [] { cached };
		FormManager.formStack.add(state);
		// The failing prefix shows that a cached load reads nothing from the database; the empty
		// error string proves the options came from the stacked field.
		form.projectPrefix = "nowhere.";
		field.cacheEnabled = true;

		field.createView(layout, 0, activity, null);
		assertEquals("", field.loadOptions());
		assertArrayEquals(new String [] { "Kept" }, labels());
		// The values are copied into a new array, not shared with the cached field.
		assertNotSame(cached.values, field.values);
	}

	@Test
	public void valuesSelectionAndVariables()
	{
		field.createView(layout, 0, activity, null);
		field.loadOptions();
		assertEquals("", field.getValue());
		// With nothing selected, currentIndex is -1.
		assertEquals(-1, field.currentIndex());

		field.setValue("a");
		assertEquals("a", field.getValue());
		assertEquals("Apple", field.getText());
		// Index 2, because the answers One and Two hold positions 0 and 1.
		assertEquals(2, field.currentIndex());
		assertEquals("a", CDadosCarregados.projectStringVariables.get("").list[5]);
		assertEquals("a", form.stringVariables.list[6]);

		// selectOption counts from 1, so 1 picks the first answer, v1; 9 is past the end and
		// clears the value.
		field.selectOption(1);
		assertEquals("v1", field.getValue());
		field.setValue("unknown");
		// Unlike ChoiceListField, an unknown value clears the selection.
		assertEquals("", field.getValue());
		assertEquals("", field.getText());
		field.selectOption(9);
		assertEquals("", field.getValue());

		field.valueType = 2;
		assertEquals("0", field.getValue());
		field.loadMode = 0;
		field.sourceMode = 3;
		field.sqlText = "Select name, length(name) From Fruits Order By code";
		field.loadOptions();
		field.selectOption(1);
		// Rows ordered by code start with Apple, so selectOption(1) stores length("Apple") = 5 in
		// the form's number variable 6.
		assertEquals(5.0, form.variables.list[6], 0);
	}

	@Test
	public void userPicksRaiseX6WhenEnabledAndFocusRaisesX2X3()
	{
		View other = new View(activity);
		other.setFocusableInTouchMode(true);
		layout.addView(other);
		field.parseFlags("x6;X2;X3");
		field.createView(layout, 0, activity, null);
		field.loadOptions();
		idle();
		field.setValue("v2");
		idle();
		// Loading the options and setting a value from code log no events.
		assertTrue(form.events.isEmpty());

		// A user pick of position 3 (Banana, after One, Two, Apple) logs X6 for field 20; gaining
		// and losing focus log X2 and X3.
		field.spinner.setSelection(3);
		idle();
		field.spinner.requestFocus();
		other.requestFocus();
		assertEquals(3, form.events.size());
		assertEquals("X6", form.events.get(0).code);
		assertEquals(20, form.events.get(0).fieldId);
		assertEquals("X2", form.events.get(1).code);
		assertEquals("X3", form.events.get(2).code);
		assertEquals("b", CDadosCarregados.projectStringVariables.get("").list[5]);

		field.parseFlags("X2");
		field.spinner.setSelection(2);
		idle();
		// With X6 no longer in the flags, the pick logs nothing but still changes the value.
		assertEquals(3, form.events.size());
		assertEquals("a", field.getValue());
		// Position optionCount is the help item, and selecting it leaves the value empty.
		field.spinner.setSelection(field.optionCount);
		idle();
		assertEquals("", field.getValue());
	}

	@Test
	public void positionAndSizeGoThroughTheCurrentSlot()
	{
		field.createView(layout, 0, activity, null);
		CDadosCarregados.coordinateMode = 2;
		field.setLeftValue(40);
		// On slot 0 the value is stored as given, even in coordinate mode 2.
		assertEquals(40, field.getLeftValue());

		assertSlotOneConverted(field);
		// Writes made on slot 1 leave slot 0's left at 40.
		assertEquals(40, field.slots[0].getLeft());
	}

	int normalArt()
	{
		StateListDrawable states = (StateListDrawable) field.spinner.getBackground();
		// Reflection reaches the nine-patch in the drawable at state index 4 and returns the
		// resource id of its bitmap.
		Object ninePatchState = ReflectionHelpers.getField(states.getStateDrawable(4), "mNinePatchState");
		NinePatch patch = ReflectionHelpers.getField(ninePatchState, "mNinePatch");
		return shadowOf(patch.getBitmap()).getCreatedFromResId();
	}

	@Test
	public void lookStateAndTouch()
	{
		field.createView(layout, 0, activity, null);
		assertEquals(com.milerel.kclientv40.R.drawable.my_btn_dropdown_normal, normalArt());
		CDadosCarregados.flatStyle = true;
		field.setBackgroundColor("255000000");
		field.setBorderStyle(FieldStyle.NONE);
		assertEquals(com.milerel.kclientv40.R.drawable.my_btn_dropdown_flat_normal, normalArt());
		// In flat style the background color is applied as a MULTIPLY filter over the flat
		// artwork, here red from "255000000".
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY), ((NinePatchDrawable) field.spinner.getBackground().getCurrent()).getPaint().getColorFilter());
		assertEquals(5, field.spinner.getPaddingLeft());
		assertEquals(33, field.spinner.getPaddingRight());

		field.setEnabledState(false);
		assertFalse(field.spinner.isEnabled());
		field.setEnabledState(true);
		field.setVisibleState(false);
		assertEquals(View.INVISIBLE, field.spinner.getVisibility());
		field.setVisibleState(true);

		Object popup = ReflectionHelpers.getField(field.spinner, "mPopup");
		// While the form's input is locked, a touch does not open the popup; once it is unlocked,
		// the same touch does.
		form.inputLocked = true;
		field.spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(popup, "isShowing"));
		form.inputLocked = false;
		field.spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(popup, "isShowing"));
	}
}
