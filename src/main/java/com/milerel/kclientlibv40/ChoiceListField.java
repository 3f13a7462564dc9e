/*
 * Backs a form's drop-down selector with a single-choice ListView, keeping the options as parallel
 * value and label arrays and the selection as a zero-based index. loadOptions fills the arrays
 * from the field's predefined answers, a table query or parsed SQL text, or copies them from the
 * same field on the previous stacked form, then gives the view an OptionsAdapter on the form's
 * handler. createView builds or reuses the view, sizes it from the slot chosen by form.slotIndex
 * and wires focus and gesture listeners that report events through FormEventLogger. release
 * detaches them and keeps the selected value so a later createView can reselect it. Selection
 * changes are written to the bound global or form variable, and pendingCount keeps selections made
 * by code from being reported as change events.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.ListView;

import java.util.concurrent.atomic.AtomicInteger;

/** A drop-down selector control (combo box) */
public class ChoiceListField extends BaseFormField {

	/**
	 * Typeface.BOLD is set for font styles 1, 4, 5 and 6, Typeface.ITALIC for 3, 4, 6 and 7; style 4
	 * gives both.
	 */
	int styleFlags;

	Typeface fontTypeface;

	/**
	 * Number of valid entries in values and labels; loadEmptyAdapter and loadOptions reset it to 0
	 * before any reload.
	 */
	int optionCount = 0;

	/**
	 * Option values, parallel to labels; both have optionCount entries when optionCount is above
	 * 0.
	 */
	String values[] = null;

	String labels[] = null;

	/**
	 * 2 or 3 reads the field's predefined answers; with sourceMode 2 or 3, 2 puts them before the
	 * query rows and 3 after.
	 */
	int loadMode = 0;

	/**
	 * 2 queries dataTableName by column names, 3 runs parsed sqlText; any other value uses only
	 * the predefined answers.
	 */
	int sourceMode = 0;

	String tableName = "";

	String tableOwner = "";

	String valueColumnName = "";

	String displayColumnName = "";

	// "2.4" selects the V2.4 clause handling
	String versionString = "";

	String whereClause = "";

	String orderClause = "";

	String dataTableName = "";

	String sqlText = "";

	/**
	 * Zero-based index into values and labels; -1 means nothing is selected.
	 */
	int selectedIndex = -1;

	/**
	 * Null until createView runs and again after release, so every view call checks it first.
	 */
	public ChoiceListView listView = null;

	int backgroundColor = Color.TRANSPARENT;

	/**
	 * Counts selections made by code that have not yet reached applyChoice; while positive,
	 * applyChoice consumes one instead of raising the change event.
	 */
	AtomicInteger pendingCount = new AtomicInteger(0);

	boolean heightEnabled = false;

	/** Drop-down padding, left */
	int paddingLeft = 0;

	int paddingTop = 0;

	int paddingRight = 0;

	int paddingBottom = 0;

	/** Configured height */
	int heightValue = 0;

	boolean flatStyle = false;

	boolean singleTapEnabled = true;

	boolean focusInEnabled = true;

	boolean focusOutEnabled = true;

	boolean changeEnabled = true;

	boolean doubleTapEnabled = true;

	boolean longPressEnabled = true;

	OptionsAdapter adapter = null;

	/**
	 * 0 passes both checks and stores -1, which getValue and getText read as no selection; for
	 * example optionCount 3 accepts 0 to 3, and 2 selects index 1.
	 */
	public void selectOption(final int optionIndex1Based) {
		if (optionIndex1Based > optionCount)
			return;
		if (optionIndex1Based < 0)
			return;

		applySelection(optionIndex1Based - 1);
	}

	public ChoiceListField() {
		// The two slots hold geometry sets chosen by form.slotIndex; every getter and setter below
		// reads or writes slots[form.slotIndex].
		kind = 8;
		flags = 0;
		slots = new ValueSlot[2];
		slots[0] = new ValueSlot();
		slots[1] = new ValueSlot();
		defaultValue = "";
	}

	/**
	 * The index is stored at once so getValue reflects it right away, while the view update is
	 * posted to the form's handler.
	 */
	private void applySelection(final int optionIndex0Based) {
		selectedIndex = optionIndex0Based;
		if (listView != null) {
			CUtil.runOnHandler(true, form.handler, new UiRunnable() {
				@Override
				public void run() {
					// setSelection moves the list, which can end in applyChoice; counting the move
					// first makes that call consume the count instead of raising X6.
					if (listView.getSelectedItemPosition() != optionIndex0Based)
						pendingCount.incrementAndGet();
					listView.setSelection(optionIndex0Based);
					if (adapter != null)
						adapter.notifyDataSetChanged();
					// Runs on the handler only when a view exists, so the bound variables are not
					// updated while the field has no view.
					notifyValueChanged(true);
				}
			});
		}
	}

	@Override
	public boolean createView(AbsoluteLayout al, int uniqueId,
			Context formContext, View existingView) {
		// A passed view is reused as is; only a new view gets an id and is added to the layout
		// below.
		if (existingView == null)
			listView = new ChoiceListView(this, formContext);
		else
			listView = (ChoiceListView) existingView;

		listView.setFocusable(true);
		listView.setFocusableInTouchMode(true);

		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		setWidthValue(width);
		setTabIndex(tabIndex);
		setHelpText(helpText);
		setBackgroundColor(backgroundColorText);
		setEnabledState(enabledState);
		refreshFont();
		setBorderStyle(borderStyle);

		// An empty field gets a null adapter so the list shows nothing instead of stale rows.
		if (optionCount == 0) {
			adapter = null;
			listView.setAdapter(adapter);
		} else {
			adapter = new OptionsAdapter(this);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		// Reselects the value cached by release or set earlier, now that the adapter holds the
		// options.
		setValue(value);

		if (existingView == null) {
			setViewId(uniqueId);

			al.addView(
					getView(),
					uniqueId,
					new AbsoluteLayout.LayoutParams(form.scaleValue(
							slots[form.slotIndex].getWidth(), 1), form
							.scaleValue(slots[form.slotIndex].getHeight(), 2),
							form.scaleValue(slots[form.slotIndex].getLeft(), 1),
							form.scaleValue(slots[form.slotIndex].getTop(), 2)));
		} else {
			// A reused view keeps its layout params object, which is updated with the current
			// slot's scaled geometry.
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) listView
					.getLayoutParams();
			lp.x = form.scaleValue(slots[form.slotIndex].getLeft(), 1);
			lp.y = form.scaleValue(slots[form.slotIndex].getTop(), 2);
			lp.width = form.scaleValue(slots[form.slotIndex].getWidth(), 1);
			lp.height = form.scaleValue(slots[form.slotIndex].getHeight(), 2);
			listView.setLayoutParams(lp);
		}

		// The listener is installed only when one of the two events is wanted; release removes it
		// under the same test.
		if (focusInEnabled || focusOutEnabled)
			listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus && focusInEnabled) {
						// X2 - Got Focus
						FormEventLogger logger = new FormEventLogger(
								new Handler(), form);
						logger.raiseEvent(form.formId, fieldId, "X2");
					}
					if (hasFocus == false && focusOutEnabled) {
						// X3 - Lost Focus
						FormEventLogger logger = new FormEventLogger(
								new Handler(), form);
						logger.raiseEvent(form.formId, fieldId, "X3");
					}
				}
			});

		// Enable gesture handling
		if (doubleTapEnabled || singleTapEnabled || longPressEnabled) {
			final GestureDetector gestureDetector = new GestureDetector(
					new GestureDetector.SimpleOnGestureListener() {

						@Override
						public boolean onDown(MotionEvent e) {
							// Returning true here is what lets the detector receive the rest of
							// the gesture, so taps and long presses are recognised.
							return true;
						}

						@Override
						public boolean onDoubleTap(MotionEvent e) {
							if (doubleTapEnabled) {
								int pos = listView.pointToPosition(
										(int) e.getX(), (int) e.getY());
								// A tap on a row selects it and raises the event through
								// applyChoice; a tap outside any row raises the event alone.
								if (pos != ListView.INVALID_POSITION) {
									// X7 - double-tap
									applyChoice(pos, "X7");
								} else {
									FormEventLogger logger = new FormEventLogger(
											new Handler(), form);
									logger.raiseEvent(form.formId, fieldId, "X7");
								}
								return true;
							}
							return false;
						}

						@Override
						public void onLongPress(MotionEvent e) {
							// The form manager is notified of every long press while a form stack
							// exists, even if long press events are disabled.
							if (FormManager.formStack != null) {
								FormManager.notifyLongPress(form, false);
							}
							if (longPressEnabled) {
								int pos = listView.pointToPosition(
										(int) e.getX(), (int) e.getY());
								if (pos != ListView.INVALID_POSITION) {
									// X18 - long press
									applyChoice(pos, "X18");
								} else {
									FormEventLogger logger = new FormEventLogger(
											new Handler(), form);
									logger.raiseEvent(form.formId, fieldId, "X18");
								}
							}
						}

						@Override
						public boolean onSingleTapUp(MotionEvent e) {
							if (singleTapEnabled) {
								int pos = listView.pointToPosition(
										(int) e.getX(), (int) e.getY());
								if (pos != ListView.INVALID_POSITION) {
									// X1 - single tap
									applyChoice(pos, "X1");
								} else {
									FormEventLogger logger = new FormEventLogger(
											new Handler(), form);
									logger.raiseEvent(form.formId, fieldId, "X1");
								}
								return true;
							}
							return false;
						}
					});
			listView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});
		}

		return true;
	}

	@Override
	public View getView() {
		return listView;
	}

	@Override
	public void parseFlags(String flags) {
		// Every event starts disabled, so only tokens present in the string enable one; matching
		// ignores case and unknown tokens are skipped.
		singleTapEnabled = false;
		focusInEnabled = false;
		focusOutEnabled = false;
		changeEnabled = false;
		doubleTapEnabled = false;
		longPressEnabled = false;

		DelimitedTokenizer tok = new DelimitedTokenizer(flags);
		tok.setDelimiter(CDadosCarregados.tokenSeparators);
		while (tok.hasMoreTokens()) {
			String tmp = tok.nextToken();
			if (tmp.equalsIgnoreCase("X1"))
				singleTapEnabled = true;
			else if (tmp.equalsIgnoreCase("X2"))
				focusInEnabled = true;
			else if (tmp.equalsIgnoreCase("X3"))
				focusOutEnabled = true;
			else if (tmp.equalsIgnoreCase("X6"))
				changeEnabled = true;
			else if (tmp.equalsIgnoreCase("X7"))
				doubleTapEnabled = true;
			else if (tmp.equalsIgnoreCase("X18"))
				longPressEnabled = true;
		}
	}

	@Override
	public void refreshFont() {
		styleFlags = 0;
		// Font style 4 sets both bits, 2 sets neither; the typeface itself is built from
		// fontStyle, not from styleFlags.
		if (fontStyle == 1 || fontStyle == 4 || fontStyle == 5 || fontStyle == 6)
			styleFlags |= Typeface.BOLD;
		if (fontStyle == 3 || fontStyle == 4 || fontStyle == 6 || fontStyle == 7)
			styleFlags |= Typeface.ITALIC;

		fontTypeface = CUtil.createTypeface(fontName, fontStyle);

	}

	/**
	 * The value is read before listView is cleared, so createView can restore the selection
	 * through setValue.
	 */
	@Override
	public boolean release() {
		// cache selection
		value = getValue();

		if (listView != null) {
			if (focusInEnabled || focusOutEnabled)
				listView.setOnFocusChangeListener(null);

			if (doubleTapEnabled || singleTapEnabled || longPressEnabled)
				listView.setOnTouchListener(null);
		}
		listView = null;
		return true;
	}

	@Override
	public void setCaption(String text) {
		caption = text;
	}

	/**
	 * Sets the drop-down's height, padding and flat style flag.
	 */
	public void configureDropdown(boolean heightEnabled, int height,
			int paddingLeft, int paddingTop, int paddingRight,
			int paddingBottom, boolean flat) {
		this.heightEnabled = heightEnabled;
		this.paddingLeft = paddingLeft;
		this.paddingTop = paddingTop;
		this.paddingRight = paddingRight;
		this.paddingBottom = paddingBottom;
		// A disabled height or a height of 0 or less leaves the earlier heightValue in place; an
		// accepted height is scaled on the vertical axis.
		if (this.heightEnabled && height > 0)
			this.heightValue = form.scaleValue(height, 2);
		flatStyle = flat;
	}

	public void setViewId(int uniqueId) {
		this.viewId = uniqueId;
		// Requires listView, so it is only called after createView has created it.
		listView.setId(uniqueId);
	}

	/** Returns the zero-based index of the selected item */
	int currentIndex() {
		return selectedIndex;
	}

	/** Sets the zero-based index of the selected item */
	void applyChoice(int index, String eventName) {
		boolean changeRaised = false;
		int prevSelectedIndex = selectedIndex;

		selectedIndex = index;

		if (adapter != null) {
			// Redraws rows so the adapter can show the new selection.
			adapter.notifyDataSetChanged();
		}
		notifyValueChanged(true);

		if (changeEnabled) {
			// For example, a single tap on row 2 while row 0 is selected, with no pending count,
			// raises one X6 carrying "X1" and no separate X1; tapping row 0 again raises only X1.
			if (prevSelectedIndex != index) {
				if (pendingCount.get() > 0)
					pendingCount.decrementAndGet();
				else {
					FormEventLogger logger = new FormEventLogger(new Handler(),
							form);
					if (eventName.equals(""))
						logger.raiseEvent(form.formId, fieldId, "X6");
					else
						logger.raiseEvent(form.formId, fieldId, "X6", null, null, null, eventName);
					changeRaised = true;
				}
			}
		}

		if (!changeRaised && !eventName.equals("")) {
			FormEventLogger logger = new FormEventLogger(new Handler(),
					form);
			logger.raiseEvent(form.formId, fieldId, eventName);
		}
	}

	@Override
	public String getValue() {
		// No selection reads as "0" for valueType 2 and as "" otherwise.
		if (selectedIndex == -1)
			return valueType == 2 ? "0" : "";

		String tmp = "";
		// values[selectedIndex] is read without checking the index against optionCount.
		if (optionCount != 0 && values != null)
			tmp = values[selectedIndex];
		return tmp;
	}

	void loadEmptyAdapter() {
		// an empty list has no options, also when a load fails after counting the answers
		optionCount = 0;
		if (listView != null) {
			CUtil.runOnHandler(true, form.handler, new UiRunnable() {
				@Override
				public void run() {
					adapter = null;
					listView.setAdapter(adapter);
				}
			});
		}
	}

	/**
	 * Returns "" on success or an error message; each failure path closes what is open and leaves
	 * the list empty.
	 */
	String loadOptions() {
		// Raised before the selection is cleared, so the next change reaching applyChoice is
		// consumed instead of reported.
		pendingCount.incrementAndGet();

		loadEmptyAdapter();

		selectedIndex = -1;
		optionCount = 0;

		// A copy from the previous stacked form replaces any database read.
		if (cacheEnabled && restoreCachedOptions())
			return "";

		TempVars vars = new TempVars();
		RecordLoader conn = null;
		SqlExpressionParser parser = null;
		String sql;
		QueryCursor rsPgr;

		vars.errorState = new ErrorState();
		vars.errorState.code = 0;
		vars.errorState.line = 0;
		vars.errorState.message = "";
		vars.errorState.source = "";

		vars.recordCount = new IntHolder(0);

		vars.popup = new IntHolder(0);
		vars.subProjectPrefix = form.projectPrefix;

		VariableList vl = new VariableList(null);
		StringVariableList svl = new StringVariableList(null);
		CDadosCarregados.loadProjectVariables(form.projectPrefix, vl, svl);
		vars.variaveisProject = vl.list;
		vars.variaveisStringProject = svl.list;

		rsPgr = new QueryCursor(CDadosCarregados.metadataConnection);
		conn = new RecordLoader();
		parser = new SqlExpressionParser(form);

		if (loadMode == 2 || loadMode == 3) {
			// predefined answers of this field
			if (!rsPgr.execute(
					"Select PGRRSP, PGRSCR, PGRPOS From " + form.projectPrefix
							+ "MFPGR Where PGRIDJ = " + form.formId
							+ " And PGRIDC = " + CUtil.LongToString(fieldId)
							+ " Order By PGRPOS")) {
				rsPgr.close();
				loadEmptyAdapter();
				return "Error reading possible answers from the Data Base!\r\n"
						+ rsPgr.errorText;
			}
			// Counts the predefined answers first; a query later adds its rows to this count.
			optionCount = rsPgr.recordCount();
		}

		if (sourceMode != 2 && sourceMode != 3) {
			if (loadMode == 2 || loadMode == 3) {
				if (optionCount > 0) {
					values = new String[optionCount];
					labels = new String[optionCount];
				}
				// With no query source the predefined answers fill the arrays from index 0.
				loadRows(rsPgr, new IntHolder(0));
			}
		} else {
			if (sourceMode == 2) {
				if (!conn.loadOdbcConfig(form.projectPrefix, "", dataTableName,
						true)) {
					rsPgr.close();
					loadEmptyAdapter();
					return "Error reading the tables from the Data Base!\r\n"
							+ conn.errorMessage;
				}
			} else if (!conn.loadOdbcConfig(tableOwner, tableName, "", true)) {
				rsPgr.close();
				loadEmptyAdapter();
				return "Error reading the tables from the Data Base!\r\n"
						+ conn.errorMessage;
			}

			boolean hasValueCol = false;
			if (sourceMode == 2) {
				// Without a value column the display column doubles as the value when rows are
				// read.
				hasValueCol = !valueColumnName.equals("");

				// Add the SELECT part of the expression
				if (conn.autoQuote) {
					// With autoQuote and columns NAME and CODE in table T this yields Select
					// "NAME", "CODE" From, then the prefix and "T".
					if (hasValueCol)
						sql = "Select \"" + displayColumnName + "\", \""
								+ valueColumnName + "\"";
					else
						sql = "Select \"" + displayColumnName + "\"";
				} else {
					if (hasValueCol)
						sql = "Select " + displayColumnName + ", "
								+ valueColumnName;
					else
						sql = "Select " + displayColumnName;

				}

				// Add the FROM part of the expression
				if (conn.autoQuote)
					sql += " From " + conn.prefix + "\""
							+ dataTableName + "\"";
				else
					sql += " From " + conn.prefix + dataTableName;
				if (conn.noLock)
					sql += " (nolock)";

				// builder.sql is seeded with the SELECT/FROM text and read back after parsing, so
				// anything the parser adds to it is kept.
				SqlBuilder builder = new SqlBuilder("");
				if (versionString.equals("2.4")) {
					builder.sql = sql;
					// The order clause is parsed before the where clause, both against the same
					// builder.
					String order = parser.parseClause(orderClause, builder,
							conn.autoQuote, conn.noLock, conn.prefix,
							vars);
					String where = parser.parseClause(whereClause, builder,
							conn.autoQuote, conn.noLock, conn.prefix,
							vars);

					sql = builder.sql;
					if (!where.equals("")) {
						// the where expression may already start with
						// ORDER BY or GROUP BY
						String tmpwhere = where.trim();
						// A where expression that already starts with ORDER BY or GROUP BY, with
						// one or two spaces, is appended as is rather than after Where.
						if (CUtil.leftSubstring(tmpwhere, 8)
								.equalsIgnoreCase("ORDER BY")
								|| CUtil.leftSubstring(tmpwhere, 8)
										.equalsIgnoreCase("GROUP BY")
								|| CUtil.leftSubstring(tmpwhere, 9)
										.equalsIgnoreCase("ORDER  BY")
								|| CUtil.leftSubstring(tmpwhere, 9)
										.equalsIgnoreCase("GROUP  BY"))
							sql += " " + tmpwhere;
						else
							sql += " Where " + tmpwhere;
					}

					if (!order.equals(""))
						sql += " Order By " + order.trim();

				} else {
					if (!whereClause.equals("")) {
						builder.sql = sql;
						String where = parser.parse(whereClause,
								vars, 1, 1, builder, conn.autoQuote,
								conn.noLock, conn.prefix, null, 0,
								null, 0);
						sql = builder.sql;
						if (!where.equals(""))
							sql += " Where " + where;
					}

					if (!orderClause.equals("")) {
						// The order clause is parsed with no builder and fixed quoting flags,
						// unlike the where clause.
						String order = parser.parse(orderClause,
								vars, 1, 1, null, true, false, "", null,
								0, null, 0);
						if (!order.equals(""))
							sql += " Order By " + order;
					}

				}

			} else // sourceMode == 3
			{
				sql = parser.parse(sqlText, vars, 1, 1, null, true,
						false, "", null, 0, null, 0);
				// The parsed SQL text is assumed to return a label column followed by a value
				// column.
				hasValueCol = true;
			}

			if (!conn.executeSql(sql)) {
				rsPgr.close();
				conn.closeConnections();
				loadEmptyAdapter();
				return "Error filling a combo box!\r\n"
						+ conn.errorMessage;
			}
			// For example, 3 predefined answers and 4 query rows give optionCount 7; loadMode 2
			// fills indexes 0 to 2 with the answers and 3 to 6 with rows, loadMode 3 fills rows 0
			// to 3 and answers 4 to 6.
			optionCount += conn.getRecordCount();

			if (optionCount > 0) {
				values = new String[optionCount];
				labels = new String[optionCount];
			}

			// i1 is shared by the loops below so each one continues writing where the previous one
			// stopped.
			IntHolder i1 = new IntHolder(0);
			if (loadMode == 2)
				loadRows(rsPgr, i1);

			conn.fetchFirstRow();
			while (!conn.isEmpty()) {
				labels[i1.value] = conn.getStringField(0);
				if (hasValueCol)
					values[i1.value] = conn.getStringField(1);
				else
					values[i1.value] = conn.getStringField(0);
				i1.value++;
				conn.hasMoreRows();
			}

			if (loadMode == 3)
				loadRows(rsPgr, i1);

			conn.closeConnections();
		}

		// With no options the view keeps the null adapter set by loadEmptyAdapter.
		if (listView != null && optionCount > 0) {
			CUtil.runOnHandler(true, form.handler, new UiRunnable() {
				@Override
				public void run() {
					adapter = new OptionsAdapter(ChoiceListField.this);
					listView.setAdapter(adapter);
				}
			});
		}

		rsPgr.close();
		return "";
	}

	/**
	 * Copies the options of the same field from the previous form on the
	 * stack; returns true if that field was found
	 */
	boolean restoreCachedOptions() {
		if (FormManager.formStack != null) {
			int stackCount = FormManager.formStack.size();
			if (stackCount > 0) {
				// Only the last form on the stack is searched, and the first field with the same
				// fieldId wins.
				FormState cachedForm = FormManager.formStack.get(stackCount - 1);
				if (cachedForm != null) {
					int cachedFieldsCount = cachedForm.listFieldCount;
					ChoiceListField cachedFields[] = cachedForm.listFields;
					for (int i = 0; i < cachedFieldsCount; i++)
						if (cachedFields[i].fieldId == fieldId) {
							this.optionCount = cachedFields[i].optionCount;
							values = null;
							labels = null;
							if (optionCount > 0) {
								values = new String[optionCount];
								labels = new String[optionCount];
							}
							// Strings are copied element by element into new arrays, so the two
							// fields never share one array.
							for (int i1 = 0; i1 < optionCount; i1++) {
								labels[i1] = cachedFields[i].labels[i1];
								values[i1] = cachedFields[i].values[i1];
							}

							if (optionCount == 0) {
								loadEmptyAdapter();
							} else if (listView != null) {
								CUtil.runOnHandler(true, form.handler, new UiRunnable() {
									@Override
									public void run() {
										adapter = new OptionsAdapter(
												ChoiceListField.this);
										listView.setAdapter(adapter);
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

	@Override
	public void setBorderStyle(FieldStyle fs) {
		borderStyle = fs;

		if (listView == null)
			return;

		// The standard style gets a one-pixel padding on every side and the flag on the view;
		// every other style gets none.
		listView.standardBorder = (borderStyle == FieldStyle.STANDARD);

		if (borderStyle == FieldStyle.STANDARD)
			listView.setPadding(1, 1, 1, 1);
		else
			listView.setPadding(0, 0, 0, 0);

		listView.invalidate();
	}

	@Override
	public void setHelpText(String text) {
		helpText = text;
		if (listView != null && adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void setBackgroundColor(String colorValue) {
		backgroundColorText = colorValue;

		// A negative color text means transparent; the scrolling cache is then disabled so the
		// list keeps showing what lies behind it.
		if (CUtil.StringToInt(colorValue) < 0)
			backgroundColor = Color.TRANSPARENT;
		else
			backgroundColor = CUtil.colorFromRgb9(colorValue);

		if (listView != null) {
			// Any exception from these view calls is swallowed, after the field has already stored
			// the color.
			try {
				listView.setBackgroundColor(backgroundColor);
				if (CUtil.StringToInt(colorValue) < 0) {
					listView.setCacheColorHint(Color.TRANSPARENT);
					listView.setScrollingCacheEnabled(false);
				}
			} catch (Exception e) {
			}

			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads the whole cursor from its first row, taking the value from column 0 and the label from
	 * column 1, and leaves ih at the next free index.
	 */
	void loadRows(QueryCursor rs, IntHolder ih) {
		rs.first();
		while (!rs.isEof()) {
			labels[ih.value] = rs.getString(1);
			values[ih.value] = rs.getString(0);
			ih.value++;
			rs.hasMore();
		}
	}

	@Override
	public void setLeftValue(int leftValue) {
		// In slot 1 with coordinateMode 2, the value is converted before it is stored. The slot keeps
		// the unscaled value, and scaling uses axis 1 for horizontal and 2 for vertical values.
		if (form.slotIndex == 1 && CDadosCarregados.coordinateMode == 2)
			leftValue = form.convertHorizontal(leftValue);

		slots[form.slotIndex].setLeft(leftValue);

		if (listView != null) {
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) listView
					.getLayoutParams();
			lp.x = form.scaleValue(leftValue, 1);
			listView.setLayoutParams(lp);
		}
	}

	@Override
	public void setTopValue(int topValue) {
		if (form.slotIndex == 1 && CDadosCarregados.coordinateMode == 2)
			topValue = form.convertVertical(topValue);

		slots[form.slotIndex].setTop(topValue);

		if (listView != null) {
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) listView
					.getLayoutParams();
			lp.y = form.scaleValue(topValue, 2);
			listView.setLayoutParams(lp);
		}
	}

	@Override
	public void setVisibleState(boolean visible) {
		// Visibility is not stored, so it has to be reapplied after a new view is created.
		if (listView != null) {
			listView.setVisibility(visible ? ListView.VISIBLE
					: ListView.INVISIBLE);
			FormManager.refreshScreen();
		}
	}

	@Override
	public void setEnabledState(boolean enabled) {
		this.enabledState = enabled;
		if (listView != null) {
			listView.setEnabled(enabled);
			FormManager.refreshScreen();
		}
	}

	@Override
	public int getTopValue() {
		return slots[form.slotIndex].getTop();
	}

	@Override
	public int getLeftValue() {
		return slots[form.slotIndex].getLeft();
	}

	@Override
	public int getWidthValue() {
		return slots[form.slotIndex].getWidth();
	}

	@Override
	public int getHeightValue() {
		return slots[form.slotIndex].getHeight();
	}

	@Override
	public void setWidthValue(int widthValue) {
		if (form.slotIndex == 1 && CDadosCarregados.coordinateMode == 2)
			widthValue = form.convertHorizontal(widthValue);

		slots[form.slotIndex].setWidth(widthValue);

		if (listView != null) {
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) listView
					.getLayoutParams();
			lp.width = form.scaleValue(widthValue, 1);
			listView.setLayoutParams(lp);
		}
	}

	@Override
	public void setHeightValue(int heightValue) {
		if (form.slotIndex == 1 && CDadosCarregados.coordinateMode == 2)
			heightValue = form.convertVertical(heightValue);

		slots[form.slotIndex].setHeight(heightValue);

		if (listView != null) {
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) listView
					.getLayoutParams();
			lp.height = form.scaleValue(heightValue, 2);
			listView.setLayoutParams(lp);
		}
	}

	@Override
	public void setTabIndex(int index) {
		tabIndex = index;
	}

	@Override
	public void setValue(String value) {
		this.value = value;

		// The first option whose value equals the text is selected; with no match the selection
		// stays as it was, but the text is kept for a later createView.
		for (int i = 0; i < optionCount; i++)
			if (values[i].equals(value)) {
				applySelection(i);
				break;
			}
	}

	@Override
	public void refreshLayout() {
		if (listView != null) {
			refreshFont();

			int s = form.slotIndex;
			// Rebuilds the params from the current slot, so switching form.slotIndex takes effect
			// on the next call.
			AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
					form.scaleValue(slots[s].getWidth(), 1), form.scaleValue(
							slots[s].getHeight(), 2), form.scaleValue(slots[s]
							.getLeft(), 1), form.scaleValue(
							slots[s].getTop(), 2));
			listView.setLayoutParams(lp);
		}
	}

	@Override
	public String getText() {
		int i = currentIndex();

		// getText also stores its result in caption, so a cleared selection clears the caption.
		if (i < 0) {
			caption = "";
			return caption;
		}

		if (optionCount == 0 || values == null)
			caption = "";
		else
			caption = labels[i];

		return caption;
	}

	@Override
	public int getOptionCount() {
		return optionCount;
	}

	void notifyValueChanged(boolean userChanged) {
		// Global variable indexes 0 to 999 and form variable indexes 0 to 99 are written; any
		// other index leaves that variable untouched.
		if (globalVariableIndex >= 0 && globalVariableIndex < 1000)
			CDadosCarregados.setVariable(null, null, globalVariableIndex, getValue(), true,
					(valueType != 2), form.projectPrefix);
		if (formVariableIndex >= 0 && formVariableIndex < 100)
			CDadosCarregados.setVariable(form, null, formVariableIndex, getValue(), true,
					(valueType != 2), form.projectPrefix);
	}
}
