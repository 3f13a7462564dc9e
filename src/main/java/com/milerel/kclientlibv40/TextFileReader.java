package com.milerel.kclientlibv40;

import java.io.EOFException;
import java.io.RandomAccessFile;

/**
 * Buffered character reader. Files with a UTF-16 or UTF-8 BOM are decoded into charBuffer; all
 * others are read as single bytes into byteBuffer. When keyEnabled is set, a key offset is removed
 * from every value.
 */
public class TextFileReader 
{

	int bufferSize;
	char [] charBuffer = null;
	byte [] byteBuffer;
	
	int bufferPos;
	int bufferLen;
	
	Object stream = null;
	boolean opened;
	
	boolean hasBom;
	int mode;	//	1 = UTF-16, 2 = ANSI/raw bytes, 3 = UTF-8
	
	boolean keyEnabled;
	String key;
	int keyPos;
	
	boolean endOfFile = false;
	
	public TextFileReader(int size)
	{
		bufferSize = size;
		byteBuffer = new byte [bufferSize];
		// One spare char: a four-byte UTF-8 sequence completed past the end of a chunk decodes to
		// two chars.
		charBuffer = new char [bufferSize + 1];
		// -1 marks the buffer as never filled, so the first read fills it.
		bufferPos = -1;
		bufferLen = -1;
		opened = false;
		keyEnabled = false;
		key = "";
		keyPos = 0;
		endOfFile = false;
	}

	/**
	 * Detects the encoding: UTF-16 when the first two bytes, read as a char and passed through
	 * swapBytes16, equal 0xFEFF; UTF-8 when the first three bytes are EF BB BF; raw bytes
	 * otherwise. A file shorter than two bytes fails to open.
	 */
	boolean open(String filename)
	{
		if (opened)
		{
			close();
		}
		
		hasBom = false;
		mode = 2;
		endOfFile = false;
		bufferPos = -1;
		bufferLen = -1;
		keyPos = 0;
		
		RandomAccessFile fileStream;
		
		try
		{
			fileStream = new RandomAccessFile(filename, "r");
		}
		catch (Exception e)
		{
			opened = false;
			return false;
		}

		//	Do we have a UTF-16 BOM?
		try
		{
			if(CUtil.swapBytes16(fileStream.readChar()) == 0xFEFF)
			{
				hasBom = true;
				mode = 1;
			}
		}
		catch (Exception e)
		{
			try
			{
				fileStream.close();
			}
			catch (Exception e1)
			{
			}
			opened = false;
			return false;
		}
		
		// Reopening puts the stream back at the start. After a detected BOM the stream is left
		// just past it, so the BOM is never returned as text.
		if (hasBom == false)
		{
			//	Close first stream, reopen to test for UTF-8
			try
			{
				fileStream.close();
			}
			catch (Exception e)
			{
			}
			
			try
			{
				fileStream = new RandomAccessFile(filename, "r");

				byte [] bomBytes = new byte [3];
				if (fileStream.read(bomBytes) == 3)
				{
					// 0xEFBBBF
					if ((bomBytes[0] == -17) && (bomBytes[1] == -69) && (bomBytes[2] == -65))
					{
						hasBom = true;
						
						mode = 3;
					}
				}
				
				//	Close and reopen again if we don't have a UTF-8 BOM
				if (mode != 3)
				{
					try
					{
						fileStream.close();
					}
					catch (Exception e)
					{
					}

					fileStream = new RandomAccessFile(filename, "r");
				}
			}
			catch (Exception e)
			{
				opened = false;
				return false;
			}
		}
		
		stream = fileStream;
		
		opened = true;
		return true;
	}
	
	/**
	 * endOfFile is set once a read reaches the end of the file in UTF-16 or raw mode, so it can be
	 * true while buffered characters remain. A reader that is not open reports false.
	 */
	boolean isEndOfFile()
	{
		if (opened == false)
		{
			return false;
		}
		
		return endOfFile;
	}
	
	/**
	 * Skips BOM detection, so every byte, including any BOM, is read raw.
	 */
	boolean openRaw(String filename)
	{
		if (opened)
		{
			close();
		}
		
		hasBom = false;
		mode = 2;
		endOfFile = false;
		bufferPos = -1;
		bufferLen = -1;
		keyPos = 0;
		
		RandomAccessFile fileStream;
		try
		{
			fileStream = new RandomAccessFile(filename, "r");
		}
		catch (Exception e)
		{
			opened = false;
			return false;
		}

		stream = fileStream;	
		
		opened = true;
		return true;
	}
	
	/**
	 * Appends one character at a time until maxLen characters are read or a read fails; returns
	 * how many were appended.
	 */
	int readString(int maxLen, SqlText r_value)
	{
		CharRef letter = new CharRef((char)0);
		r_value.value = "";
		
		int index = 0;
		while (index < maxLen)
		{
			if (readChar(letter) == false)
			{
				break;
			}
			
			++index;
				
			r_value.value = r_value.value + String.valueOf(letter.value);
		}
		
		return index;
	}
	
	boolean readChar(CharRef r_c)
	{
		if (hasBom)
		{
			return readUnicodeChar(r_c);
		}
		else
		{
			return readAnsiChar(r_c);
		}
	}
	
	boolean readUnicodeChar(CharRef r_c)
	{
    	int result;
    	char source;
    	
    	//	How to exit if we fail to load file
    	if (opened == false)
    	{
    		return false;
    	}

    	// Once a fill has returned nothing, bufferLen stays 0 and every later read fails at once.
    	if (bufferLen == 0)
    	{
    		return false;
    	}
    	
    	//	We'll be returning a source char
    	source = 0;

        //	If bufferPos is -1, then the buffer is uninitialized and we need to fill it now
        if ((bufferPos == -1) || (bufferPos == bufferLen))
        {
            bufferLen = fillBuffer();
            if (bufferLen == 0)
            {
            	return false;
            }

            bufferPos = 0;
        }

        source = charBuffer[bufferPos];

        //	Remove the key offset
        if (keyEnabled)
        {
        	// The current key character is subtracted modulo 65536, e.g. 0x0005 with key char
        	// 0x0010 gives 0xFFF5. The key position advances only while keyEnabled is set and
        	// wraps back to the first key character.
        	result = source - key.charAt(keyPos);
        	if (result < 0)
        	{
        		result += 65536;
        	}
        	
        	source = (char)result;
        	
        	//	Advance to next character in encryption key, reset to beginning if we're at end
            keyPos += 1;
            if (keyPos == key.length())
            {
            	keyPos = 0;
            }
        }

        r_c.value = source;
        bufferPos += 1;
        
        return true;
	}
	
	boolean readAnsiChar(CharRef r_c)
	{
		
		ByteRef b = new ByteRef((byte)0);
		boolean result = readByte(b);
		
		// On a failed read b stays 0, so only the return value tells a failure from a real zero
		// byte.
		r_c.value = CUtil.byteToChar(b.value);
		
		return result;
	}
	
    boolean readByte(ByteRef r_b)
    {
        int result;
        byte source;

    	//	How to exit if we fail to load file
    	if (opened == false)
    	{
    		return false;
    	}

    	if (bufferLen == 0)
    	{
    		return false;
    	}
    	
    	//	We'll be returning a source byte
    	source = 0;

        //	If bufferPos is -1, then the buffer is uninitialized and we need to fill it now
        if ((bufferPos == -1) || (bufferPos == bufferLen))
        {
            bufferLen = fillBuffer();
            if (bufferLen == 0)
            {
            	return false;
            }

            bufferPos = 0;
        }

        source = byteBuffer[bufferPos];

        //	Remove the key offset
        if (keyEnabled)
        {
        	// Same offset removal on bytes, modulo 256, e.g. byte 0x05 with key char 0x10 gives
        	// 0xF5.
        	result = source - key.charAt(keyPos);
        	if (result < 0)
        	{
        		result += 256;
        	}
        	
        	source = (byte)result;
        	
        	//	Advance to next character in encryption key, reset to beginning if we're at end
            keyPos += 1;
            if (keyPos == key.length())
            {
            	keyPos = 0;
            }
        }

        r_b.value = source;
        bufferPos += 1;
        
        return true;
    }
    
    //	Fills the buffer (read the data), returns how many characters actually were read (handling encoding transformations as necessary)
    private int fillBuffer()
    {
        int readCount;

        // UTF-16 units are read one at a time. At end of file, endOfFile is set and the partial
        // count returned. Any other error returns 0, which the readers treat as end of data.
        if (mode == 1)
        {
            //	Unicode handling is simple since it's two bytes per character
        	
        	RandomAccessFile fileStream = (RandomAccessFile) stream;
            for (readCount = 0; readCount < bufferSize; ++readCount)
            {
                try
                {
                	charBuffer[readCount] = (char) CUtil.swapBytes16(fileStream.readChar());
				}
                catch (EOFException e)
                {
                	endOfFile = true;
                	return readCount;
				}
                catch (Exception e)
                {
                	return 0;
				}
            }

            return readCount;
        }
        else if (mode == 3)
        {
        	// Any read or decode failure yields 0, which also ends reading.
        	IntHolder outLen = new IntHolder(0);
        	
        	if (readUtf8Chunk(charBuffer, bufferSize, outLen) == false)
        	{
        		outLen.value = 0;
        	}
        	
            return outLen.value;
        }
        else
        {
            try
            {
            	RandomAccessFile fileStream = (RandomAccessFile) stream;
            	
            	readCount = fileStream.read(byteBuffer, 0, bufferSize);
            	// RandomAccessFile.read returns -1 only at end of file.
            	if (readCount < 0)
            	{
            		endOfFile = true;
            		readCount = 0;
            	}
            	
			}
            catch (Exception e)
            {
            	return 0;
			}
            
            return readCount;
        }
    }
    
    /**
     * Reads up to bufLength bytes and decodes them into r_outputBuffer, extending the read so a
     * multibyte sequence is never split between chunks. A read shorter than bufLength is decoded
     * as the final chunk.
     */
    boolean readUtf8Chunk(char [] r_outputBuffer, int bufLength, IntHolder outLen)
    {
    	if (bufLength <= 0)
    	{
    		outLen.value = 0;
    		return true;
    	}

    	int inPos;
    	int bytesRead;
    	
    	RandomAccessFile fileStream = (RandomAccessFile) stream;
    	
    	// The spare bytes leave room for the at most three bytes that complete a split sequence.
    	byte [] byteChunk = new byte [bufLength + 4];

    	outLen.value = 0;

    	try
    	{
    		bytesRead = fileStream.read(byteChunk, 0, bufLength);
    	}
    	catch (Exception e)
    	{
    		return false;
    	}

    	//	If we got less than the buffer length, then we reached end of file
    	if (bytesRead < bufLength)
    	{
    		//	Any bytes to process?
    		if (bytesRead > 0)
    		{
			    try
			    {
			    	String clrString = new String(byteChunk, 0, bytesRead, "UTF-8");
			    	
			    	if (clrString.length() == 0)
			    	{
			    		return true;
			    	}
			
			    	clrString.getChars(0, clrString.length(), r_outputBuffer, 0);
			    	outLen.value = clrString.length();
				}
			    catch (Exception e)
			    {
			    	return false;
				}	
    		}
    	}
    	else
    	{
	    	inPos = bytesRead;
	    	inPos -= 1;
	
	    	//	If the last byte belongs to a multibyte sequence, read the rest of it so the sequence isn't split
	    	if ( (byteChunk[inPos] & 0x80) != 0)    //	10000000 - 11111111
	    	{
	    		//	Walk back to the lead byte
	    		while ( (inPos > 0) && ((byteChunk[inPos] & 0x40) == 0) )
	    		{
	    			// Continuation bytes (10xxxxxx) have bit 0x40 clear, so this stops at the
	    			// first byte with it set, or at the chunk's first byte.
	    			inPos -= 1;
	    		}
	
	    		int requiredReadCount;
	    		if ( (byteChunk[inPos] & 0x40) == 0)
	    		{
	    			return false;   //	Not a lead byte
	    		}
	    		else if ( (byteChunk[inPos] & 0x20) == 0) 	//	110xxxxx - requires 2 bytes total
	    		{
	                requiredReadCount = 2;
	    		}
	    		else if ( (byteChunk[inPos] & 0x10) == 0) 	//	1110xxxx - requires 3 bytes total
	    		{
	                requiredReadCount = 3;
	    		}
	    		else 	//	11110xxx - requires 4 bytes total
	    		{
	                requiredReadCount = 4;
	    		}
	
	    		// Bytes still missing from the last sequence. For example, with bufLength 8 ending
	    		// in E2 82, the lead byte is at 6 and 3 - (8 - 6) = 1 more byte is read. A
	    		// complete sequence gives 0 and nothing more is read.
	    		requiredReadCount -= (bytesRead - inPos);
	
	            if (requiredReadCount > 0)
	            {
	            	int nextReadCount = 0;
	            	
			    	try
			    	{
			    		nextReadCount = fileStream.read(byteChunk, bytesRead, requiredReadCount);
					}
			    	catch (Exception e)
			    	{
					}
	
			    	// A sequence that cannot be completed fails the whole chunk.
			    	if (nextReadCount < requiredReadCount)
			    	{
			    		return false;
			    	}
			    	else
			    	{
			    		bytesRead += nextReadCount;
			    	}
	            }
	    	}
	
	    	try
	    	{
		    	String clrString = new String(byteChunk, 0, bytesRead, "UTF-8");
		    	
		    	if (clrString.length() == 0)
		    	{
		    		return true;
		    	}
		
		    	clrString.getChars(0, clrString.length(), r_outputBuffer, 0);
		    	outLen.value = clrString.length();
	    	}
		    catch (Exception e)
		    {
		    	return false;
			}	
    	}
    	
        return true;
    }
    
    /**
     * Returns false when nothing is open or close throws; stream is cleared only after a
     * successful close.
     */
    boolean close()
    {
    	if (stream == null)
    	{
    		return false;
    	}
    	
    	if (hasBom)
    	{
	    	try
	    	{
	    		RandomAccessFile fileStream = (RandomAccessFile) stream;
				fileStream.close();
				
				stream = null;
			}
	    	catch (Exception e)
	    	{
				return false;
			}
    	}
    	else
    	{
	    	try
	    	{
	    		RandomAccessFile fileStream = (RandomAccessFile) stream;
				fileStream.close();
				stream = null;
			}
	    	catch (Exception e)
	    	{
				return false;
			}
    	}
    	
    	return true;
    }
}
