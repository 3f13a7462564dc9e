package com.milerel.kclientlibv40;

/**
 * Splits remaining at delimiter, which is a space unless set. A token opening with a quote or
 * blockStart is kept together up to its closing mark.
 */
public class DelimitedTokenizer 
{
	String remaining;
	String delimiter;
	boolean atLastToken;
	
	String blockStart;
	String blockEnd;

	public DelimitedTokenizer(String input)
	{
		remaining = input;
		delimiter = " ";
		atLastToken = false;
		
		blockStart = "";
		blockEnd = "";
		setDelimiter(delimiter);
	}
	
	/**
	 * Text that holds no delimiter and is not empty becomes a single last token.
	 */
	void setDelimiter(String value)
	{
		delimiter = value;
		atLastToken = false;

		if ((remaining.indexOf(delimiter, 0) == -1) && (remaining.equals("") == false))
		{
			atLastToken = true;
		}
	}
	
	boolean hasMoreTokens()
	{
		if ( (remaining.indexOf(delimiter, 0) == -1) && (atLastToken == true) )
		{
			return true;
		}
		else if ( (remaining.indexOf(delimiter, 0) != -1) || (atLastToken == true) )
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the text before the next delimiter and drops it, plus one following character, from
	 * remaining. For example, "a,b,c" with "," gives "a" and leaves "b,c". When no delimiter is
	 * left, the whole remainder is the last token.
	 */
	String nextToken()
	{
		String result = "";
		
		if (atLastToken)
		{
			result = remaining;
			atLastToken = false;
			return result;
		}

		String original = remaining;
		int startingLength = original.length();

		int delimPosition = remaining.indexOf(delimiter, 0);
		if (delimPosition == -1)
		{
			result = original;
			atLastToken = true;
			return result;
		}
		else
		{
			result = CUtil.leftSubstring(original, delimPosition);

			int advance = delimPosition + 1;

			remaining = CUtil.rightSubstring(remaining, startingLength - advance);
			if (remaining.indexOf(delimiter, 0) == -1)
			{
				atLastToken = true;
			}
		}

		//	Check for block delimiters. If current block starts with one and doesn't end with one, (but isn't exactly a block marker) then continue adding strings
		String trimmedResult = result.trim();

		// A token that opens with a quote but is not closed, such as "'a" from "'a b' c" with a
		// space delimiter, is joined up to the next lone quote, giving "'a b'".
		if (CUtil.leftSubstring(trimmedResult, 1).equals("'") && (!CUtil.rightSubstring(trimmedResult, 1).equals("'") || (trimmedResult.length() == 1)))
		{
			//	Check for single quotes in the remaining string
			int startPos = 0;

			startPos = remaining.indexOf('\'', startPos);
			while (startPos >= 0)
			{
				//	Is it a single block quote?
				++startPos;
				
				if (!CUtil.substringRange(remaining, startPos, 1).equals("'"))
				{
					//	Yes, so the quoted block ends here; the delimiter after it is dropped and, as
					//	in setDelimiter, the rest is a last token when it holds no delimiter
					result = result + delimiter + CUtil.leftSubstring(remaining, startPos);
					remaining = CUtil.substringFrom(remaining, startPos);
					if (remaining.startsWith(delimiter))
						remaining = CUtil.substringFrom(remaining, 1);
					setDelimiter(delimiter);
					break;
				}

				// No, a doubled quote: the search goes on past its second quote
				startPos = remaining.indexOf('\'', startPos + 1);
			}
		}

		// Also look for custom block markers
		if (!blockStart.equals("") && !blockEnd.equals(""))
		{
			if ((CUtil.leftSubstring(trimmedResult, blockStart.length()).equals(blockStart)) && ((!(CUtil.rightSubstring(trimmedResult, blockEnd.length()).equals(blockEnd))) || trimmedResult.length() == blockStart.length()))
			{
				// Keeps joining tokens, each through a recursive nextToken, until the joined text
				// ends with blockEnd or no token is left.
				while (hasMoreTokens())
				{
					result = result + delimiter + nextToken();
					
					String testResult = result.trim();
					if (CUtil.rightSubstring(testResult, blockEnd.length()).equals(blockEnd))
					{
						break;
					}
				}
			}
		}

		return result;
	}
}
