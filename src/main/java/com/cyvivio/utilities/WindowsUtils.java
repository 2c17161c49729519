/*
 * Windows helpers that read the current user's name through secur32, run commands under cmd /C
 * with an optional timeout while collecting combined output, and force-kill processes by image
 * name. runProcessAndGetOutput and killProcessByName both build an Apache Commons Exec CommandLine
 * and pass it to runCommandAndGetOutput. That method starts the process asynchronously, waits for
 * it and returns its exit code.
 */
package com.cyvivio.utilities;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Secur32;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsUtils
{
    private static final Logger logger = LoggerFactory.getLogger(WindowsUtils.class);
	/**
	 * The library is loaded once with the default W32 options, which pick the wide-character
	 * versions of its functions to match the char buffer used below.
	 */
	private static final Secur32 secur32 = Native.load("secur32", Secur32.class, W32APIOptions.DEFAULT_OPTIONS);


	private WindowsUtils()
	{
	}

	public static String getCurrentUserName()
	{
		char[] userNameBuf = new char[10000];
		IntByReference size = new IntByReference(userNameBuf.length);
		boolean result = secur32.GetUserNameEx(Secur32.EXTENDED_NAME_FORMAT.NameSamCompatible, userNameBuf, size);
		if (!result)
		{
			throw new IllegalStateException("Cannot retrieve name of the currently logged-in user");
		}
		return new String(userNameBuf, 0, size.getValue());
	}

	/**
	 * The commands are appended after cmd /C, and only the first StringBuilder passed in, if any,
	 * receives the output.
	 */
	public static int runProcessAndGetOutput(final List<String> commands, final long timeout, StringBuilder... output) throws IOException
    {
        CommandLine cmd = new CommandLine("cmd");
        cmd.addArgument("/C", false);
        Boolean nextIsPassword = false;
        for (String command : commands)
        {
            // A quoted argument is added with quoting handled, so Commons Exec strips the outer
            // quotes and adds them back only where the content needs them. The argument right
            // after one containing "password=" skips this step and is passed exactly as given,
            // quotes included.
            if (isCommandArgumentWrapped(command) && !nextIsPassword)
            {
                cmd.addArgument(command, true);
            }
            else
            {
                cmd.addArgument(command, false);
            }
            // The flag is reset on every pass, so for ["a", "password=", "\"x y\""] only the third
            // element is affected.
            nextIsPassword = false;
            if (command.contains("password="))
            {
                nextIsPassword =  true;
            }
        }

        return runCommandAndGetOutput(cmd, timeout, output);
    }

    private static int runCommandAndGetOutput(final CommandLine cmd, final long timeout, StringBuilder... output) throws IOException
    {
        // Both stdout and stderr are pumped into this one buffer, so the returned text interleaves
        // the two streams.
        ByteArrayOutputStream installerOutputStream = new ByteArrayOutputStream();
        DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
        DefaultExecutor executor = new DefaultExecutor();
        PumpStreamHandler streamHandler = new PumpStreamHandler(installerOutputStream, installerOutputStream);
        executor.setStreamHandler(streamHandler);

        // The timeout is in milliseconds, and zero or a negative value means no watchdog and an
        // unbounded wait.
        if (timeout > 0)
        {
            ExecuteWatchdog executeWatchdog = new ExecuteWatchdog(timeout);
            executor.setWatchdog(executeWatchdog);
        }
        executor.execute(cmd, resultHandler);
        try
        {
            if (timeout > 0)
            {
                // If the process has not finished within the timeout, it is killed and the method
                // then waits without a limit, so an exit value is available before it is read.
                resultHandler.waitFor(timeout);
                if (!resultHandler.hasResult())
                {
                    executor.getWatchdog().destroyProcess();
                    resultHandler.waitFor();
                }
            }
            else
            {
                resultHandler.waitFor();
            }
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored before the InterruptedIOException is thrown, so
            // callers see both the exception and the interrupted state.
            Thread.currentThread().interrupt();
            if (executor.getWatchdog() != null)
            {
                executor.getWatchdog().destroyProcess();
            }
            throw new InterruptedIOException("Interrupted while waiting for process to finish");
        }
        int exitCode = resultHandler.getExitValue();
        if (output.length > 0)
        {
            output[0].append(installerOutputStream.toString());
        }
        return exitCode;
    }

	/**
	 * Runs TASKKILL with /F to force the kill and /T to include child processes, with a 5-second
	 * limit. pskill64.exe is tried only if that run throws an IOException, not when TASKKILL
	 * returns a nonzero exit code, because the exit code is ignored. The method returns false only
	 * if the fallback also throws.
	 */
	public static boolean killProcessByName(final String name)
	{
        CommandLine taskskillCMD = new CommandLine("TASKKILL");
        taskskillCMD.addArgument("/F", false);
        taskskillCMD.addArgument("/IM", false);
        taskskillCMD.addArgument(name, false);
        taskskillCMD.addArgument("/T", false);

        StringBuilder stringBuilder = new StringBuilder();
        try
		{
            runCommandAndGetOutput(taskskillCMD, 5000, stringBuilder);
		}
        catch (IOException e)
		{
            CommandLine pskillCMD = new CommandLine("pskill64.exe");
            pskillCMD.addArgument("/accepteula", false);
            pskillCMD.addArgument("-t", false);
            pskillCMD.addArgument("-nobanner", false);
            pskillCMD.addArgument(name, false);

            try
			{
                runCommandAndGetOutput(pskillCMD, 5000, stringBuilder);
			}
            catch (IOException ex)
			{
                logger.error("killProcessByName", ex);
                return false;
			}
		}

        logger.debug("killProcessByName: " + stringBuilder.toString());
        return true;
    }

    private static boolean isCommandArgumentWrapped(String command)
    {
        // Since && binds tighter than ||, this reads as single-quoted or double-quoted, and a
        // single "'" character counts as wrapped because it both starts and ends with a quote.
        return (command.startsWith("\'") && command.endsWith("\'") || (command.startsWith("\"") && command.endsWith("\"")));
    }

    /**
     * This sample run force-kills every notepad++.exe process.
     */
    public static void main(String[] args) {
        killProcessByName("notepad++.exe");
    }

}
