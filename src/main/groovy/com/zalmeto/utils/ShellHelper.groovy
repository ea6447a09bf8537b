/*
 * Runs an external program through Apache Commons Exec, either blocking until it exits and
 * returning its exit value, or handing completion to a caller's result handler and returning null.
 * execCmd builds the command line from the executable and an ordered argument map, sets which exit
 * values count as success, the working directory and a watchdog timeout, logs the resolved
 * command, then runs it. A failure to start, or an unexpected exit value in the blocking case, is
 * rethrown as a plain Exception naming the command and directory.
 */
package com.zalmeto.utils

import org.apache.commons.exec.CommandLine
import org.apache.commons.exec.DefaultExecutor
import org.apache.commons.exec.ExecuteResultHandler
import org.apache.commons.exec.ExecuteWatchdog
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * This class aims at keeping shell commands execution-related helpers
 */
class ShellHelper {

    // Protected fields
    // -------------------------------------------------------------------------------
    protected static final Logger logger = LoggerFactory.getLogger(ShellHelper.class)


    // Public methods
    // ---------------------------------------------
    /**
     * This command helper lets the execution of a Shell Command
     *
     * param command          The Shell Command line to execute
     * param arguments        Optional (Map) arguments to attach to the Shell command line, each key being an argument and each value its handleQuoting flag
     * param expectedExitValues   Optional Exit values expected that will be checked against the actual command line Exit Value when completed
     * param workingDir       Optional working directory to execute the command line
     * param timeout          Optional timeout for the command line execution (defaults to infinite)
     * param resultHandler    Optional result handler to run the command line asynchronously. The return from execCmd() will then be necessarily null.
     *                        If no resultHandler given (default), the command line will be executed synchronously and the exit value returned from execCmd().
     *
     * return                 the Command Line exit value
     */
    static Integer execCmd( String command,
                            LinkedHashMap arguments = null,
                            int[] expectedExitValues = null,
                            String workingDir = "",
                            long timeout = ExecuteWatchdog.INFINITE_TIMEOUT,
                            ExecuteResultHandler resultHandler = null)
    {
        // command is only the executable; each argument is added separately below with its own
        // quoting flag.
        CommandLine cmdLine = new CommandLine(command)

        // Set Command Line arguments
        if (arguments && arguments.size() != 0) {
            // LinkedHashMap keeps insertion order, so arguments follow the caller's order, and
            // each key can appear only once. The value becomes handleQuoting by Groovy truth: null
            // gives false, while the String "false" is non-empty and gives true.
            arguments.each { arg ->
                cmdLine.addArgument(arg.key as String, arg.value as boolean)
            }
        }

        // Setup the Shell Executor
        DefaultExecutor executor = new DefaultExecutor()
        if (expectedExitValues != null) {
            // An exit value outside this array makes a blocking execute() throw ExecuteException,
            // which the catch below rewraps; for example [0, 1] accepts a grep that finds no
            // match.
            executor.setExitValues(expectedExitValues)
        } else {
            // No Exit Value given, expect only 0 as OK Exit Value
            executor.setExitValue(0)
        }

        // Set Shell Working directory if given, otherwise keep the executor's default
        if (workingDir) {
            // The default "" is Groovy-false, so in that case the executor keeps its own default
            // directory.
            executor.setWorkingDirectory(new File(workingDir))
        }
        File fExecWorkingDir = executor.getWorkingDirectory()
        // Resolved only for the log and error messages; an IOException here is thrown before the
        // try and is not rewrapped.
        String sExecWorkingDir = fExecWorkingDir.getCanonicalPath()
        logger.debug("About to execute command line \"${cmdLine.toString()}\" from working directory \"${sExecWorkingDir}\"")

        // Setup timeout watchdog (default to infinite)
        ExecuteWatchdog watchdog = new ExecuteWatchdog(timeout)
        // timeout is in milliseconds, and ExecuteWatchdog.INFINITE_TIMEOUT disables the kill; once
        // the time passes, the watchdog destroys the process.
        executor.setWatchdog(watchdog)

        // Execute the command line either synchronously (no result handler given)
        // or asynchronously (result handler given)
        Integer exitValue = null
        try {
            // With a handler, execute() returns at once and reports completion or failure to the
            // handler, so exitValue stays null; without one it blocks until the process exits.
            if (resultHandler != null) {
                executor.execute(cmdLine, resultHandler)
            } else {
                exitValue = executor.execute(cmdLine)
            }
            return exitValue
        }
        catch (Exception e) {
            // Problem executing the Command Line, generate an Exception with appropriate message
            throw new Exception("Failed to execute command line \"${cmdLine.toString()}\" from working directory \"${sExecWorkingDir}\", Error : \"${e.getMessage()}\"")
        }
    }

}
