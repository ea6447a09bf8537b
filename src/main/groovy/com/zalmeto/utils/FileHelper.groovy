/*
 * Reads and writes whole files as text in a named charset, as raw bytes, as a ByteBuffer or as
 * Base64, and checks that files and directories exist. The folder/file overloads build the File
 * from an optional folder, so a null or empty folder name leaves the file name to be resolved on
 * its own. historicalSaveAs writes content to a temporary file in the target folder and renames it
 * into place. If that rename fails, it moves the existing target to the first free numbered name
 * from genHistoricalFilename and retries. Renames and historical saves share one class-wide lock,
 * so they run one at a time.
 */
package com.zalmeto.utils

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.charset.Charset

class FileHelper
{
	// Suffix for the temporary file that historicalSaveAs writes before renaming it into place.
	public static final String C_TMP_FILE_SUFFIX = ".tmp"
	// Bound for the historical index loop in historicalSaveAs; because of the post-increment,
	// indexes 1 through 1025 are tried.
	public static final int    C_MAX_FILE_INDEX  = 1024
	
	// Shared monitor for renameFile and historicalSaveAs; renameFile re-enters it when called from
	// historicalSaveAs, which Java monitors allow.
	private static final Object LOCK = new Object[0]

	// The stream truncates any existing file; closing the writer flushes the encoded characters
	// and closes the underlying stream.
	public static void writeToFile(String folderName, String fileName, String data, String encoding) throws IOException
	{
		Charset charset = Charset.forName(encoding)
		
		File file = folderName ? new File(folderName, fileName) : new File(fileName)
		
		FileOutputStream out    = new FileOutputStream(file)
		
		OutputStreamWriter writer = null
		try
		{
			writer = new OutputStreamWriter(out, charset)
			writer.write(data)
		}
		finally
		{
			writer.close()
		}
	}

	public static void writeToFile(File outputFile, String data, String encoding) throws IOException
	{
		Charset charset = Charset.forName(encoding)
		
		FileOutputStream out    = new FileOutputStream(outputFile)
		
		OutputStreamWriter writer = null
		try
		{
			writer = new OutputStreamWriter(out, charset)
			writer.write(data)
		}
		finally
		{
			writer.close()
		}
	}

	public static void writeToFile(String folderName, String fileName, byte... data) throws IOException
	{
		File file = folderName ? new File(folderName, fileName) : new File(fileName)
		
		FileOutputStream out    = new FileOutputStream(file)
		
		try
		{
			out.write(data)
		}
		finally
		{
			out.close()
		}
	}

	// Unlike the folder variant, this wraps any write failure in a plain Exception naming the
	// absolute path, so the original exception type is lost.
	public static void writeToFile(File outputFile, byte... data) throws IOException
	{
		FileOutputStream out    = new FileOutputStream(outputFile)
		
		try
		{
			out.write(data)
		}
		catch (Exception e)
		{
			throw new Exception("Error while writing file \"${outputFile.absolutePath}\", Error : \"${e.message}\"")
		}
		finally
		{
			out.close()
		}
	}

	// Decodes in 1024-char chunks until read returns -1, so an empty file yields "". Closing the
	// byte stream in finally also releases the reader built on it.
	public static String readFromFile(String folderName, String fileName, String encoding) throws IOException
	{
		Charset charset = Charset.forName(encoding)
		
		File file = folderName ? new File(folderName, fileName) : new File(fileName)
		FileInputStream inStream = new FileInputStream(file)
		
		try
		{
			InputStreamReader reader = new InputStreamReader(inStream, charset)
			
			StringBuilder inputBuilder = new StringBuilder()
			char[] buffer = new char[1024]
			while (true)
			{
				int readCount = reader.read(buffer)
				if (readCount < 0)
				{
					break
				}
				inputBuilder.append(buffer, 0, readCount)
			}
			
			return inputBuilder.toString()
		}
		finally
		{
			inStream.close()
		}
	}

	public static byte[] readFromFile(File file) throws IOException
	{
		FileInputStream inStream = new FileInputStream(file)
		try
		{
			byte[] buffer = new byte[1024]
			int bytesRead
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream()
			// read returns 0 only for a zero-length buffer, so the > 0 test ends the loop at end
			// of file (-1).
			while ((bytesRead = inStream.read(buffer)) > 0)
			{
				baos.write(buffer, 0, bytesRead)
			}
			return baos.toByteArray()
		}
		finally
		{
			inStream.close()
		}
	}

	public static byte[] readFromFile(String folderName, String fileName) throws IOException
	{
		File file = folderName ? new File(folderName, fileName) : new File(fileName)
		 
		return readFromFile(file)
	}

	public static ByteBuffer readFromFileIntoByteBuffer(String folderName, String fileName, ByteOrder endianness = ByteOrder.BIG_ENDIAN)
	{
		ByteBuffer outputBuffer
		File file = folderName ? new File(folderName, fileName) : new File(fileName)
		FileInputStream inputStream = new FileInputStream(file)
		FileChannel inputChannel = inputStream.getChannel()
		
		try
		{
			// Sized to the whole file so a single buffer holds all of its content.
			outputBuffer = ByteBuffer.allocate((int) inputChannel.size())
			// The order affects later multi-byte gets such as getInt, not the read itself.
			outputBuffer.order(endianness)
			inputChannel.read(outputBuffer)
			// flip sets the limit to the bytes read and the position to 0, so callers read the
			// content from the start.
			outputBuffer.flip() 
		}
		finally
		{
			inputChannel.close()
		}
		
		return outputBuffer
	}

	/* base64 methods */
	public static String readFileAsBase64(String filePathName)
	{
		try
		{
			byte[] baContent = readFromFile(new File(filePathName))
			
			// encodeBase64 returns a Writable, which Groovy converts to its String form on
			// assignment.
			String sContent = baContent.encodeBase64()
		
			return sContent
		}
		catch (Exception e)
		{
			// Any failure, including a missing file, is rethrown as a plain Exception naming the
			// path.
			throw new Exception("Unable to read file \"${filePathName}\", Error : \"${e.message}\"")
		}
	}

	
	// Inserts "(index)" before the first dot. For example, ("report.tar.gz", 3) gives
	// "report(3).tar.gz", ("log", 3) gives "log(3)", and (".cfg", 3) gives "(3).cfg" because the
	// range 0..<0 is empty.
	public static String genHistoricalFilename(String filename, int iFileIndex)
	{
		String historicalFilename = ''
		int dotPos = filename.indexOf('.')
		if (-1 == dotPos)
		{
			historicalFilename = "${filename}(${iFileIndex})"
		}
		else
		{
			historicalFilename = "${filename[0..<dotPos]}(${iFileIndex})${filename[dotPos..-1]}"
		}
		return historicalFilename
	}
	
	// renameTo reports most failures by returning false, so both a thrown exception and a false
	// result end in an Exception, as does an existing destination, which renameTo may replace;
	// on success the destination File is returned.
	public static File renameFile(File srcFile, File destFile)
	{
		synchronized(FileHelper.LOCK)
		{
			boolean success = false
			try
			{
				success = !destFile.exists() && srcFile.renameTo(destFile)
			}
			catch (Exception e)
			{
				throw new Exception("Unable to rename file \"${srcFile.absolutePath}\" to \"${destFile.absolutePath}\", Error : \"${e.message}\"")
			}
				
			if (!success)
			{
				throw new Exception("Unable to rename file \"${srcFile.absolutePath}\" to \"${destFile.absolutePath}\"")
			}
				
			return destFile
		}
	}

	public static File historicalSaveAs(byte[] baFileContent, String destFoldername, String destFilename)
	{
		synchronized(FileHelper.LOCK)
		{
			File targetDir = new File(destFoldername)
			// createTempFile uses destFilename as the prefix, which must be at least three
			// characters, and adds a random part plus ".tmp" in the same folder, so the later step
			// is a rename within that folder.
			File tmpFile = File.createTempFile(destFilename, C_TMP_FILE_SUFFIX, targetDir)
			
			try
			{
				writeToFile(tmpFile, baFileContent)
			}
			catch (Exception e)
			{
				throw new Exception("Error while saving file \"${tmpFile.absolutePath}\", Error : \"${e.message}\"")
			}
			
			File targetFile = new File("${destFoldername}/${destFilename}")
				
			File historicalFile
			File historicalFileRenamed
			
			File renamedFile
			try
			{
				 // Any failure of this first rename, not only an existing target, takes the catch
				 // path below.
				 renamedFile = renameFile(tmpFile, targetFile)
			}
			catch (Exception e)
			{
				// The target already exists: move it aside to the first free historical name
				boolean renameCompleted = false
				int iCurrentFileIndex = 0
				// The post-increment means the first name tried uses index 1. After the last try
				// at 1025, the failed check pushes the counter to 1026, which the error message
				// reports.
				while ((iCurrentFileIndex++ <= C_MAX_FILE_INDEX) && !renameCompleted)
				{
					String historicalFilename = genHistoricalFilename(destFilename, iCurrentFileIndex)
						
					historicalFile = new File("${destFoldername}/${historicalFilename}")
						
					historicalFileRenamed = null
					try
					{
						// A failure here, for example because the numbered name is already taken,
						// just moves on to the next index.
						historicalFileRenamed = renameFile(targetFile, historicalFile)
					}
					catch (Exception eh)
					{
						historicalFileRenamed = null
					}
					
					if (historicalFileRenamed != null)
					{
						renameCompleted = true
					}
				}
				
				// The temp file is removed before failing, so no .tmp file is left behind.
				if (!renameCompleted)
				{
					try
					{
						tmpFile.delete()
					}
					catch (Exception ed)
					{
						// deletion failure is ignored
						;
					}

					throw new Exception("Try #${iCurrentFileIndex} count exceeded, failed to rename \"${tmpFile.absolutePath}\" to \"${targetFile.absolutePath}\"")
				}
				
				try
				{
					// Second attempt, now that the old target has been moved aside.
					renamedFile = renameFile(tmpFile, targetFile)
				}
				catch (Exception er)
				{
					try
					{
						tmpFile.delete()
					}
					catch (Exception ed)
					{
						// deletion failure is ignored
						;
					}
					
					throw new Exception ("Failed to rename \"${tmpFile.absolutePath}\" to \"${targetFile.absolutePath}\"")						
				}
			}
			
			return renamedFile
		}
	}
	
	public static void checkDirectory(String directoryName)
	{
		// Null or empty names fail here, outside the try blocks, so this message stays unwrapped.
		if (!directoryName)
		{
			throw new Exception("Directory name is empty")
		}
	
		File dirFile = new File(directoryName)
		// The "doesn't exist" exception is also caught by the catch below, so callers see it
		// nested inside the "Unable to verify existence" message.
		try
		{
			if (!dirFile.exists())
			{
				throw new Exception("Directory \"${directoryName}\" doesn't exist")
			}
		}
		catch (Exception e)
		{
			throw new Exception("Unable to verify existence of directory \"${directoryName}\", Error : \"${e.message}\"")
		}
	
		try
		{
			if (!dirFile.isDirectory())
			{
				throw new Exception("Directory \"${directoryName}\" is not a directory")
			}
		}
		catch (Exception e)
		{
			throw new Exception("Unable to verify directory \"${directoryName}\", Error : \"${e.message}\"")
		}
	}
	
	// Returns nothing; a missing file is reported only through the thrown Exception, whose message
	// wraps the inner "doesn't exists" message.
	public static void fileExists(String fileName)
	{
		try
		{
			File theFile = new File(fileName)
			if (!theFile.exists())
			{
				throw new Exception("The file \"${fileName}\" doesn't exists")
			}
		}
		catch (Exception e)
		{
			throw new Exception("Error while checking existence of file \"${fileName}\", Error : \"${e.message}\"")
		}
	}

	public static void fileExists(String directoryName, String fileName)
	{
		try
		{
			File theFile = new File(directoryName, fileName)
			if (!theFile.exists())
			{
				throw new Exception("The file \"${fileName}\" doesn't exists in folder \"${directoryName}\"")
			}
		}
		catch (Exception e)
		{
			throw new Exception("Error while checking existence of file \"${fileName}\" in folder \"${directoryName}\", Error : \"${e.message}\"")
		}
	}

	// Returns "" when user.dir is unset or empty; canonicalPath resolves "." and ".." and may
	// throw IOException.
	public static String getCanonicalCurrentDir()
	{
		String sUserDir = System.getProperty("user.dir")
		if (!sUserDir)
		{
			return ""
		}
		
		String sUserDirCanonical = new File(sUserDir).canonicalPath
		if (!sUserDirCanonical)
		{
			return ""
		}
		
		return sUserDirCanonical
	}		
}
