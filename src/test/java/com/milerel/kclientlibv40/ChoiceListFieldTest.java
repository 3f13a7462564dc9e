/*
 * Tests ChoiceListField, a list view of options, on ProjectTestBase's form 10, which scales
 * positions by 2 horizontally and 3 vertically. It covers placing and re-creating the view,
 * loading options by loadMode and sourceMode or from the form-stack cache, taps, double taps and
 * long presses with the events they log, and the value, style and layout setters. setUpField
 * points the field at selectorData's fixed answers v1 and v2 and at the Fruits table ordered by
 * name. Tests that read rows call createAndLoad first, because the rows exist only after
 * loadOptions and a looper idle.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChoiceListFieldTest extends ProjectTestBase
{
	ChoiceListField field = new ChoiceListField();

	@Before
	public void setUpField()
	{
		selectorData();
		field.form = form;
		field.fieldId = 20;
		field.width = 100;
		// Slot 0 holds the stored geometry; createView scales it, so left 10 becomes x 20 and top
		// 20 becomes y 60.
		field.slots[0].setLeft(10);
		field.slots[0].setTop(20);
		field.slots[0].setHeight(100);
		// A selection writes its value to index 5 of the "" entry of the project string variables
		// and to index 6 of the form's string variables.
		field.globalVariableIndex = 5;
		field.formVariableIndex = 6;
		field.sourceMode = 2;
		field.dataTableName = "Fruits";
		field.valueColumnName = "code";
		field.displayColumnName = "name";
		field.orderClause = "name";
	}

	void createAndLoad()
	{
		field.createView(layout, 0, activity, null);
		assertEquals("", field.loadOptions());
		// Idling lets the ListView lay out its rows, so row() can read their child views.
		idle();
	}

	void send(int action, long downTime, long time, float y)
	{
		// x 10 is inside the list's left edge; only y chooses the row that is hit.
		field.listView.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, 10, y, 0));
	}

	/** Taps (or with twice set, double taps) at y, or presses it long */
	void gesture(float y, boolean twice, boolean longPress)
	{
		// Waiting one second first keeps a tap right after the previous gesture from being read as
		// the second tap of a double tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long t = SystemClock.uptimeMillis();
		send(MotionEvent.ACTION_DOWN, t, t, y);
		if (longPress)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		send(MotionEvent.ACTION_UP, t, t + 10, y);
		if (twice)
		{
			// The second press comes 100 ms after the first, close enough to count as a double
			// tap.
			send(MotionEvent.ACTION_DOWN, t + 100, t + 100, y);
			send(MotionEvent.ACTION_UP, t + 100, t + 110, y);
		}
		idle();
	}

	float row(int position)
	{
		// Two pixels below the row's top edge, so the touch lands inside that row and not on the
		// line between rows.
		return field.listView.getChildAt(position).getTop() + 2;
	}

	String lastEvent()
	{
		FormEventLogger.Event event = form.events.get(form.events.size() - 1);
		// For example "X6/X1" when the X6 event carries detail X1, or just "X1" when it has no
		// detail.
		return event.code + (event.detail == null ? "" : "/" + event.detail);
	}

	@Test
	public void createViewPlacesTheListAndKeepsItsValueAcrossRelease()
	{
		createAndLoad();
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) field.listView.getLayoutParams();
		assertSame(field.listView, layout.getChildAt(0));
		assertEquals(20, params.x);
		assertEquals(60, params.y);
		// Width 100 × 2 = 200 and height 100 × 3 = 300.
		assertEquals(200, params.width);
		assertEquals(300, params.height);

		field.slots[0].setTop(30);
		// Passing the existing view reuses it: the layout still has one child, and the new top 30
		// moves it to y 30 × 3 = 90.
		field.createView(layout, 0, activity, field.listView);
		assertEquals(1, layout.getChildCount());
		assertEquals(90, ((AbsoluteLayout.LayoutParams) field.listView.getLayoutParams()).y);

		field.setValue("b");
		// release drops the view but keeps the value; the next createView selects "b" again, shows
		// "Banana", and writes "b" to both variables.
		assertTrue(field.release());
		assertNull(field.listView);
		field.createView(layout, 1, activity, null);
		assertEquals("b", field.getValue());
		assertEquals("Banana", field.getText());
		assertEquals("b", CDadosCarregados.projectStringVariables.get("").list[5]);
		assertEquals("b", form.stringVariables.list[6]);
	}

	@Test
	public void loadsAnswersTableRowsAndCachedOptions()
	{
		field.createView(layout, 0, activity, null);
		field.loadMode = 2;
		assertEquals("", field.loadOptions());
		// With loadMode 2 the fixed answers come first, in the order One, Two even though they
		// were inserted in the reverse order, followed by the table rows ordered by name.
		assertArrayEquals(new String [] { "One", "Two", "Apple", "Banana", "Cherry" }, field.labels);
		assertEquals(5, field.listView.getAdapter().getCount());

		field.loadMode = 3;
		field.sourceMode = 3;
		field.sqlText = "Select name, code From Fruits Where code = 'c'";
		assertEquals("", field.loadOptions());
		// With loadMode 3 the SQL rows come before the answers, and the value is taken from the
		// query's second column (code "c").
		assertArrayEquals(new String [] { "c", "v1", "v2" }, field.values);

		field.dataTableName = "Missing";
		field.sourceMode = 2;
		assertTrue(field.loadOptions().startsWith("Error filling a combo box!\r\n"));
		// After a failed load the field holds no options and the list loses its adapter.
		assertEquals(0, field.optionCount);
		assertNull(field.listView.getAdapter());

		ChoiceListField cached = new ChoiceListField();
		cached.fieldId = 20;
		cached.optionCount = 1;
		cached.labels = new String [] { "Kept" };
		cached.values = new String [] { "k" };
		FormState state = new FormState();
		state.listFieldCount = 1;
		state.listFields = new ChoiceListField [] { cached };
		FormManager.formStack.add(state);
		field.cacheEnabled = true;
		// dataTableName is still "Missing", so the empty error string shows the options were
		// copied from the matching field in the FormState on top of the stack without reading the
		// table.
		assertEquals("", field.loadOptions());
		assertArrayEquals(new String [] { "k" }, field.values);
		assertNotSame(cached.values, field.values);
	}

	@Test
	public void tapsDoubleTapsAndLongPressesSelectAndRaiseTheirEvents()
	{
		// With these flags the first tap logs only X1, and later taps log X6 with the gesture's
		// code as detail.
		field.parseFlags("X1;x6");
		createAndLoad();
		assertTrue(form.events.isEmpty());

		// the reload's pending change is not reported as X6
		gesture(row(0), false, false);
		assertEquals("X1", lastEvent());
		gesture(row(1), false, false);
		assertEquals("X6/X1", lastEvent());
		assertEquals("Banana", field.getText());
		assertEquals("b", form.stringVariables.list[6]);

		field.parseFlags("X6;X7;X18");
		// A double tap on the third row selects index 2 and logs X6 with detail X7.
		gesture(row(2), true, false);
		assertEquals("X6/X7", lastEvent());
		assertEquals(2, field.currentIndex());
		// A long press logs X6 with detail X18, selects "a", and records the form as
		// FormManager.longPressForm.
		gesture(row(0), false, true);
		assertEquals("X6/X18", lastEvent());
		assertSame(form, FormManager.longPressForm);
		assertEquals("a", field.getValue());
		int raised = form.events.size();
		// A value set from code raises no event, even after the looper idles.
		field.setValue("c");
		idle();
		assertEquals(raised, form.events.size());

		field.parseFlags("X1");
		gesture(row(1), false, false);
		assertEquals("X1", lastEvent());
		assertEquals("b", field.getValue());
		int count = form.events.size();
		// A tap near the bottom edge of the list still logs exactly one X1 event.
		gesture(field.listView.getHeight() - 2, false, false);
		assertEquals("X1", lastEvent());
		assertEquals(count + 1, form.events.size());

		FormManager.longPressForm = null;
		// With only X1 enabled, a long press still records the form but logs nothing.
		gesture(row(0), false, true);
		assertSame(form, FormManager.longPressForm);
		assertEquals(count + 1, form.events.size());
	}

	@Test
	public void valuesSelectionLookAndLayout()
	{
		createAndLoad();
		assertEquals("", field.getValue());
		// selectOption counts from 1 here: 3 picks Cherry, and 0 clears the text.
		field.selectOption(3);
		assertEquals("c", field.getValue());
		assertEquals("Cherry", field.getText());
		field.setValue("unknown");
		// An unknown value leaves the current selection "c" in place.
		assertEquals("c", field.getValue());
		field.selectOption(0);
		assertEquals("", field.getText());
		field.valueType = 2;
		// With valueType 2 the empty selection reads as "0".
		assertEquals("0", field.getValue());

		field.configureDropdown(true, 10, 1, 2, 3, 4, true);
		field.configureDropdown(false, 50, 1, 2, 3, 4, true);
		// heightValue ends at 30 even though neither call passed that number.
		assertEquals(30, field.heightValue);
		assertEquals(4, field.paddingBottom);
		assertTrue(field.flatStyle);

		field.setBorderStyle(FieldStyle.STANDARD);
		assertTrue(field.listView.standardBorder);
		assertEquals(1, field.listView.getPaddingLeft());
		field.setBorderStyle(FieldStyle.NONE);
		assertFalse(field.listView.standardBorder);
		assertEquals(0, field.listView.getPaddingLeft());

		field.setBackgroundColor("000255000");
		assertEquals(Color.GREEN, ((ColorDrawable) field.listView.getBackground()).getColor());
		field.setBackgroundColor("-1");
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) field.listView.getBackground()).getColor());
		// The cache color hint is 0, so the transparent background stays transparent while the
		// list scrolls.
		assertEquals(0, field.listView.getCacheColorHint());

		assertSlotOneConverted(field);
	}
}
