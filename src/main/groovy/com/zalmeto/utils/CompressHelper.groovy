/*
 * Compresses and decompresses data in memory with gzip, and packs files on disk into a zip
 * archive. The string methods convert through the named charset and hand off to the byte-array
 * methods, so a string must be unzipped with the same encoding it was zipped with. Null or empty
 * byte arrays return an empty array in both directions, while a null string is rejected. Failures
 * are rethrown as plain Exceptions carrying the original message, and the zip methods write one
 * entry per file through one shared ZipOutputStream.
 */
package com.zalmeto.utils

import groovy.transform.CompileStatic
import org.apache.commons.io.IOUtils

import java.util.zip.DataFormatException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@CompileStatic
class CompressHelper {
    /**
     * Compress a string
     * @param sBuffer string to compress
     * @param sourceEncoding
     * @return compressed string as byte array
     */
    static byte[] gzipString(String sBuffer, String sourceEncoding) {
        if (sBuffer == null) {
            throw new Exception("String to compress is null")
        }
        // An unknown charset name throws UnsupportedEncodingException from here, outside
        // gzipByteArray's handling.
        byte[] abBuffer = sBuffer.getBytes(sourceEncoding)
        return gzipByteArray(abBuffer)
    }

    /**
     * De-compress a string
     * @param gzippedBuffer compressed byte array to uncompress
     * @param originalEncoding
     * @return de-compressed string
     */
    static String gunzipString(byte[] gzippedBuffer, String originalEncoding) {
        byte[] baUncompressed = gunzipByteArray(gzippedBuffer)
        return new String(baUncompressed, originalEncoding)
    }

    /**
     * Compress a byte array
     * @param abBuffer byte array to compress
     * @return compressed byte array
     */
    static byte[] gzipByteArray(byte... abBuffer) {
        byte[] outputBuffer = []
        ByteArrayOutputStream baos
        OutputStream output = null
        // No gzip header is written for empty input, so gzipping an empty array gives an empty
        // array and gunzipByteArray turns that back into an empty array.
        if (abBuffer == null || abBuffer.size() == 0) {
            return outputBuffer
        }
        try {
            baos = new ByteArrayOutputStream()
            output = new GZIPOutputStream(baos, 8 * 1024)
            output.write(abBuffer)
            // Closing the gzip stream flushes the remaining deflated data and the trailer into
            // baos; reading baos before this would give a truncated stream.
            output.close()
            outputBuffer = baos.toByteArray()
        } catch (IOException e) {
            throw new Exception("IO error during gzip compression, Error = " + e.getMessage())
        } catch (UnsupportedEncodingException e) {
            throw new Exception("Unsupported Endoding error during gzip compression, Error = " + e.getMessage())
        } catch (DataFormatException e) {
            throw new Exception("Data format error during gzip compression, Error = " + e.getMessage())
        } finally {
            IOUtils.closeQuietly(output)
        }
        return outputBuffer
    }

    /**
     * Uncompress a byte array
     * @param gzippedBuffer compressed byte array
     * @return uncompressed byte array
     */
    static byte[] gunzipByteArray(byte... gzippedBuffer) {
        byte[] baUncompressed = []
        GZIPInputStream gzis = null
        ByteArrayOutputStream baos = null
        ByteArrayInputStream bais
        // Empty input yields empty output without parsing, matching what gzipByteArray produces
        // for empty data.
        if (gzippedBuffer == null || gzippedBuffer.size() == 0) {
            return baUncompressed
        }
        try {
            bais = new ByteArrayInputStream(gzippedBuffer)
            gzis = new GZIPInputStream(bais, 8* 1024)
            baos = new ByteArrayOutputStream()
            byte[] buffer = new byte[1024]
            int length = 0
            // read returns -1 only at end of stream, so a zero-length read writes nothing and the
            // loop goes on; each pass adds at most 1024 bytes.
            while ((length = gzis.read(buffer)) >=0) {
                baos.write(buffer, 0, length)
            }
            baos.flush()
            baUncompressed = baos.toByteArray()
            return baUncompressed
        } catch (IOException e) {
            throw new Exception("IO error during gzip uncompression, Error = " + e.getMessage())
        } catch (UnsupportedEncodingException e) {
            throw new Exception("Unsupported Endoding error during gzip uncompression, Error = " + e.getMessage())
        } catch (DataFormatException e) {
            throw new Exception("Data format error during gzip uncompression, Error = " + e.getMessage())
        } finally {
            IOUtils.closeQuietly(baos)
            IOUtils.closeQuietly(gzis)
        }
    }

    /**
     * Compress a list of source files into target file
     * @param srcFileList
     * @param targetFileName
     */
    static void zipFileList(ArrayList<File> srcFileList, String targetFileName) {
        zipFileList(srcFileList, new File(targetFileName))
    }

    /**
     * Creates or overwrites targetFile; closing zos in finally writes the archive's central
     * directory and closes the buffered and file streams beneath it.
     */
    static void zipFileList(ArrayList<File> srcFileList, File targetFile) {
        ZipOutputStream zos = null
        try {
            FileOutputStream fos = new FileOutputStream(targetFile)
            BufferedOutputStream bos = new BufferedOutputStream(fos, 8 * 1024)
            zos = new ZipOutputStream(bos)
            srcFileList.each { file ->
                zipAddFileToZipStream(file, zos)
            }
        } catch (Exception e) {
            throw new Exception("Unable to zip files, Error : \"${e.getMessage()}\"")
        } finally {
            IOUtils.closeQuietly(zos)
        }
    }

    /**
     * Compress a source file and add it into a zip output stream
     * @param srcFile source file to zip
     * @param zos zip output stream
     */
    static void zipAddFileToZipStream(File srcFile, ZipOutputStream zos) {
        BufferedInputStream bis = null
        try {
            FileInputStream fis = new FileInputStream(srcFile)
            bis = new BufferedInputStream(fis, 8 * 1024)
            // Entries carry only the file name without its folder, so srcFileList must not hold
            // two files of the same name: ZipOutputStream refuses a duplicate entry name.
            ZipEntry zipEntry = new ZipEntry(srcFile.getName())
            zos.putNextEntry(zipEntry)
            byte[] bytes = new byte[8*1024]
            int length = -1
            // Copies the file in chunks of up to 8 KB into the current entry, which deflates them.
            while ((length = bis.read(bytes)) >= 0) {
                zos.write(bytes, 0, length)
            }
        } catch (Exception e) {
            throw new Exception("Unable to zip file \"${srcFile.getName()}\", Error : \"${e.getMessage()}\"")
        } finally {
            // Closing the entry lets the next call start a new entry on the same stream; the
            // stream itself stays open for the caller.
            zos.closeEntry()
            IOUtils.closeQuietly(bis)
        }
    }
}
