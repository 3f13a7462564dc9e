package com.milerel.kclientlibv40;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Text, number, colour, font and thread helpers. Positions are 0-based and every substring
 * helper cuts its range to the text, so it never throws for a range outside it.
 */
public class CUtil
{
	private static int clamp(int position, String text)
	{
		return Math.max(0, Math.min(position, text.length()));
	}

	static String leftSubstring(String text, int count)
	{
		return text.substring(0, clamp(count, text));
	}

	static String rightSubstring(String text, int count)
	{
		return text.substring(text.length() - clamp(count, text));
	}

	static String substringRange(String text, int start, int count)
	{
		int from = clamp(start, text);
		return text.substring(from, from + clamp(count, text.substring(from)));
	}

	static String substringFrom(String text, int start)
	{
		return text.substring(clamp(start, text));
	}

	/**
	 * 0 for text that does not parse as a whole number.
	 */
	static int StringToInt(String text)
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	static String LongToString(long value)
	{
		return Long.toString(value);
	}

	static String exceptionText(Exception e)
	{
		return e.toString();
	}

	static void sleepMillis(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	static int swapBytes16(int value)
	{
		return ((value & 0xFF) << 8) | ((value >> 8) & 0xFF);
	}

	/**
	 * The byte read as unsigned, 0 to 255.
	 */
	static char byteToChar(byte value)
	{
		return (char) (value & 0xFF);
	}

	/**
	 * Removes a key offset per character, as TextFileReader does: each character less the key
	 * character at its position, the key wrapping round, modulo 65536 when unicode is set and 256
	 * otherwise. An empty key leaves the text as it is.
	 */
	static String keyedShiftDecode(String text, String key, boolean unicode)
	{
		if (key.length() == 0)
		{
			return text;
		}

		int modulus = unicode ? 65536 : 256;
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			int value = (text.charAt(i) - key.charAt(i % key.length())) % modulus;
			result.append((char) (value < 0 ? value + modulus : value));
		}
		return result.toString();
	}

	/**
	 * A colour written as 9 decimal digits RRRGGGBBB, each part 0 to 255: "255128000" is orange.
	 */
	static int colorFromRgb9(String text)
	{
		int rgb = StringToInt(text);
		return Color.rgb(rgb / 1000000, rgb / 1000 % 1000, rgb % 1000);
	}

	/**
	 * Font styles 1, 4, 5 and 6 are bold; 3, 4, 6 and 7 are italic.
	 */
	static Typeface createTypeface(String fontName, int fontStyle)
	{
		int style = Typeface.NORMAL;
		if ((fontStyle == 1) || (fontStyle == 4) || (fontStyle == 5) || (fontStyle == 6))
		{
			style |= Typeface.BOLD;
		}
		if ((fontStyle == 3) || (fontStyle == 4) || (fontStyle == 6) || (fontStyle == 7))
		{
			style |= Typeface.ITALIC;
		}
		return Typeface.create(fontName, style);
	}

	/**
	 * Runs action on the handler's thread. With wait set it returns once the action has run, and
	 * runs it at once when called on that thread already; otherwise it only posts it.
	 */
	static void runOnHandler(boolean wait, Handler handler, final UiRunnable action)
	{
		if (!wait)
		{
			handler.post(action);
			return;
		}

		if (Looper.myLooper() == handler.getLooper())
		{
			action.run();
			return;
		}

		final CountDownLatch done = new CountDownLatch(1);
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					action.run();
				}
				finally
				{
					done.countDown();
				}
			}
		});

		try
		{
			done.await();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
