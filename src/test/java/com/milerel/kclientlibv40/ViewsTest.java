/*
 * Robolectric tests for the library's views and script evaluator on a live Activity. Views are
 * measured, laid out and drawn at 100 by 50 pixels, and the shadow canvas is checked for border
 * rectangles. Touch dispatch is checked against the form's input lock, and the progress dialog's
 * parts are read after show. For the evaluator, a helper thread waits for its page to load and
 * then plays the page's side while evaluate waits on the test thread.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
	Activity activity;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Exact specs fix the size without a parent; the returned shadow's rect history records each
	 * drawRect call made while drawing into the bitmap-backed canvas.
	 */
	static ShadowCanvas drawn(View view)
	{
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 100, 50);
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return shadowOf(canvas);
	}

	@Test
	public void bordersAreDrawnOnlyWhenSet()
	{
		BorderedTextView text = new BorderedTextView(activity);
		text.setText("x");
		// With drawBorder unset, the text view draws no rectangle at all.
		assertEquals(0, drawn(text).getRectPaintHistoryCount());
		text.drawBorder = true;
		ShadowCanvas.RectPaintHistoryEvent border = drawn(text).getDrawnRect(0);
		assertEquals(98, border.right, 0);
		assertEquals(48, border.bottom, 0);

		BorderedTableLayout table = new BorderedTableLayout(new CMyFormDlg(activity, 1), activity);
		table.drawBorder = true;
		// A layout skips onDraw while willNotDraw is set, so clearing it is needed for the border
		// to appear.
		table.setWillNotDraw(false);
		border = drawn(table).getDrawnRect(0);
		assertEquals(1, border.left, 0);
		assertEquals(99, border.right, 0);

		ChoiceListView list = new ChoiceListView(null, activity);
		assertEquals(0, drawn(list).getRectPaintHistoryCount());
		// The list draws nothing until standardBorder is set; its last rect then reaches 49 of the
		// 50-pixel height.
		list.standardBorder = true;
		assertEquals(49, drawn(list).getLastDrawnRect().bottom, 0);
	}

	@Test
	public void lockedTableKeepsTouchesFromItsChildren()
	{
		CMyFormDlg form = new CMyFormDlg(activity, 1);
		BorderedTableLayout table = new BorderedTableLayout(form, activity);
		View child = new View(activity);
		AtomicInteger touches = new AtomicInteger();
		child.setOnTouchListener((v, e) -> touches.incrementAndGet() > 0);
		table.addView(child);
		// Laying the table out gives the child a size, so the down event at (5,5) lands on it.
		drawn(table);

		form.inputLocked = true;
		// While the form's input is locked, the table consumes the event itself and the child's
		// listener never runs.
		assertTrue(table.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
		assertEquals(0, touches.get());
		form.inputLocked = false;
		table.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(1, touches.get());
	}

	@Test
	public void progressDialogShowsItsTitleMessageAndBar()
	{
		ProgressAlertDialog dialog = new ProgressAlertDialog(activity);
		dialog.setTitle("Copying");
		dialog.setMessage("3 of 10");
		dialog.setProgressValue(30);
		dialog.show();

		assertTrue(dialog.titleView.isShown());
		// The title is shown with a CRLF appended.
		assertEquals("Copying\r\n", dialog.titleView.getText().toString());
		assertEquals("3 of 10", dialog.messageView.getText().toString());
		assertEquals(View.VISIBLE, dialog.progressBar.getVisibility());
		assertEquals(30, dialog.progressBar.getProgress());
		// A negative value hides the bar as INVISIBLE, not GONE.
		dialog.setProgressValue(-1);
		assertEquals(View.INVISIBLE, dialog.progressBar.getVisibility());
	}

	/** Plays the page's part once the script is loaded */
	static void page(JsEvaluator evaluator, Consumer<WebView> play)
	{
		new Thread(() -> {
			// The page is loaded inside evaluate, so this thread polls every 10 ms until load data
			// exists before acting.
			while (shadowOf(evaluator.webView).getLastLoadData() == null)
				CUtil.sleepMillis(10);
			play.accept(evaluator.webView);
		}).start();
	}

	boolean evaluate(JsEvaluator evaluator, SqlText result, SqlText message)
	{
		return evaluator.evaluate("return 6 * 7;", new Handler(Looper.getMainLooper()), result, message);
	}

	@Test
	public void scriptResultsErrorsAndEndsWithoutResultComeBack()
	{
		SqlText result = new SqlText("");
		SqlText message = new SqlText("");
		JsEvaluator evaluator = new JsEvaluator(activity);
		// The page answers through the interface the evaluator registers under KJavaCallbackK.
		page(evaluator, view -> ((JSReturn) shadowOf(view).getJavascriptInterface("KJavaCallbackK")).returnResult("42"));
		assertTrue(evaluate(evaluator, result, message));
		assertEquals("42", result.value);
		// The page goes in as base64 data; decoding it shows the script wrapped in a function
		// whose value is passed to returnResult.
		String html = new String(Base64.decode(shadowOf(evaluator.webView).getLastLoadData().data, Base64.DEFAULT));
		assertTrue(html, html.contains("KJavaCallbackK.returnResult((function () {return 6 * 7;})());"));

		evaluator = new JsEvaluator(activity);
		page(evaluator, view -> {
			shadowOf(view).getWebChromeClient().onConsoleMessage(new ConsoleMessage("line 1", "", 1, ConsoleMessage.MessageLevel.LOG));
			shadowOf(view).getWebViewClient().onReceivedError(view, -1, "bad script", "data:");
		});
		assertFalse(evaluate(evaluator, result, message));
		// The error text comes first and the console line after, joined by CRLF, though the
		// console message arrived first.
		assertEquals("bad script\r\nline 1", message.value);

		evaluator = new JsEvaluator(activity);
		page(evaluator, view -> shadowOf(view).getWebViewClient().onPageFinished(view, "data:"));
		assertFalse(evaluate(evaluator, result, message));
		assertEquals("Execution finished without any result!\r\n", message.value);
		// A failed run leaves result unchanged, still 42 from the first case.
		assertEquals("42", result.value);
	}

	@Test
	public void scriptThatNeverAnswersTimesOut()
	{
		SqlText message = new SqlText("");
		// No page thread plays here, so nothing answers and evaluate ends with the timeout
		// message.
		assertFalse(evaluate(new JsEvaluator(activity), new SqlText(""), message));
		assertEquals("Timeout waiting for javascript to execute!", message.value);
	}
}
