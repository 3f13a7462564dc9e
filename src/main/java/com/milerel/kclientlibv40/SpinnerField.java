/*
 * Drives an Android drop-down form field. It keeps parallel arrays of option values and labels,
 * builds or reuses a PaddedSpinner to show the labels, and maps the spinner position back to a
 * value string. loadOptions fills the arrays from fixed rows read through a QueryCursor, from a
 * table or free SQL read through RecordLoader, or from a cached copy in the top FormState, then
 * installs a fresh adapter on the form handler. The spinner position equal to optionCount stands
 * for "no selection", and selectionEmpty and selectedIndex track it. Selection changes from the
 * listeners and from applySelection end in notifyValueChanged, which copies getValue() into the
 * bound variables. release saves the value and drops the view so a later createView can rebuild
 * it.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;

public class SpinnerField extends BaseFormField 
{
	/**
	 * Built from fontName and fontStyle by refreshFont; styleFlags holds the bold and italic bits
	 * derived from the same fontStyle.
	 */
	Typeface fontTypeface;
	int styleFlags;

	/**
	 * Number of filled entries in values and labels, and also the spinner position used for "no
	 * selection". loadOptions resets it to 0 at its start, so setValue finds no match while
	 * options are loading.
	 */
	int optionCount = 0;
	String [] values = null;
	String [] labels = null;

	/**
	 * Values 2 and 3 add fixed rows read from the project table for this form and field. With 2
	 * they come before any table rows, with 3 after them.
	 */
	int loadMode = 0;

	// Info for retreiving "SQL" combo items
	int sourceMode = 0;
	/**
	 * tableOwner and tableName give the connection config for sourceMode 3. sourceMode 2 builds a
	 * select on dataTableName from displayColumnName, an optional valueColumnName, whereClause and
	 * orderClause, and versionString picks the parser call. sourceMode 3 runs sqlText after
	 * parsing it.
	 */
	String tableName = "";
	String tableOwner = "";
	String valueColumnName = "";
	String displayColumnName = "";
	String versionString = "";
	String whereClause = "";
	String orderClause = "";
	String dataTableName = "";
	String sqlText = "";

	/**
	 * selectionEmpty takes precedence over the spinner: while it is true, getValue, getText and
	 * currentIndex report nothing selected, whatever position the spinner shows.
	 */
	boolean selectionEmpty = false;
	int selectedIndex = -1;
	/**
	 * parseFlags clears these three flags and its tokens set them again; they decide whether focus
	 * and change events are raised.
	 */
	boolean focusInEnabled = true;
	boolean focusOutEnabled = true;
	boolean changeEnabled = true;

	/**
	 * Two layout slots are created. Every geometry getter and setter indexes them with
	 * form.slotIndex, so that index must be 0 or 1.
	 */
	public SpinnerField()
	{
		kind = 6;
		flags = 0;

		slots = new ValueSlot[2];
		slots[0] = new ValueSlot();
		slots[1] = new ValueSlot();
		defaultValue = "";
	}
	
	/**
	 * Null until createView and again after release. Most setters test it, so they can run before
	 * the view exists and then only store their value.
	 */
	public PaddedSpinner spinner = null;
	SpinnerArrayAdapter adapter = null;
	StateListDrawable dropdownDrawable = null;
	/**
	 * Records whether dropdownDrawable holds the flat image set, so setBorderStyle rebuilds the
	 * drawable only when the wanted set differs or none exists yet.
	 */
	boolean flatDrawablesLoaded = false;

	/**
	 * Reuses preExistingView when given; otherwise it creates the spinner and adds it to absL at
	 * index. In both cases it reapplies all stored properties and the slot geometry, scaled with 1
	 * for horizontal and 2 for vertical values. The adapter is reattached before setValue so the
	 * stored value can be found and selected. Listeners are set last, and each set call replaces
	 * any earlier listener.
	 */
	@Override
	public boolean createView(AbsoluteLayout absL, int index, Context activity, View preExistingView)
	{
		if (preExistingView == null)
		{
			spinner = new PaddedSpinner(form, activity);
			spinner.setPadding(5, 0, 33, 0);
		}
		else
		{
			spinner = (PaddedSpinner)preExistingView; 
		}
		spinner.setFocusable(true);
		spinner.setFocusableInTouchMode(true);

		setCaption(initialCaption);
		setHelpText(helpText);
		setBackgroundColor(backgroundColorText);
		setTabIndex(tabIndex);
		setEnabledState(enabledState);
		refreshFont();
		setBorderStyle(borderStyle);

		if (adapter != null)
		{
			spinner.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		// value was saved by release, so a rebuilt view shows the same choice.
		setValue(value);

		if (preExistingView == null)
		{
			// setViewId needs spinner, which was assigned above.
			setViewId(index);
			absL.addView(getView(), index, new AbsoluteLayout.LayoutParams(
					form.scaleValue(slots[form.slotIndex].getWidth(), 1),
					form.scaleValue(slots[form.slotIndex].getHeight(), 2),
					form.scaleValue(slots[form.slotIndex].getLeft(), 1),
					form.scaleValue(slots[form.slotIndex].getTop(), 2)));
		}
		else
		{
			// A reused view already has AbsoluteLayout params, so only its position and size are
			// refreshed.
			AbsoluteLayout.LayoutParams L = (AbsoluteLayout.LayoutParams)spinner.getLayoutParams();
			L.x = form.scaleValue(slots[form.slotIndex].getLeft(), 1);
			L.y = form.scaleValue(slots[form.slotIndex].getTop(), 2);
			L.width = form.scaleValue(slots[form.slotIndex].getWidth(), 1);
			L.height = form.scaleValue(slots[form.slotIndex].getHeight(), 2);
			spinner.setLayoutParams(L);
		}
		
		// Returning false leaves the event to the spinner's own handling as well. An exception in
		// the handler is swallowed, so touch processing goes on.
		spinner.setOnTouchListener(
    		new View.OnTouchListener() 
    		{	
    				@Override
    				public boolean onTouch(View v, MotionEvent event) 
    				{
    					try
    					{
			    			// on release open the drop-down ourselves unless the form is locked
    						if (!form.inputLocked)
    						{
    							if (event.getAction() == MotionEvent.ACTION_UP) 
    								spinner.performClick(); 
    						}
    					}
    					catch (Exception e) {}
						return false;
					}
    		} );
		// The focus listener is installed only when at least one focus event is enabled; release
		// repeats this test when removing it.
		if (focusInEnabled || focusOutEnabled) 
		{
			spinner.setOnFocusChangeListener(
				new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						// Each event builds a new FormEventLogger on a fresh Handler. X2 is raised
						// on gaining focus and X3 on losing it, each only if parseFlags enabled
						// it.
						if (hasFocus && focusInEnabled)
							new FormEventLogger(new Handler(), form).raiseEvent(form.formId, fieldId, "X2");

						if (!hasFocus && focusOutEnabled)
							new FormEventLogger(new Handler(), form).raiseEvent(form.formId, fieldId, "X3");
					}
		    	});
		}

		spinner.setOnItemSelectedListener(
			new AdapterView.OnItemSelectedListener() 
			{
			    @Override
			    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
			    {
			    	// Position optionCount is the "no selection" slot that applySelection and
			    	// loadOptions select. It maps to -1 here and clears the selection. A position above
			    	// optionCount matches neither branch and is stored as it is.
			    	if (pos < optionCount)
			    	{
			    		selectionEmpty = false;
			    	}
			    	else if (pos == optionCount)
			    	{
			    		pos = -1;
			    		selectionEmpty = true;
			    	}
			    	// Bound variables are refreshed on every callback, even when the position did
			    	// not change. The change event below fires only when selectedIndex actually
			    	// moves, for example from 2 to -1.
			    	notifyValueChanged(true);
			    	
			    	if (selectedIndex != pos)
			    	{
				    	selectedIndex = pos;

				    	// only raise the change event when it is enabled
				    	if (changeEnabled)
				    	{
				    		new FormEventLogger(new Handler(), form).raiseEvent(form.formId, fieldId, "X6");
				    	}
			    	}
			    }
			    
			    @Override
			    public void onNothingSelected(AdapterView<?> parentView) 
			    {
			    	// Handled like choosing the empty slot: the same variable refresh, and the
			    	// same change event when selectedIndex was not already -1.
			    	selectionEmpty = true;
		    		notifyValueChanged(true);
			    	if (selectedIndex != -1)
			    	{
			    		selectedIndex = -1;
			    		if (changeEnabled) 
			    		{
				    		new FormEventLogger(new Handler(), form).raiseEvent(form.formId, fieldId, "X6");
			    		}	
			    	}
			    }
			}
		);
		
		return true;
	}
	
	@Override
	public void setTabIndex(int i)
	{
		tabIndex = i;
	}
	
	@Override
	public void setCaption(String newVal)
	{
		caption = newVal;
	}
	
	@Override
	public void setHelpText(String newVal)
	{
		// Help text is only stored here. When a view and an adapter exist, the adapter is told its
		// data changed, which rebuilds its rows.
		helpText = newVal;
		if (spinner != null)
		{
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Selects the first option whose value equals newVal, so with duplicate values the earliest
	 * one wins. A null value, an unmatched value or optionCount 0 clears the selection. Example:
	 * with values {"A","B"}, newVal "B" selects position 1.
	 */
	@Override
	public void setValue(String newVal)
	{
		value = newVal;
		for (int i = 0; i < optionCount; i++)
		{
			if (values[i].equals(value))
			{
				applySelection(i);
				return;
			}
		}
		applySelection(-1);
	}

	/**
	 * Runs on form.handler because it touches the spinner. Index -1 selects position optionCount,
	 * the empty slot; any other index selects that position, without animation. The adapter is
	 * refreshed only when the empty state flips, and the bound variables are updated afterwards.
	 */
	private void applySelection(final int index)
	{
		CUtil.runOnHandler(true, form.handler, 
			new UiRunnable() {
				@Override
				public void run() 
				{
					boolean wasEmpty = selectionEmpty;
					selectedIndex = index;
					if (selectedIndex == -1)
					{
						selectionEmpty = true;
						if (spinner != null)
							spinner.setSelection(optionCount, false);
					}
					else
					{
						selectionEmpty = false;
						if (spinner != null)
							spinner.setSelection(selectedIndex, false);
					}
					if (wasEmpty != selectionEmpty && spinner != null)
					{
						if (adapter != null)
							adapter.notifyDataSetChanged();
			    	}
			    	notifyValueChanged(true);
				}
	    	});
	}

	/**
	 * The selected position is read on form.handler into an IntHolder and used right after the
	 * call, so the lookup must have run by the time runOnHandler returns. With nothing selected,
	 * valueType 2 yields "0" and any other type yields "". Example: position 1 with values
	 * {"A","B"} returns "B".
	 */
	@Override
	public String getValue()
	{
		final IntHolder selected = new IntHolder(-1);
		if (!selectionEmpty)
		{
			CUtil.runOnHandler(true, form.handler, 
				new UiRunnable() {
					@Override
					public void run() 
					{
						if (spinner != null)
							selected.value = spinner.getSelectedItemPosition();
					}
				});
		}
		if (selected.value != -1 && !selectionEmpty)
		{
			return optionCount == 0 || values == null ? "" : values[selected.value];
		}
		else
		{
			return valueType == 2 ? "0" : "";
		}
	}
	
	
	@Override
	public int getWidthValue()
	{
		return slots[form.slotIndex].getWidth();
	}


	/**
	 * index is 1-based: 1 selects the first option, optionCount selects the last, and 0 clears the
	 * selection through applySelection(-1). Values below 0 or above optionCount are ignored.
	 */
	public void selectOption(int index)
	{
		if (index > optionCount)
			return;

		if (index < 0)
		return;

		applySelection(index - 1);
	}

	@Override
	public int getLeftValue()
	{
		return slots[form.slotIndex].getLeft();
	}


	/**
	 * Maps fontStyle to bit flags. Styles 1, 4, 5 and 6 add BOLD, and 3, 4, 6 and 7 add ITALIC, so
	 * 4 and 6 give both and 2 gives neither.
	 */
	@Override
	public void refreshFont()
	{ 
		styleFlags = 0;
		if ((fontStyle == 1) || (fontStyle == 4)
				|| (fontStyle == 5) || (fontStyle == 6))
		{
			styleFlags |= Typeface.BOLD;
		}
		if ((fontStyle == 3) || (fontStyle == 4)
				|| (fontStyle == 6) || (fontStyle == 7))
		{
			styleFlags |= Typeface.ITALIC;
		}

		fontTypeface = CUtil.createTypeface(this.fontName, this.fontStyle);		
	}


	/**
	 * Installs an adapter holding a single empty string, so the spinner has something to bind
	 * while options load or after a load fails. Runs on form.handler; without a view, only the
	 * adapter is kept for createView.
	 */
	void loadEmptyAdapter()
	{	
		CUtil.runOnHandler(true, form.handler, 
			new UiRunnable() {
				@Override
				public void run() 
				{
					String [] emptyOptionList = new String[1];
					emptyOptionList[0] = "";
					adapter = new SpinnerArrayAdapter(SpinnerField.this, form, android.R.layout.simple_spinner_item, emptyOptionList);
					adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
					if (spinner != null)
						spinner.setAdapter(adapter);
				}
			});
	}

	/**
	 * Returns -1 when the selection is empty or no view exists; otherwise returns the spinner
	 * position read on form.handler.
	 */
	int currentIndex()
	{
		if (selectionEmpty)
			return -1;
		final IntHolder I = new IntHolder(-1);
		if (spinner != null)
		{
			CUtil.runOnHandler(true, form.handler, 
				new UiRunnable() {
					@Override
					public void run() 
					{
						I.value = spinner.getSelectedItemPosition();
					}
				});
		}
		return I.value;
	}


	/**
	 * Returns "" on success. On failure it returns an error text, after closing the open cursors
	 * and reinstalling the empty adapter. It first installs the empty adapter and sets optionCount
	 * to 0, then tries the cache, and queries only if that fails. The fixed rows and the table
	 * rows are counted before the arrays are sized, so both sources fit into one pair of arrays.
	 */
	String loadOptions()
	{
		loadEmptyAdapter();
		optionCount = 0;

		if (cacheEnabled)
		{
			if (restoreCachedOptions())
				return "";
		}

		// Parser context: a cleared error state, counters, and the project variables loaded for
		// form.projectPrefix.
		TempVars vars = new TempVars();
		vars.errorState = new ErrorState();
		vars.errorState.code = 0;
		vars.errorState.line = 0;
		vars.errorState.message = "";
		vars.errorState.source = "";

		vars.recordCount = new IntHolder(0);
		vars.popup = new IntHolder(0);

		vars.subProjectPrefix = form.projectPrefix;

		VariableList V = new VariableList(null);
		StringVariableList SV = new StringVariableList(null);
		CDadosCarregados.loadProjectVariables(form.projectPrefix, V, SV);
		vars.variaveisProject = V.list;
		vars.variaveisStringProject = SV.list;

		QueryCursor rsPgr = new QueryCursor(CDadosCarregados.metadataConnection);
		RecordLoader dbConn = new RecordLoader();
		SqlExpressionParser parser = new SqlExpressionParser(form);

		int i;
		String SQL = "";
		IntHolder K;
		int count1 = 0;

		// Fixed rows for this form and field, ordered by their third column. loadRows later reads
		// column 1 as the label and column 0 as the value.
		if ((loadMode == 2) || (loadMode == 3))
		{
			SQL = "Select PGRRSP, PGRSCR, PGRPOS From " +
				form.projectPrefix + "MFPGR Where " +
				"PGRIDJ = " + form.formId + " And " +
				"PGRIDC = " + CUtil.LongToString(fieldId) +
				" Order By PGRPOS";

			if (!rsPgr.execute(SQL))
			{
				rsPgr.close();
				loadEmptyAdapter();
				return "Error reading possible answers from the Data Base!\r\n" +
					rsPgr.errorText;
			}

			count1 = rsPgr.recordCount();
		}
		// sourceMode 2 reads a configured table and sourceMode 3 runs sqlText. Each first loads
		// the connection config, and a failure there aborts the load.
		if ((sourceMode == 2) || (sourceMode == 3))
		{
			boolean hasValueColumn;

			if ((sourceMode == 2) ? 
				!dbConn.loadOdbcConfig(form.projectPrefix, "", dataTableName, true) : 
				!dbConn.loadOdbcConfig(tableOwner, tableName, "", true))
			{
				rsPgr.close();
				loadEmptyAdapter();
				return "Error reading the tables from the Data Base!\r\n" +
							dbConn.errorMessage;
			}


			if (sourceMode == 2)
			{
				String SS;
				// With no value column, the display column doubles as the value. Names are wrapped
				// in double quotes when the connection sets autoQuote.
				hasValueColumn = !valueColumnName.equals("");
				if (dbConn.autoQuote)
					if (hasValueColumn)
						SS = "Select " + "\"" + displayColumnName + "\", \"" + valueColumnName + "\"";
					else
						SS = "Select " + "\"" + displayColumnName + "\"";
				else
					if (hasValueColumn)
						SS = "Select " + displayColumnName + ", " +  valueColumnName;
					else
						SS = "Select " + displayColumnName;

				if (dbConn.autoQuote)
					SQL = SS + " From " + dbConn.prefix +
					'"' + dataTableName + '"';
				else
					SQL = SS + " From " + dbConn.prefix + 
					dataTableName;

				// The (nolock) hint follows the table name directly, before any clause.
				if (dbConn.noLock)
					SQL += " (nolock)";

				SqlBuilder B = new SqlBuilder("");

				// version 2.4: the clauses are parsed against the whole statement
				if (versionString.equals("2.4"))
				{
					// parseClause may rewrite B.sql, so SQL is taken back from B only after both
					// clauses are parsed.
					B.sql = SQL;
					SS = parser.parseClause(orderClause, B, dbConn.autoQuote, dbConn.noLock, dbConn.prefix, vars); 
					String WhereS = parser.parseClause(whereClause, B, dbConn.autoQuote, dbConn.noLock, dbConn.prefix, vars);
					SQL = B.sql;

					if (!WhereS.equals(""))
					{
						String M = WhereS.trim();  // trim off leading spaces and CrLfs
						// A where text that starts with ORDER BY or GROUP BY, also with two spaces
						// between the words, is appended as it is instead of after Where. Example:
						// "\r\n order by NAME" trims to "order by NAME" and is appended after a
						// single space.
						if ((0 == CUtil.leftSubstring(M, 8).compareToIgnoreCase("ORDER BY")) ||
							(0 == CUtil.leftSubstring(M, 8).compareToIgnoreCase("GROUP BY")) ||
							(0 == CUtil.leftSubstring(M, 9).compareToIgnoreCase("ORDER  BY")) ||
							(0 == CUtil.leftSubstring(M, 9).compareToIgnoreCase("GROUP  BY")))
							SQL += " " + M;
						else
							SQL += " Where " + M;
					}
					if (!SS.equals(""))
						SQL += " Order By " + SS.trim();
				}
				else
				{
					// Only the where parse receives the builder and the connection settings, so
					// only it can change B.sql; the order clause is parsed on its own.
					if (!whereClause.equals(""))
					{
						B.sql = SQL;
						String T = parser.parse(whereClause, vars,
							1, 1, B, dbConn.autoQuote, dbConn.noLock, dbConn.prefix, null, 0,
							null, 
							0);
						SQL = B.sql;
						if (!T.equals(""))
							SQL = SQL + " Where " + T;
					}
					if (!orderClause.equals(""))
					{                                     
						String T = parser.parse(orderClause, vars,
							1, 1, null, true, false, "",
							null, 0, 
							null, 
							0);
						if (!T.equals(""))
							SQL += " Order By " + T;
					}
				}
			}
			else
			{
				// The whole statement comes from sqlText; its first column is taken as the label
				// and its second as the value.
				SQL = parser.parse(sqlText, vars,
					1, 1, null, true, false, "",
					null, 0, 
					null, 
					0);
				hasValueColumn = true;
			}

			if (!dbConn.executeSql(SQL))
			{
				rsPgr.close();
				dbConn.closeConnections();
				loadEmptyAdapter();
				return "Error filling a combo box!\r\n" +
					dbConn.errorMessage;
			}

			// count1 now holds fixed rows plus table rows. Example: 2 fixed rows and 3 table rows
			// give 5 slots. With loadMode 2 the fixed rows fill slots 0-1 and the table rows 2-4;
			// with loadMode 3 the table rows fill 0-2 and the fixed rows 3-4.
			count1 += dbConn.getRecordCount();

			// With zero rows the arrays keep their previous contents, but optionCount becomes 0
			// and the readers test it before indexing.
			if (count1 > 0)
			{
				values = new String[count1];
				labels = new String[count1];
			}

			K = new IntHolder(0);

			if (loadMode == 2)
			{
				loadRows(rsPgr, K);

				i = K.value;
			}
			else
			{
				i = 0;
			}

			// The loop reads the current row and advances with hasMoreRows until isEmpty reports
			// true.
			dbConn.fetchFirstRow();

			while (!dbConn.isEmpty())
			{
				labels[i] = dbConn.getStringField(0);
				if (hasValueColumn)
					values[i] = dbConn.getStringField(1);
				else
					values[i] = dbConn.getStringField(0);

				i++;

				dbConn.hasMoreRows();
			} 

			if (loadMode == 3)
			{
				K.value = i;
				loadRows(rsPgr, K);
			}
			dbConn.closeConnections();
		}
		else if ((loadMode == 2) || (loadMode == 3))
		{
			if (count1 > 0)
			{
				values = new String[count1];
				labels = new String[count1];
			}
			loadRows(rsPgr, new IntHolder(0));
		}
		optionCount = count1;

		// Only a non-empty result replaces the adapter; with zero options, the empty adapter
		// installed at the start stays. The new adapter starts with no selection, at position
		// optionCount.
		if (optionCount > 0)
		{
			CUtil.runOnHandler(true, form.handler, 
				new UiRunnable() {
					@Override
					public void run() 
					{
						adapter = new SpinnerArrayAdapter(
	    						SpinnerField.this, form, com.milerel.kclientv40.R.layout.spinner_item, labels);
						adapter.setDropDownViewResource(com.milerel.kclientv40.R.layout.spinner_item);
						selectionEmpty = true;
						selectedIndex = -1;
						if (spinner != null) 
						{
							spinner.setAdapter(adapter);
							spinner.setSelection(optionCount, false);
						}
					}
				});
		}
		rsPgr.close();
		return "";
	}


	/**
	 * Looks only at the last FormState on FormManager.formStack. It copies the option arrays of
	 * the first cached spinner with the same fieldId into new arrays, so each field keeps its own
	 * arrays. Returns true on a match, even with zero options, in which case it installs the empty
	 * adapter. Returns false when the stack is null or empty, the top entry is null, or no field
	 * matches.
	 */
	boolean restoreCachedOptions()
	{
		FormState formState;
		int i;
		int idx = -1;
		int j, optCount;
		SpinnerField[] tmpS;

		if (FormManager.formStack == null)
			return false;
		i = FormManager.formStack.size();

		if (i > 0)
		{
			formState = FormManager.formStack.get(i - 1);
			if (formState != null)
			{
				i = formState.spinnerCount;
				tmpS = formState.spinners;
				for (int I = 0; I < i; I++)
				{
					if (tmpS[I].fieldId == this.fieldId)
					{
						optionCount = 0;
						idx = I;
						optCount = tmpS[idx].optionCount;
						values = null;
						labels = null;
						if (optCount > 0)
						{
							values = new String[optCount];
							labels = new String[optCount];
						}
						for (j = 0; j < optCount; j++)
						{
							labels[j] = tmpS[idx].labels[j];
							values[j] = tmpS[idx].values[j];
						}
						optionCount = optCount;
						if (optionCount == 0)
						{
							loadEmptyAdapter();
						}
						else
						{
							CUtil.runOnHandler(true, form.handler, 
								new UiRunnable() {
									@Override
									public void run() 
									{
										adapter = new SpinnerArrayAdapter(
					    						SpinnerField.this, form, com.milerel.kclientv40.R.layout.spinner_item, labels);
										adapter.setDropDownViewResource(com.milerel.kclientv40.R.layout.spinner_item);
										selectionEmpty = true;
										selectedIndex = -1;
										if (spinner != null) 
										{
											spinner.setAdapter(adapter);
											spinner.setSelection(optionCount, false);
										}
									}
								});
														
						}
						return true;
					}	
				}
			}
		}
		return false;
	}


	/**
	 * The flag is stored even without a view, so createView can apply it later; with a view, the
	 * screen is refreshed after the change.
	 */
	@Override
	public void setEnabledState(boolean newVal)
	{
		enabledState = newVal;
		if (spinner != null)
		{
			spinner.setEnabled(newVal);
			enabledState = newVal;
			FormManager.refreshScreen();
		}
	}    
	

	/**
	 * When form.slotIndex is 1 and coordinateMode is 2, the width is converted first. The slot
	 * keeps the unscaled value, and only the layout receives the scaled one.
	 */
	@Override
	public void setWidthValue(int newVal)
	{
		if (form.slotIndex == 1 && CDadosCarregados.coordinateMode == 2)
			newVal = form.convertHorizontal(newVal);

		slots[form.slotIndex].setWidth(newVal);
		if (spinner != null)
		{
			AbsoluteLayout.LayoutParams L = (AbsoluteLayout.LayoutParams)spinner.getLayoutParams();
			L.width = form.scaleValue(newVal, 1);
			spinner.setLayoutParams(L);
		}
	}

	/**
	 * spinner must already be set; the same id is also kept in viewId.
	 */
	public void setViewId(int val)
	{
		viewId = val;
		spinner.setId(viewId);
	}
	
	/**
	 * Rebuilds the layout params from the current slot, which picks up a change of form.slotIndex.
	 */
	@Override
	public void refreshLayout()
	{
		if (spinner != null)
		{
			refreshFont();
			int slotNum = form.slotIndex;
			spinner.setLayoutParams(new AbsoluteLayout.LayoutParams(
				form.scaleValue(slots[slotNum].getWidth(), 1),
				form.scaleValue(slots[slotNum].getHeight(), 2),
				form.scaleValue(slots[slotNum].getLeft(), 1),
				form.scaleValue(slots[slotNum].getTop(), 2)));
		}
	}

	@Override
	public int getHeightValue()
	{
		return slots[form.slotIndex].getHeight();
	}

	@Override
	public void setVisibleState(boolean newVal)
	{
		if (spinner != null)
		{
			// INVISIBLE keeps the field's space in the layout.
			spinner.setVisibility(newVal ? View.VISIBLE : View.INVISIBLE);
			FormManager.refreshScreen();
		}
	}

	void notifyValueChanged(boolean flag)
	{
		// globalVariableIndex must be in 0-999 and is set with no form. formVariableIndex must be in
		// 0-99 and is set on this form. Both receive the current getValue().
		if ((globalVariableIndex >= 0) && (globalVariableIndex < 1000))
			CDadosCarregados.setVariable(null, null, globalVariableIndex, getValue(), 
					true, (valueType != 2), form.projectPrefix);
		if ((formVariableIndex >= 0) && (formVariableIndex < 100))
			CDadosCarregados.setVariable(form, null, formVariableIndex, getValue(), 
					true, (valueType != 2), form.projectPrefix);
	}


	/**
	 * The text is always stored, so createView and setBorderStyle can reapply it. A color is
	 * applied only when StringToInt gives 0 or more, as a MULTIPLY filter over the current
	 * background drawable.
	 */
	@Override
	public void setBackgroundColor(String colorStr)
	{
		backgroundColorText = colorStr;
		if (spinner != null)
		{                                                                                                                                                     
			if (CUtil.StringToInt(colorStr) >= 0)
			{
				if (spinner.getBackground() != null)
					spinner.getBackground().setColorFilter(
							CUtil.colorFromRgb9(colorStr), PorterDuff.Mode.MULTIPLY);
			}
		}
	}
  
	/**
	 * Converted and scaled on the horizontal axis, as in setWidthValue.
	 */
	@Override
	public void setLeftValue(int newVal)
	{  
		if (form.slotIndex == 1 && CDadosCarregados.coordinateMode == 2)
			newVal = form.convertHorizontal(newVal);

		slots[form.slotIndex].setLeft(newVal);
		if (spinner != null)
		{
			AbsoluteLayout.LayoutParams L = (AbsoluteLayout.LayoutParams)spinner.getLayoutParams();
			L.x = form.scaleValue(newVal, 1);
			spinner.setLayoutParams(L);
		}
	}


	@Override
	public int getOptionCount()
	{
		return optionCount;
	}

	@Override
	public View getView()
	{
		return spinner;
	}

	/**
	 * Uses convertVertical and scale axis 2, as setHeightValue does.
	 */
	@Override
	public void setTopValue(int newVal)
	{
		if (form.slotIndex == 1 && CDadosCarregados.coordinateMode == 2)
			newVal = form.convertVertical(newVal);

		slots[form.slotIndex].setTop(newVal);
		if (spinner != null)
		{
			AbsoluteLayout.LayoutParams L = (AbsoluteLayout.LayoutParams)spinner.getLayoutParams();
			L.y = form.scaleValue(newVal, 2);
			spinner.setLayoutParams(L); 
		}
	}

	/**
	 * Also stores the result in caption; without a view, caption is returned unchanged.
	 */
	@Override
	public String getText()
	{
		if (spinner != null)
		{
			int index = currentIndex();
			if (index < 0 || selectionEmpty)
			{
				caption = "";
				return caption;
			}
			else
			{
				caption = (optionCount == 0 || labels == null ? "" : labels[index]);
			}
		}
		return caption;
	}
	
	@Override
	public int getTopValue()
	{
		return slots[form.slotIndex].getTop();
	}

	/**
	 * getValue is stored in value before the view goes, so createView can restore the choice.
	 * Listeners are cleared under the same conditions they were set.
	 */
	@Override
	public boolean release()
	{
		value = getValue();
		if (spinner != null)
		{
	    	spinner.setOnTouchListener(null);
			if (focusInEnabled || focusOutEnabled)
			{
	    		spinner.setOnFocusChangeListener(null);
			}
			spinner.setOnItemSelectedListener(null);
		}

		spinner = null;
		return true;
	}

	/**
	 * All three events are disabled first, so an info string without tokens disables them all.
	 * Tokens split on CDadosCarregados.tokenSeparators are matched without regard to case, and
	 * unknown ones are ignored.
	 */
	@Override
	public void parseFlags(String info)
	{
		DelimitedTokenizer token = new DelimitedTokenizer(info);
		token.setDelimiter(CDadosCarregados.tokenSeparators);
		String catchWord;

		focusInEnabled = false;
		focusOutEnabled = false;
		changeEnabled = false;


		while (token.hasMoreTokens())
		{
			catchWord = token.nextToken();
			if (catchWord.equalsIgnoreCase("X2"))
				focusInEnabled = true;
			else if (catchWord.equalsIgnoreCase("X3"))
				focusOutEnabled = true;
			else if (catchWord.equalsIgnoreCase("X6"))
				changeEnabled = true;
		}
	}
	
	/**
	 * The new style is stored even without a view. The flat image set is used only when the style
	 * is NONE and CDadosCarregados.flatStyle is on. States are added most specific first, because
	 * a StateListDrawable uses the first matching entry, and WILD_CARD catches the rest.
	 */
	@Override
	public void setBorderStyle(FieldStyle newStyle)
	{
		FieldStyle oldStyle = borderStyle;
		borderStyle = newStyle;
		
		if (spinner == null)
			return;

		boolean switchToFlat =
			(borderStyle == FieldStyle.NONE && CDadosCarregados.flatStyle);

		if (switchToFlat && (dropdownDrawable == null || !flatDrawablesLoaded))
		{
			dropdownDrawable = new StateListDrawable();
			Resources R = spinner.getResources();
			NinePatch D;
			Bitmap B;

			B = BitmapFactory.decodeResource(R, com.milerel.kclientv40.R.drawable.my_btn_dropdown_flat_pressed);
			D = new NinePatch(B, B.getNinePatchChunk(), null);
			dropdownDrawable.addState(new int [] { android.R.attr.state_pressed }, new NinePatchDrawable(R, D));

			B = BitmapFactory.decodeResource(R, com.milerel.kclientv40.R.drawable.my_btn_dropdown_flat_selected);
			D = new NinePatch(B, B.getNinePatchChunk(), null);
			dropdownDrawable.addState(new int [] { android.R.attr.state_selected }, new NinePatchDrawable(R, D));

			B = BitmapFactory.decodeResource(R, com.milerel.kclientv40.R.drawable.my_btn_dropdown_flat_disabled_focused);
			D = new NinePatch(B, B.getNinePatchChunk(), null);
			dropdownDrawable.addState(new int [] { android.R.attr.state_focused, -android.R.attr.state_enabled }, new NinePatchDrawable(R, D));

			B = BitmapFactory.decodeResource(R, com.milerel.kclientv40.R.drawable.my_btn_dropdown_flat_disabled);
			D = new NinePatch(B, B.getNinePatchChunk(), null);
			dropdownDrawable.addState(new int [] { -android.R.attr.state_enabled }, new NinePatchDrawable(R, D));
			
			B = BitmapFactory.decodeResource(R, com.milerel.kclientv40.R.drawable.my_btn_dropdown_flat_normal);
			D = new NinePatch(B, B.getNinePatchChunk(), null);
			dropdownDrawable.addState(StateSet.WILD_CARD, new NinePatchDrawable(R, D));
			
			flatDrawablesLoaded = true;
		}
		else if ( !switchToFlat && (dropdownDrawable == null  || flatDrawablesLoaded) )
		{
			dropdownDrawable = new StateListDrawable();
			Resources R = spinner.getResources();
			NinePatch D;
			Bitmap B;
			
			B = BitmapFactory.decodeResource(R, com.milerel.kclientv40.R.drawable.my_btn_dropdown_pressed);
			D = new NinePatch(B, B.getNinePatchChunk(), null);
			dropdownDrawable.addState(new int [] { android.R.attr.state_pressed }, new NinePatchDrawable(R, D));

			B = BitmapFactory.decodeResource(R, com.milerel.kclientv40.R.drawable.my_btn_dropdown_selected);
			D = new NinePatch(B, B.getNinePatchChunk(), null);
			dropdownDrawable.addState(new int [] { android.R.attr.state_selected }, new NinePatchDrawable(R, D));
			
			B = BitmapFactory.decodeResource(R, com.milerel.kclientv40.R.drawable.my_btn_dropdown_disabled_focused);
			D = new NinePatch(B, B.getNinePatchChunk(), null);
			dropdownDrawable.addState(new int [] { android.R.attr.state_focused, -android.R.attr.state_enabled }, new NinePatchDrawable(R, D));
			
			B = BitmapFactory.decodeResource(R, com.milerel.kclientv40.R.drawable.my_btn_dropdown_disabled);
			D = new NinePatch(B, B.getNinePatchChunk(), null);
			dropdownDrawable.addState(new int [] { -android.R.attr.state_enabled }, new NinePatchDrawable(R, D));
			
			B = BitmapFactory.decodeResource(R, com.milerel.kclientv40.R.drawable.my_btn_dropdown_normal);
			D = new NinePatch(B, B.getNinePatchChunk(), null);
			dropdownDrawable.addState(StateSet.WILD_CARD, new NinePatchDrawable(R, D));

			flatDrawablesLoaded = false;
		}

		// The color filter was set on the old drawable, so the background color is applied again
		// on the new one.
		spinner.setBackgroundDrawable(dropdownDrawable);
		setBackgroundColor(backgroundColorText);
	}
	
	/**
	 * Copies rows from rs into labels and values, starting at K.value, with column 1 as the label
	 * and column 0 as the value. It leaves K.value one past the last slot written.
	 */
	void loadRows(QueryCursor rs, IntHolder K)
	{
		rs.first();
		while (!rs.isEof())
		{
			labels[K.value] = rs.getString(1);
			values[K.value] = rs.getString(0);
			K.value++;
			rs.hasMore();
		}
	}


	@Override
	public void setHeightValue(int newVal)
	{
		// Uses convertVertical and scale axis 2; the slot stores the unscaled height.
		if ((form.slotIndex == 1) && 
			(CDadosCarregados.coordinateMode == 2))
			newVal = form.convertVertical(newVal);

		slots[form.slotIndex].setHeight(newVal);
		if (spinner != null)
		{
			AbsoluteLayout.LayoutParams L = (AbsoluteLayout.LayoutParams)spinner.getLayoutParams();
			L.height = form.scaleValue(newVal, 2);
			spinner.setLayoutParams(L);
		}
	}
}
