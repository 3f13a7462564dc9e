package com.milerel.kclientlibv40;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class TextHelpersTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static List<String> tokens(DelimitedTokenizer tokenizer)
	{
		List<String> tokens = new ArrayList<>();
		while (tokenizer.hasMoreTokens())
			tokens.add(tokenizer.nextToken());
		return tokens;
	}

	static List<String> tokens(String text, String delimiter)
	{
		DelimitedTokenizer tokenizer = new DelimitedTokenizer(text);
		tokenizer.setDelimiter(delimiter);
		return tokens(tokenizer);
	}

	@Test(timeout = 10000)
	public void tokenizerSplitsAtTheDelimiterAndKeepsBlocksTogether()
	{
		assertEquals(List.of("a", "b", "c"), tokens("a,b,c", ","));
		assertEquals(List.of("abc"), tokens("abc", ","));
		assertEquals(List.of("abc"), tokens(new DelimitedTokenizer("abc")));
		assertEquals(List.of(), tokens("", ";"));
		assertEquals(List.of("a", "", "b"), tokens("a;;b", ";"));

		assertEquals(List.of("'a b'", "c"), tokens(new DelimitedTokenizer("'a b' c")));
		assertEquals(List.of("'a b''c d'", "e"), tokens("'a b''c d' e", " "));

		DelimitedTokenizer marked = new DelimitedTokenizer("(a b c) d");
		marked.blockStart = "(";
		marked.blockEnd = ")";
		assertEquals(List.of("(a b c)", "d"), tokens(marked));
		marked = new DelimitedTokenizer("(a b");
		marked.blockStart = "(";
		marked.blockEnd = ")";
		assertEquals(List.of("(a b"), tokens(marked));
	}

	@Test
	public void queuePopsAndPeeksFromTheLastAppended()
	{
		NodeQueue queue = new NodeQueue();
		ItemRef ref = new ItemRef();
		assertTrue(queue.isEmpty());
		assertFalse(queue.peek(ref));
		assertFalse(queue.pop(ref));

		Item a = new Item(), b = new Item(), c = new Item();
		queue.append(a);
		queue.append(b);
		queue.append(c);
		assertTrue(queue.peek(ref));
		assertSame(c, ref.value);
		assertTrue(queue.peekAt(ref, 2));
		assertSame(a, ref.value);
		assertFalse(queue.peekAt(ref, 3));

		assertTrue(queue.pop(ref));
		assertSame(c, ref.value);
		assertTrue(queue.pop(ref));
		assertSame(b, ref.value);
		assertTrue(queue.peekAt(ref, 0));
		assertSame(a, ref.value);
		assertTrue(queue.pop(ref));
		assertTrue(queue.isEmpty());
		assertFalse(queue.pop(ref));
	}

	String file(int... values) throws Exception
	{
		byte [] bytes = new byte [values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = (byte) values[i];
		File file = folder.newFile();
		Files.write(file.toPath(), bytes);
		return file.getPath();
	}

	static String readAll(TextFileReader reader)
	{
		SqlText text = new SqlText("");
		reader.readString(100, text);
		return text.value;
	}

	@Test
	public void readerDecodesEachEncoding() throws Exception
	{
		TextFileReader reader = new TextFileReader(4);
		assertFalse(reader.isEndOfFile());
		assertTrue(reader.open(file(0xFF, 0xFE, 'h', 0, 0xE9, 0)));
		assertEquals("h\u00e9", readAll(reader));
		assertTrue(reader.isEndOfFile());

		// "abc" + euro sign (E2 82 AC) + "def" + U+1F600 (F0 9F 98 80): each sign is split by the
		// 4-byte buffer; the second decodes to two chars. Each file after the first reuses the reader.
		String utf8 = file(0xEF, 0xBB, 0xBF, 'a', 'b', 'c', 0xE2, 0x82, 0xAC, 'd', 'e', 'f', 0xF0, 0x9F, 0x98, 0x80);
		assertTrue(reader.open(utf8));
		assertEquals("abc\u20acdef\ud83d\ude00", readAll(reader));

		assertTrue(reader.open(file('A', 'B', 0xE9)));
		SqlText text = new SqlText("");
		assertEquals(2, reader.readString(2, text));
		assertEquals("AB", text.value);
		assertEquals("\u00e9", readAll(reader));
		assertTrue(reader.isEndOfFile());

		assertTrue(reader.openRaw(utf8));
		assertEquals("\u00ef\u00bb\u00bfabc", readAll(reader).substring(0, 6));
		assertTrue(reader.close());
		assertFalse(reader.close());

		assertFalse(reader.open(new File(folder.getRoot(), "missing").getPath()));
		assertFalse(reader.open(file('x')));
	}

	@Test
	public void readerRemovesTheKeyOffsetWrappingTheKey() throws Exception
	{
		TextFileReader reader = new TextFileReader(8);
		reader.keyEnabled = true;
		reader.key = "\u0001\u0002";
		assertTrue(reader.open(file('B', 'D', 'B', 'D', 0)));
		assertEquals("ABAB\u00ff", readAll(reader));

		reader.key = "\u0010";
		assertTrue(reader.open(file(0xFF, 0xFE, 0x15, 0, 0x05, 0)));
		assertEquals("\u0005\ufff5", readAll(reader));
	}
}
