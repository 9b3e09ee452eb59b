package com.framework.helpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs shell commands in sh, or in su for root.
 */
public class ShellUtils {

    /**
     * successMsg holds stdout and errorMsg holds stderr, or the exception text when the shell
     * could not run. Both are null unless isNeedResultMsg was true.
     */
    public static class CommandResult {
        /** The shell's exit code, -1 when it could not be run. */
        public int result;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    /**
     * Writes each command to one shell, then "exit", and waits for it to end. Output and errors are
     * kept only when isNeedResultMsg is true.
     */
    public static CommandResult execCommand(String[] commands, boolean isRoot, boolean isNeedResultMsg) {
        // With nothing to run, no shell is started, and the result looks like a shell that could
        // not be started.
        if (commands == null || commands.length == 0) {
            return new CommandResult(-1, null, null);
        }
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            final InputStream stdout = process.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // stdout is drained on its own thread so that neither stream fills up and blocks the shell
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    copy(stdout, out);
                }
            });
            reader.start();
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                // Null entries are skipped. Each command ends with a newline so the shell runs it
                // as a line of its own.
                if (command != null) {
                    os.write(command.getBytes());
                    os.writeBytes("\n");
                }
            }
            // "exit" makes the shell end after the last command, so waitFor below can return.
            // Closing the stream also ends its input.
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            // stderr is read on this thread until the shell closes it when it exits.
            copy(process.getErrorStream(), err);
            int result = process.waitFor();
            // join makes sure the reader has copied all of stdout before out is read.
            reader.join();
            return isNeedResultMsg ? new CommandResult(result, out.toString(), err.toString())
                    : new CommandResult(result, null, null);
        } catch (Exception e) {
            return new CommandResult(-1, null, isNeedResultMsg ? String.valueOf(e) : null);
        } finally {
            if (process != null) {
                // Runs on every path, failures included, so no shell process outlives the call.
                process.destroy();
            }
        }
    }

    /**
     * Copies until end of stream. A read error ends the copy quietly, keeping what was read so
     * far.
     */
    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException ignored) {
        }
    }
}
