/*
 * Parses date strings with commons-lang DateUtils using one caller-given pattern, and formats
 * dates with FastDateFormat for a given locale, through static methods that share no state. Each
 * parse or format failure is rethrown as a plain Exception naming the input, dropping the original
 * cause.
 */
package com.zalmeto.utils

import org.apache.commons.lang.time.DateUtils
import org.apache.commons.lang.time.FastDateFormat

class DateHelper {
    static Date toDate(String sDate, String sFormat)
    {
        // Null and empty values are rejected for both the date and the pattern before any parsing.
        if (!sDate)
            throw new Exception("Date is empty")
        if (!sFormat)
            throw new Exception("No date format specified")

        Date dDate = null
        try
        {
            dDate = DateUtils.parseDate(sDate, [sFormat] as String[])
        }
        catch (Exception e)
        {
            throw new Exception("Unable to parse date \"" + sDate + "\" using date format" + "\"" + sFormat + "\"")
        }
        return dDate
    }

    static String convertDateTimeToFormat(String srcDate, String srcFormat, String destFormat, Locale destLocale) {
        Date srcDate_date = null
        try
        {
            // There is no empty check here, so a null date or pattern fails inside parseDate and
            // comes out as the same parse message.
            srcDate_date = DateUtils.parseDate(srcDate, [srcFormat] as String[])
        }
        catch (Exception e)
        {
            throw new Exception("Unable to parse date with value \"" + srcDate + "\" using format \"" + srcFormat + "\"")
        }
        FastDateFormat dateTimeFormat = null
        try
        {
            dateTimeFormat = FastDateFormat.getInstance(destFormat, destLocale)
        }
        catch (Exception e)
        {
            throw new Exception("Unable to recognize date time format \"" + destFormat + "\" and locale \"" + destLocale.toString() + "\"")
        }
        return dateTimeFormat.format(srcDate_date)
    }

    static String addValueToDate(Calendar calendar, int unit, int value, String destFormat, Locale destLocale) {
        // The caller's Calendar is changed in place and stays changed even if the format check
        // below throws. For example, unit Calendar.DAY_OF_MONTH with value -1 moves it back one
        // day, rolling into the previous month when needed.
        calendar.add(unit, value)
        FastDateFormat dateTimeFormat = null
        try
        {
            dateTimeFormat = FastDateFormat.getInstance(destFormat, destLocale)
        }
        catch (Exception e)
        {
            throw new Exception("Unable to recognize date time format \"" + destFormat + "\" and locale \"" + destLocale.toString() + "\"")
        }
        return dateTimeFormat.format(calendar.getTime())
    }

    static String convertDateTimeToFormat(Date srcDate, String destFormat, Locale destLocale) {
        FastDateFormat dateTimeFormat = null
        try
        {
            dateTimeFormat = FastDateFormat.getInstance(destFormat, destLocale)
        }
        catch (Exception e)
        {
            throw new Exception("Unable to recognize date time format \"" + destFormat + "\" and locale \"" + destLocale.toString() + "\"")
        }
        return dateTimeFormat.format(srcDate)
    }
}
