/*
 * Converts data between Blob, stream, byte, string, hex, MD5 and Base64 forms through stateless
 * static methods. Several chain together: the Blob overload hands its read loop to
 * toByteArrayImpl, toMD5HexString feeds a digest into toHex, fromByteArray passes a wrapped array
 * to fromByteBuffer, and the one-argument Base64 methods forward to the two-argument ones with
 * UTF-8. Charset names are resolved on every call.
 */
package com.zalmeto.utils

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CharsetEncoder
import java.security.MessageDigest
import java.sql.Blob
import java.sql.SQLException

/**
 * Class holds static functions to perform multiple conversion functions
 */
class ConversionHelper {

    /**
     * Converts a BLOB to byte[]
     *
     * @param fromBlob BLOB variable containing blob object
     * @return byte[] array of the resulting data
     */
    static byte[] toByteArray(Blob fromBlob) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream()

		// SQLException and IOException are both rethrown unchecked, so callers need no checked
		// handling; closing the in-memory stream frees nothing external.
		try {
			return toByteArrayImpl(fromBlob, baos)
		} catch (SQLException e) {
			throw new RuntimeException(e)
		} catch (IOException e) {
			throw new RuntimeException(e)
		} finally {
			if (baos != null) {
				baos.close()
			}
		}
	}

	/**
	 * Reads in 4096-byte chunks until read returns -1, writing only the count actually read so a
	 * short last chunk adds no stale bytes; the Blob stream is closed even when a read fails.
	 */
	protected static byte[] toByteArrayImpl(Blob fromBlob, ByteArrayOutputStream baos) {
		byte[] buf = new byte[4096]
		InputStream is = fromBlob.getBinaryStream()
		try {
			for (;;) {
				int dataSize = is.read(buf)
				if (dataSize == -1) {
					break
				}
				baos.write(buf, 0, dataSize)
			}
		} finally {
			if (is != null) {
				is.close()
			}
		}
		return baos.toByteArray()
	}

    /**
     * Converts an InputStream to a byte[]
     *
     * @param fromInputStream The InputStream object
     * @return byte[] array of resulting data
     */
    static byte[] toByteArray(InputStream fromInputStream)
    {
        // Reads the stream to its end but leaves it open, so the caller must close it.
        ByteArrayOutputStream toBaos = new ByteArrayOutputStream()
        byte[] buffer = new byte[4096]
        int lLength = 0
        while ((lLength = fromInputStream.read(buffer)) >= 0)
            toBaos.write(buffer, 0, lLength)
        toBaos.close()
        byte[] bToByteArray = toBaos.toByteArray()
        return bToByteArray
    }

    /**
     * Converts character set of a string to the desired type
     *
     * @param str String to be converted
     * @param oldCharset Old character set
     * @param newCharset New character set
     * @return String returned string, or null if str is null or empty
     * @throws UnsupportedEncodingException
     */
    static String changeCharset(String str, String oldCharset, String newCharset) throws UnsupportedEncodingException
    {
        // Null and empty input both give null. The text is encoded with oldCharset and those bytes
        // are read as newCharset, which reinterprets the bytes rather than translating characters.
        if (str && str.size())
        {
            byte[] bs = str.getBytes(oldCharset)
            return new String(bs, newCharset)
        }
        return null
    }

    /**
     * Converts byte array to hex
     *
     * @return String
     */
    static String toHex(byte... array) {
        StringBuffer sb = new StringBuffer()
        for (int i = 0; i < array.length; ++i) {
            // Masking with 0xFF maps a signed byte to 0..255, and OR-ing 0x100 forces three hex
            // digits; dropping the first one keeps a leading zero. Byte 0x0A gives "10a", then
            // "10A", then "0A"; byte -1 gives "1FF", then "FF".
            sb.append(Integer.toHexString(array[i] & 0xFF | 0x100).toUpperCase().substring(1, 3))
        }
        return sb.toString()
    }

    /**
     * Converts String to its MD5 Hex equivalent
     *
     * @param message String to hash
     * @param encoding String encoding to use
     * @return String hashed and encoded value
     */
    static String toMD5HexString(String message, String encoding) {
        MessageDigest md = MessageDigest.getInstance("MD5")
        // The text is encoded before hashing, so different encodings can give different digests;
        // the 16-byte digest becomes 32 hex characters.
        return toHex(md.digest(message.getBytes(encoding)))
    }

    /**
     * Converts each char of an inputstring to its Hex representation
     *
     * @param inputString Input string to convert
     * @return String representation in Hex of the string
     */
    static String dumpStringToHex(String inputString)
    {
        String outputString = ""
        Integer counter = 0
        // Null or empty input returns an empty string.
        if (!inputString)
            return outputString
        Integer inputStringSize = inputString.size()
        inputString.each { String it ->
            if (it == 0)
            {
                outputString = outputString + "0x00 : NULL "
            }
            else
            {
                outputString = outputString + (it + " : " + toHex(it.getBytes()) + " ")
            }
            // Comparing the counter with the length puts ", " between entries but not after the
            // last one.
            ++counter
            if (counter < inputStringSize)
                outputString = outputString + ", "
        }
        return outputString
    }

    /**
     * Encodes a string with Base64 and using the charset parameter supplied
     *
     * @param inputString Input string to encode
     * @param encoding Encoding to use
     * @return String encoded string
     */
    static String EncodeBase64(String inputString, String encoding)
    {
        byte[] aobInputString = inputString.getBytes(encoding)
        // Groovy's encodeBase64 returns a Writable, and toString renders it as the Base64 text.
        String base64String = aobInputString.encodeBase64().toString()
        return base64String
    }

    /**
     * Decodes a Base64 encoded string using the charset parameter supplied
     *
     * @param base64String Base64 encoded string
     * @param encoding Encoding to use
     * @return String decoded string
     */
    static String DecodeBase64(String base64String, String encoding)
    {
        byte[] aobDecoded = base64String.decodeBase64()
        // The encoding must match the one used to encode, or the text comes back altered.
        String decodedString = new String(aobDecoded, encoding)
        return decodedString
    }

    /**
     * Converts a string to ByteBuffer using charset supplied for encoding
     *
     * @param srcString source string
     * @param encoding Charset to use
     * @return ByteBuffer encoded string
     */
    static ByteBuffer toByteBuffer(String srcString, String encoding)
    {
        Charset charset = null
        try
        {
            charset = Charset.forName(encoding)
        }
        catch (Exception e)
        {
            // Unknown, illegal or null charset names become a plain Exception; the cause survives
            // only as message text.
            throw new Exception("Unable to instatiante charset corresponding to \"" + encoding + "\", Error : " + e.getMessage())
        }
        CharsetEncoder encoder = charset.newEncoder()
        // A fresh encoder throws CharacterCodingException on unmappable or malformed input instead
        // of substituting characters.
        ByteBuffer bEncBuffer = encoder.encode(CharBuffer.wrap(srcString))

        return bEncBuffer
    }

    /**
     * Converts a ByteBuffer to a readable string using charset supplied
     *
     * @param srcBuffer Buffer to convert
     * @param encoding Charset to use
     * @return String Decoded string
     */
    static String fromByteBuffer(ByteBuffer srcBuffer, String encoding)
    {
        Charset charset = null
        try
        {
            charset = Charset.forName(encoding)
        }
        catch (Exception e)
        {
            throw new Exception("Unable to instatiante charset corresponding to \"" + encoding + "\", Error : " + e.getMessage())
        }
        CharsetDecoder decoder = charset.newDecoder()
        // Decoding consumes the buffer from its position to its limit; invalid byte sequences
        // throw CharacterCodingException.
        CharBuffer bDecBuffer = decoder.decode(srcBuffer)
        String destString = bDecBuffer.toString()
        return destString
    }

    /**
     * Converts a ByteArray to a readable string using charset supplied
     *
     * @param srcBuffer Byte array to convert
     * @param encoding Charset to use
     * @return String Decoded string
     */
    static String fromByteArray(byte[] srcBuffer, String encoding)
    {
        // The buffer is backed by the caller's array, not a copy.
        ByteBuffer bbSrcBuff = ByteBuffer.wrap(srcBuffer)
        return fromByteBuffer(bbSrcBuff, encoding)
    }

    /**
     * Encodes a string with Base64
     *
     * @param inputString Input string to encode
     * @return String encoded string
     */
    static String EncodeBase64(String inputString)
    {
        return EncodeBase64(inputString, "UTF-8")
    }

    /**
     * Decodes a Base64 encoded string
     *
     * @param base64String Base64 encoded string
     * @return String decoded string
     */
    static String DecodeBase64(String base64String)
    {
        return DecodeBase64(base64String, "UTF-8")
    }
}
