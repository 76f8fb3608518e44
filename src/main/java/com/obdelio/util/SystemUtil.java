package com.obdelio.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

public final class SystemUtil
{
    private SystemUtil() {
    }

    /**
     * Runs a command through the system shell in the given directory. The lines the command
     * writes, on its standard output or its standard error, are shown on the console as they
     * come.
     *
     * @param environment variables added to those of this process, or <code>null</code>.
     *
     * @return the exit status of the command.
     */
    public static int shellExec(String command, Map<String, String> environment,
                                File directory, Console console)
        throws IOException, InterruptedException
    {
        ProcessBuilder builder = (File.separatorChar == '\\') ?
            new ProcessBuilder("cmd", "/c", command) : new ProcessBuilder("/bin/sh", "-c", command);
        if (environment != null) {
            builder.environment().putAll(environment);
        }
        builder.directory(directory);
        builder.redirectErrorStream(true);

        Process process = builder.start();
        process.getOutputStream().close();

        try (BufferedReader reader =
                 new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                console.showMessage(line, Console.MessageType.INFO);
            }
        }

        return process.waitFor();
    }

    public static File currentWorkingDir() {
        return new File(System.getProperty("user.dir"));
    }

    /**
     * Returns <code>null</code> when the home directory is not known.
     */
    public static File homeDir() {
        String home = System.getProperty("user.home");
        return (home == null) ? null : new File(home);
    }
}
