/*
 * Reads a delimited text file from disk with opencsv and returns every row as a string array,
 * rewrapping open and parse failures as plain Exceptions with a message.
 */
package com.zalmeto.utils

import au.com.bytecode.opencsv.CSVReader
import groovy.transform.CompileStatic

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@CompileStatic
class CSVHelper {
    protected final static Logger logger = LoggerFactory.getLogger(CSVHelper)

    /**
     * Reads csv file
     * @param csvFilePathName
     * @param fieldDelimiter
     * @return list of rows of strings array
     * @throw Exception
     */
    static List<String[]> readCsvFile(String csvFilePathName, char fieldDelimiter = (char)';') {

        // Access CSV file
        Reader br
        try {
            // A missing or unreadable file fails here, before any CSVReader exists, so nothing
            // needs closing on this path.
            br = new FileReader(new File(csvFilePathName))
        } catch (Exception e) {
            throw new Exception("Unable to access csv file, Error : \"${e.getMessage()}\"")
        }

        // Create a reader for this CSV file using the given field delimiter
        CSVReader csvr = new CSVReader(br, fieldDelimiter)

        List<String[]> csvRows
        try {
            // Read all rows in the csv file into a list of Java string array
            csvRows = csvr.readAll()
            return csvRows
        } catch (Exception e) {
            throw new Exception("Unable to read file \"${csvFilePathName}\", Error : \"${e.getMessage()}\"")
        } finally {
            // Closing the CSVReader also closes the FileReader beneath it, on success and on
            // failure.
            csvr.close()
        }
    }
}
