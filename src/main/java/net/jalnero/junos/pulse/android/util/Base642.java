package net.jalnero.junos.pulse.android.util;

import java.io.IOException;

/**
 * Simple Base64 encode/decode routines.
 */
public final class Base642 {

	/**
	 * Decode the integer value of a base64 character back to a 6-bit
	 * unsigned value
	 * @param charToDecode
	 * @throws Exception for a character outside the Base64 alphabet
	 */
	private static byte decodeChar( char charToDecode ) throws Exception {
		// BASE64 has the following mappings
		// 0     .. 25  A..Z
		// 26    ..51   a..z a(26) b(27)
		// 52    .. 61  0..9
		// 62          +
		// 63          /
		// =           padding
		if ( charToDecode >= 'A' && charToDecode <= 'Z' ) {
			// Example: 'C' - 'A' = 2, and 'c' - 'a' + 26 = 28.
			return (byte) (charToDecode - 'A');
		}
		else if ( charToDecode >= 'a' && charToDecode <= 'z' ) {
			return (byte) (charToDecode - 'a' + 26);
		}
		else if ( charToDecode >= '0' && charToDecode <= '9' ) {
			return (byte) (charToDecode - '0' + 52);
		}
		else if ( charToDecode == '+' ) {
			return (byte) 62;
		}
		else if ( charToDecode == '/' ) {
			return (byte) 63;
		}
		else {
			throw new Exception("Invalid Base64 character");
		}
	}

	/**
	 * Calculate the maximum number of decoded bytes for a number of encoded characters
	 * 
	 * @param numEncodedBytes
	 */
	private static int decodedLength(int numEncodedBytes)
	{
		// Rounds up to whole 4-char groups, e.g. 8 chars give (11 / 4) * 3 = 6 bytes. The decoder
		// then subtracts padding.
		return ((numEncodedBytes+3) / 4) * 3;
	}


	/**
	* Take a byte array and Base64 encode it into a String
	*
	* @param bytes
	*/
	public static String encode( byte[] bytes )
	{
		// Pre-allocate the string buffer
		StringBuffer encodedBytes = new StringBuffer(encodedLength(bytes.length));

		// Appending to a StringBuffer never throws IOException, so null is not expected here in
		// practice.
		String value = null;
		try {
			// An empty separator means no line breaks are inserted.
			encodeTo(encodedBytes, bytes, "");
			value = encodedBytes.toString();
		} catch ( IOException ex ) {
			value = null;
		}

		return value;
	}


	private static void encodeTo( Appendable encodedBytes, 
			byte[] bytes, 
			String newLine ) throws IOException
			{
		// Length of the output so far
		int chars_length = 0;

		int inputByteN = 0;
		// Each full 3-byte group becomes 4 chars. For example, bytes 0x4D 0x61 0x6E encode to
		// "TWFu".
		while ( bytes.length-inputByteN >= 3 )
		{
			byte b0 = bytes[inputByteN++];
			byte b1 = bytes[inputByteN++];
			byte b2 = bytes[inputByteN++];

			// Encode 3 bytes into 4 characters
			encodedBytes.append(encodeChar( (b0 & 0xff) >>>2 ));
			// Masking with 0xff stops the sign extension of negative bytes from leaking into the
			// 6-bit index.
			encodedBytes.append(encodeChar( ((b0 & 3) << 4) | ((b1 & 0xff)>>>4) ));
			encodedBytes.append(encodeChar( ((b1 & 0x0f) << 2) | ((b2 & 0xff)>>>6) ));
			encodedBytes.append(encodeChar( ((b2 & 0x3f )) ));

			// We've output 4 Characters, Update the characters written
			chars_length += 4;

			// If we have written the line length, start a new line
			if ( chars_length >= 76 && (bytes.length-inputByteN) > 0)
			{
				encodedBytes.append(newLine);
				chars_length = 0;
			}
		}


		// There still a "few" bytes left over that couldn't be output
		if ( bytes.length-inputByteN == 1 )
		{
			byte b0 = bytes[inputByteN];
			// Encode 1 byte into 2 characters
			encodedBytes.append(encodeChar( (b0 & 0xff) >>>2 ));
			encodedBytes.append(encodeChar( ((b0 & 3) << 4) ));
			encodedBytes.append("==");

		}
		else if ( bytes.length-inputByteN == 2 )
		{
			byte b0 = bytes[inputByteN];
			byte b1 = bytes[inputByteN+1];

			// Encode 2 bytes into 3 characters
			encodedBytes.append(encodeChar( (b0 & 0xff) >>>2 ));
			encodedBytes.append(encodeChar( ((b0 & 3) << 4) | ((b1 & 0xff)>>>4) ));
			encodedBytes.append(encodeChar( ((b1 & 0x0f) << 2) ));
			encodedBytes.append('=');

		}

			}

	/**
	 * Base64 decode a string back to an array of bytes
	 * @param inputString
	 */
	public static byte[] decode( String inputString )
	{
		byte[] decodedBytes = null;
		try
		{
			// Each group of 4 characters from the encoded string represents 3 bytes
			// of the input,  Allow for the possibilty of trailing = characters
			// When dealing with this last chunk if it ends with
			// characters =       -> 2 bytes <- 4 chars 
			// characters ==      -> 1 byte  <- 4 chars

			// First check that the encoding string is a good length
			if ( inputString.length()%4 == 0 )
			{
				// Create a byte array that is large enough to hold the bytes encoded
				// in this string.  Remember to remove any trailing = characters
				// from the last 4 chars
				int nBytes = decodedLength(inputString.length());

				if ( inputString.length() >= 4) {

					// Last Char is =  -> 2 bytes <- 4 chars
					if (inputString.charAt( inputString.length()-1 )  == '=' &&
							nBytes > 0 )
					{
						nBytes--;
					}

					// Second last char is also = -> 1 byte <- 4 chars
					if ( inputString.charAt( inputString.length()-2 ) == '=' &&
							nBytes > 0 )
					{
						nBytes--;
					}
				}

				decodedBytes = new byte[nBytes];

				// Consumes exactly 4 chars per pass; the length check above keeps charAt in range.
				for (int inputN = 0, outputN = 0; inputN != inputString.length(); ) 
				{
					byte su1 = decodeChar(inputString.charAt(inputN++));  
					byte su2 = decodeChar(inputString.charAt(inputN++));  
					char last_8Bits = inputString.charAt(inputN++);

					// '=' in the third slot ends the input after one byte. Any chars after it are
					// ignored.
					if (last_8Bits=='=')
					{
						// The byte shift overflows into higher bits, but the (byte) cast keeps
						// only the low 8.
						decodedBytes[outputN++] = (byte)((su1<<2)|(su2>>>4));
						break;
					}

					byte su3 = decodeChar(last_8Bits);
					last_8Bits = inputString.charAt(inputN++);

					if (last_8Bits=='=')
					{
						decodedBytes[outputN++] = (byte)((su1<<2)|(su2>>>4));
						decodedBytes[outputN++] = (byte)((su2<<4)|(su3>>>2));
						break;
					}

					byte su4 = decodeChar( last_8Bits );
					decodedBytes[outputN++] = (byte)((su1<<2)|(su2>>>4));
					decodedBytes[outputN++] = (byte)((su2<<4)|(su3>>>2));
					decodedBytes[outputN++] = (byte)((su3<<6)|su4);
				}

			}
		}
		catch (Exception e) {
			decodedBytes = null;
		}

		return decodedBytes;

	}


	/**
	 * Determine how much storage is required to encode
	 * numberOfOctets bytes
	 * @param numberOfOctets
	 */
	private static int encodedLength(int numberOfOctets)
	{
		// 4 characters are required for each 3 octets of data
		return ((numberOfOctets + 2) / 3) * 4;
	}

	/**
	 * Base64 encode a string
	 * @param inputString
	 */
	private static String encode(String inputString) {
		// Uses the platform default charset.
		return encode( inputString.getBytes());
	}

	private static char encodeChar( int i )
	{
		// Valid characters are
		// 0   ..25 A..Z
		// 26  ..51 a..z
		// 52  ..61 0..9
		// 62 -> '+'
		// 63 -> '/'
		if (i<0 || i >63) {
			// Out-of-range values become '?' instead of throwing.
			return '?';
		}
		if ( i<26 ) {
			return (char)(i+'A');
		}
		else if ( i < 52 )
		{
			return (char)(i-26+'a');
		}
		else if ( i < 62 ) {

			return (char)(i-52+'0');
		}
		else if ( i==62 ) {
			return '+';
		}
		else return '/';
	}
	
}
