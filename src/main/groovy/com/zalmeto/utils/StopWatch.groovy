/*
 * Measures elapsed time with System.nanoTime. The constructor starts the counter, get and
 * getAndReset append named marks holding whole milliseconds since the current start, and clear
 * empties the marks and restarts. getAndReset and clear move the shared start, so later marks
 * measure from that point rather than from construction. toString renders the marks as an aligned
 * table in seconds.
 */
package com.zalmeto.utils

/**
 * Code time measurement class
 *
 */
class StopWatch {

    protected long start
    /**
     * Marks keep insertion order, and toString prints them in that order, one line each.
     */
    protected List<Pair<String,Long>> marks = []

    /** Stopwatch container class
     */
    static class Pair<String, Long> {
        String mark = ''
        Long time = 0L

        Pair(String mark, Long time) {
            // A null or empty name becomes '<empty>', so toString never meets a null mark.
            this.mark = mark ?: '<empty>'
            this.time = time
        }
    }

    /** Class constructor
     *
     */
    StopWatch() {
        start = System.nanoTime()
    }

    /** Adds new mark with passed name and the time in milliseconds elapsed since the counter start
     *
     * @param mark mark name
     * @return current instance of stopwatch
     */
    StopWatch get(String mark) {
        // Dividing two longs yields a BigDecimal and 'as Long' truncates it, so 1,999,999 ns
        // elapsed records 1 ms.
        marks.add(new Pair<String,Long>(mark, ((System.nanoTime() - start) / 1000000) as Long))
        return this
    }

    /** Adds new mark with passed name and the time in milliseconds elapsed since the counter start + resets counter to measure new time range
     *
     * @param mark mark name
     * @return current instance of stopwatch
     */
    StopWatch getAndReset(String mark) {
        marks.add(new Pair<String,Long>(mark, ((System.nanoTime() - start) / 1000000) as Long))
        start = System.nanoTime()
        return this
    }

    /** Clears all time marks + resets counter so able to measure new time range
     *
     * @return current instance of stopwatch
     */
    StopWatch clear() {
        marks.clear()
        start = System.nanoTime()
        return this
    }

    /** Returns string representation of time marks, one line per mark:<br>
     * the mark name padded to the longest name, then the time in seconds with 3 decimals
     *
     * @return multiline string representation of time marks
     */
    @Override
    String toString () {
        // With no marks, max returns null and both widths fall back to 1, and toString returns an
        // empty string.
        int markMax = marks.max{ Pair it -> it.mark.length() }?.mark?.length() ?: 1
        Long timeMax = marks.max{ Pair it -> it.time }?.time?.toString()?.length() ?: 1L
        // For one mark 'load' at 1500 ms, markMax and timeMax are both 4, giving '%-4s  %,7.3f s'
        // and the line 'load    1.500 s'.
        String format = "%-${markMax}s  %,${timeMax + 3}.3f s"
        return marks.collect{ Pair it -> String.format(format, it.mark, it.time/1000.0) }.join('\n')
    }
}
