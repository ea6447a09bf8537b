/*
 * Provides string helpers: tr maps characters from one set to another after expanding hyphen
 * ranges in both sets, and trimRight and trimLeft strip whitespace from one end with a regex.
 */
package com.zalmeto.utils

/**
 * Additional string operations not included in the library by default
 */
@groovy.transform.CompileStatic
class StringHelper {
    /** Performs character translation into the string from one set to another.<br>
     * If target set is smaller then source it will margin on right with last character
     * @param inputString is a text that will be replaced characters
     * @param sourceSet the list of characters that need to be replaced, can include range with hyphen like: "x-z"
     * @param targetSet the list of characters that new characters, can include range with hyphen like: "a-c"
     * @return string with replaced characters
     */
    static String tr(String inputString, String sourceSet, String targetSet) {
        // A null or empty input or source set returns the input unchanged.
        if (!inputString || !sourceSet) return inputString
        sourceSet = expandHyphen(sourceSet)
        targetSet = expandHyphen(targetSet)
        // For example, tr('hello', 'lo', '0') pads the target to '00' and returns 'he000'. An empty
        // target set has nothing to pad with, so the source characters are removed.
        if (targetSet) targetSet = targetSet.padRight(sourceSet.size(), targetSet[targetSet.size() - 1])
        // lastIndexOf means a character repeated in the source set takes the replacement at its
        // last position.
        return inputString.collect { String original ->
            return sourceSet.contains(original) ? (targetSet ? targetSet[sourceSet.lastIndexOf(original)] : '') : original
        }.join('')
    }

    private static String expandHyphen(String inputString) {
        if (!(inputString).contains('-')) return inputString
        // Each char-hyphen-char triple becomes that Groovy character range, so 'a-c' turns into
        // 'abc'. A hyphen without a character on both sides stays literal.
        return inputString.replaceAll(/(.)-(.)/) {String all, String begin, String end ->
            (begin..end).join('')
        }
    }

    static String trimRight(String input) {
        return input.replaceAll(/\s+$/, '')
    }

    static String trimLeft(String input) {
        return input.replaceAll(/^\s+/, '')
    }
}
