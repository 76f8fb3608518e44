package com.obdelio.davclient;

import com.obdelio.util.Console;
import com.obdelio.util.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base of the tests that run against the Apache httpd WebDAV server of apache/httpd.conf. The
 * server is started once, through apache/start.sh, on free ports of 127.0.0.1, and stopped when
 * the tests end. Before each test its collections /dav/ and /auth/ are emptied and its locks
 * forgotten.
 */
abstract class ServerTestSupport
{
    static final File HOME;
    static final int PORT;
    static final int SSL_PORT;
    static final String URL;

    static {
        try {
            HOME = Files.createTempDirectory("davclient-apache").toFile();
            int[] ports = new int[2];
            try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
                ports[0] = a.getLocalPort();
                ports[1] = b.getLocalPort();
            }
            PORT = ports[0];
            SSL_PORT = ports[1];
            URL = "http://127.0.0.1:" + PORT + "/dav/";

            Process apache = new ProcessBuilder("apache/start.sh", HOME.getPath(),
                Integer.toString(PORT), Integer.toString(SSL_PORT))
                .redirectErrorStream(true).redirectOutput(new File(HOME, "start.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                apache.destroy();
                try {
                    apache.waitFor();
                } catch (InterruptedException e) {
                    // Leave the folder.
                }
                delete(HOME);
            }));
            waitForPort(apache, PORT);
            waitForPort(apache, SSL_PORT);
        } catch (IOException | InterruptedException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static void waitForPort(Process apache, int port)
        throws IOException, InterruptedException
    {
        for (int i = 0; i < 100; ++i) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (!apache.isAlive()) {
                    break;
                }
                Thread.sleep(100);
            }
        }
        throw new IOException("Apache did not start: " +
            Files.readString(new File(HOME, "start.log").toPath()));
    }

    @TempDir
    File localDir;

    /**
     * What the tool printed, errors prefixed with "E:".
     */
    final StringBuilder output = new StringBuilder();

    final Console console = (message, type) ->
        output.append(type == Console.MessageType.ERROR ? "E:" : "").append(message).append('\n');

    @BeforeEach
    void resetServer() {
        for (String folder : new String[] { "www/dav", "www/auth", "var" }) {
            File[] files = new File(HOME, folder).listFiles();
            for (File file : files) {
                delete(file);
            }
        }
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
        file.delete();
    }

    /**
     * A file or folder of the server's document root, for example served("dav/a.txt").
     */
    static File served(String path) {
        return new File(HOME, "www/" + path);
    }

    /**
     * Writes a file into the document root, with folders that the server may write into.
     */
    static File serve(String path, String content) throws IOException {
        File file = served(path);
        file.getParentFile().mkdirs();
        for (File dir = file.getParentFile(); !dir.equals(served("")); dir = dir.getParentFile()) {
            dir.setWritable(true, false);
        }
        Files.writeString(file.toPath(), content);
        return file;
    }

    /**
     * Writes a file into the test's local directory.
     */
    File local(String name, String content) throws IOException {
        File file = new File(localDir, name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    /**
     * A DAVClientTool built as DAVClientCLI builds it, on the top collection /dav/, with the
     * test's own local directory.
     */
    DAVClientTool tool(String uriEncoding) throws Exception {
        DAVClient.Settings settings = new DAVClient.Settings(uriEncoding, false,
            DAVClient.DEFAULT_CONNECT_TIMEOUT, DAVClient.DEFAULT_READ_TIMEOUT, true);
        DAVClientTool tool = new DAVClientTool(URLUtil.newURL(URL), settings, console);
        tool.setCurrentDirectory(localDir);
        return tool;
    }

    /**
     * Runs the commands in turn, stopping at the first that fails; returns what they printed.
     */
    String run(DAVClientTool tool, String... commands) {
        output.setLength(0);
        for (String command : commands) {
            if (!tool.execCommand(command)) {
                output.append("FAILED: ").append(command).append('\n');
                break;
            }
        }
        return output.toString();
    }

    /**
     * The exit status and the output of DAVClientCLI run in its own process, in the test's local
     * directory, with the given standard input and environment variables added.
     */
    static final class Result {
        int status;
        byte[] stdoutBytes;
        String stdout;
        String stderr;
    }

    Result cli(String stdin, Map<String, String> environment, String... args) throws Exception {
        Process process = startCli(environment, args);
        try (OutputStream in = process.getOutputStream()) {
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
        errReader.start();
        Result result = new Result();
        result.stdoutBytes = process.getInputStream().readAllBytes();
        result.stdout = new String(result.stdoutBytes, StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        errReader.join();
        result.status = process.exitValue();
        result.stderr = err.toString(StandardCharsets.UTF_8);
        return result;
    }

    Process startCli(Map<String, String> environment, String... args) throws Exception {
        ArrayList<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), DAVClientCLI.class.getName()));
        command.addAll(Arrays.asList(args));

        ProcessBuilder builder = new ProcessBuilder(command).directory(localDir);
        builder.environment().remove("DAV_USERNAME");
        builder.environment().remove("DAV_PASSWORD");
        builder.environment().putAll(environment);
        return builder.start();
    }

    Result cli(String... args) throws Exception {
        return cli("", Map.of(), args);
    }

    private static void copy(InputStream in, OutputStream out) {
        try {
            in.transferTo(out);
        } catch (IOException e) {
            // The process ended.
        }
    }
}
