/*
 * Returns the part of a dotted path name after its last dot, or null when the name is null or
 * contains no dot.
 */
package com.zalmeto.utils.cx

import groovy.transform.CompileStatic

@CompileStatic
class LdsHelper {
    static def String  getLdsName(def String ldsPathName) {

        def Integer iLastDotPos
        iLastDotPos = ldsPathName?.lastIndexOf('.')
        if (iLastDotPos == null || iLastDotPos == -1) {
            return null
        }

        // For "a.b.c" the last dot is at index 3, so "c" is returned.
        return ldsPathName.substring(iLastDotPos + 1)
    }
}
