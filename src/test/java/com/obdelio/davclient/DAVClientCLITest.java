/*
 * Runs the command-line client in a child process against the test server and checks what a user
 * sees: standard output and error, the exit status, and the files that end up on the server or in
 * the local directory. Each test passes arguments, and for interactive runs text on standard
 * input, through cli, then compares the output exactly or by pattern. In these cases status 0
 * marks success, 1 a usage error, and 2 a failure to create the client or a failed command. One
 * test drives the process as a dialogue, reading each prompt before it writes the answer.
 */
package com.obdelio.davclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * DAVClientCLI run as a user runs it: its main in its own process, with arguments, standard
 * input and exit status.
 */
class DAVClientCLITest extends ServerTestSupport
{
    @Test
    void startShowsPromptOfTopCollectionAndQuits() throws Exception {
        // With no -c or -f option the client reads commands from standard input and prints the
        // current collection as the prompt. "q" ends the session, so the prompt appears once
        // before the pwd output and once after it, and the status is 0.
        Result result = cli("pwd\nq\n", Map.of(), URL);
        assertEquals(0, result.status, result.stderr);
        assertEquals("/dav/> /dav/\n/dav/> ", result.stdout);
    }

    @Test
    void lsListsFileAndSubCollection() throws Exception {
        // Serving a file inside sub gives docs a sub-collection, which ls shows with a trailing
        // slash.
        serve("dav/docs/a.txt", "A");
        serve("dav/docs/sub/b.txt", "B");
        Result result = cli("-c", "ls docs", URL);
        assertEquals(0, result.status, result.stderr);
        // Short listings pad each name to the width of the longest one, so "sub/" (4 characters)
        // is padded to the width of "a.txt" (5) and keeps a trailing space.
        assertEquals("/dav/docs/:\n  a.txt  sub/ \n", result.stdout);
    }

    @Test
    void noDAVResourceExitsWithStatus2() throws Exception {
        // The server root holds no DAV resource, so creating the client fails before any command
        // runs, and the status is 2.
        Result result = cli("-c", "pwd", "http://127.0.0.1:" + PORT + "/");
        assertEquals(2, result.status);
        assertTrue(result.stderr.contains(
            "Cannot create the WebDAV client: Error for resource \"/\": 404 (Not Found): " +
            "No DAV resource found."), result.stderr);
    }

    @Test
    void usageErrorsExitWithStatus1() throws Exception {
        // The malformed command lines are: no URL, an unknown option, -a without its third value,
        // two URLs, and -c without its command.
        String[][] cases = {
            {},
            { "-x", URL },
            { URL, "-a", "realm", "user" },
            { URL, URL },
            { URL, "-c" },
        };
        for (String[] args : cases) {
            Result result = cli(args);
            assertEquals(1, result.status, String.join(" ", args));
            // A usage error prints the usage text on standard error and nothing on standard
            // output.
            assertTrue(result.stderr.startsWith("Usage: java -jar davclient.jar [options] URL\n"));
            assertEquals("", result.stdout);
        }
    }

    /**
     * Area of the test server that asks for credentials in the "davclient" realm, as the
     * authentication tests below show.
     */
    private static String authURL() {
        return "http://127.0.0.1:" + PORT + "/auth/";
    }

    @Test
    void batchRunsCommandsThenTheFileAndChecksExpectedFailures() throws Exception {
        // The command file has CRLF line ends, a comment, an empty line and a line of blanks; the
        // echoed output shows that only put, ls and -cd run from it.
        local("a.txt", "A");
        Files.write(new File(localDir, "cmds.txt").toPath(),
            "# comment\r\n\r\nput a.txt\r\n  \r\nls\r\n-cd a.txt\r\n".getBytes(StandardCharsets.UTF_8));

        // -t echoes each command after "> ", and the -c commands run before the -f file, in the
        // order given. A leading '-' marks a command that is expected to fail: its error is
        // printed on standard output and the run still ends with status 0.
        Result result = cli("-t", "-c", "pwd", "-c", "-cd nowhere", "-f", "cmds.txt", URL);
        assertEquals(0, result.status, result.stderr);
        assertEquals("> pwd\n/dav/\n" +
                     "> -cd nowhere\ncom.obdelio.davclient.DAVException: Error for resource " +
                     "\"/dav/nowhere\": 404 (Not Found)\n" +
                     "> put a.txt\n> ls\n/dav/:\n  a.txt\n" +
                     "> -cd a.txt\njava.lang.IllegalArgumentException: \"/dav/a.txt\" is not a collection.\n",
                     result.stdout);

        // When a command marked to fail succeeds, the run stops with status 2 after the message,
        // so the following ls never runs.
        result = cli("-t", "-c", "-pwd", "-c", "ls", URL);
        assertEquals(2, result.status);
        assertEquals("> -pwd\n/dav/\nCommand \"pwd\" succeeded but was expected to fail.\n",
                     result.stdout);

        // Without the '-' mark, a failing command ends the run at once with status 2: pwd does not
        // run and the error goes to standard error.
        result = cli("-c", "cd nowhere", "-c", "pwd", URL);
        assertEquals(2, result.status);
        assertEquals("", result.stdout);
        assertTrue(result.stderr.contains("404 (Not Found)"), result.stderr);
    }

    @Test
    void interactivePromptHelpShellTimeCommentsAndQuit() throws Exception {
        local("local.txt", "L");
        serve("dav/sub/b.txt", "B");

        // The input covers help in general, help on one command and on an unknown name, shell
        // commands through '!', timing of a command, a comment line that must not run, and a cd
        // that changes the prompt. Everything after q is never read.
        Result result = cli("?\n? ls\n? nosuch\n!ls\n!exit 3\ntime ls\n# cd nowhere\ncd sub\nq\npwd\n",
                            Map.of(), URL);
        assertEquals(0, result.status, result.stderr);
        String out = result.stdout;
        assertTrue(out.startsWith("/dav/> Commands:\n  cd         get        lock"), out);
        assertTrue(out.contains("Aliases:\n  cp=copy  rm=delete  mv=move  getp=propfind  setp=proppatch\n"));
        assertTrue(out.contains("/dav/> Usage: ls [-l] [-R] [path]\n/dav/> Unknown command \"nosuch\".\n"));
        // !ls runs in the local directory and lists local.txt. "!exit 3" writes nothing to
        // standard output, because its failure goes to standard error, so the next prompt follows
        // directly.
        assertTrue(out.contains("/dav/> local.txt\n/dav/> /dav/> /dav/:\n  sub/\n"), out);
        // After the timing line come the prompts for the comment line and for cd sub, neither of
        // which prints anything, then the /dav/sub/ prompt at which q ends the session.
        assertTrue(Pattern.compile("\"ls\" executed in \\d+\\.\\d{3} seconds\\.\n/dav/> /dav/> /dav/sub/> $")
                   .matcher(out).find(), out);
        // A non-zero shell status is reported on standard error but does not end the session,
        // which still exits with 0.
        assertEquals("Shell command \"exit 3\" failed with exit status 3.\n", result.stderr);

        // Input that ends without q also ends the session with status 0.
        result = cli("pwd\n", Map.of(), URL);
        assertEquals(0, result.status);
        assertEquals("/dav/> /dav/\n/dav/> ", result.stdout);
    }

    @Test
    void encodingOfOutputAndCommandFile() throws Exception {
        local("café.txt", "C");
        Files.write(new File(localDir, "cmds.txt").toPath(),
                    "put café.txt\nls\n".getBytes(StandardCharsets.ISO_8859_1));

        // -e ISO-8859-1 makes the client read the ISO-8859-1 command file and write its output in
        // that charset, so the non-ASCII name comes through both ways.
        Result result = cli("-e", "ISO-8859-1", "-f", "cmds.txt", URL);
        assertEquals(0, result.status, result.stderr);
        assertEquals("/dav/:\n  café.txt\n", new String(result.stdoutBytes, StandardCharsets.ISO_8859_1));
        assertEquals("C", read(served("dav/café.txt")));
    }

    @Test
    void traceAndSet() throws Exception {
        // -trace prints each request line prefixed with "--> " and each response with "<-- ". "set
        // trace off" turns tracing off, so only the first ls is traced. "set" with no value lists
        // the options, and an unknown option or a bad value fails as expected.
        Result result = cli("-trace", "-t", "-c", "ls", "-c", "set trace off", "-c", "ls", "-c", "set",
                            "-c", "set trace", "-c", "-set nosuch", "-c", "-set trace maybe", URL);
        assertEquals(0, result.status, result.stderr);
        String out = result.stdout;
        assertTrue(out.startsWith("> ls\n--> PROPFIND /dav/\n--> Content-Type: application/xml\n" +
                                  "--> Depth: 1\n--> <?xml"), out);
        // Splitting with limit -1 gives one more piece than there are matches, so the check
        // requires exactly one traced PROPFIND.
        assertEquals(1, out.split("--> PROPFIND", -1).length - 1, out);
        assertTrue(out.contains("\n<-- 207\n<-- <?xml"), out);
        assertTrue(out.endsWith("> set\n  trace = off\n> set trace\n  trace = off\n" +
            "> -set nosuch\njava.lang.IllegalArgumentException: Unknown option \"nosuch\".\n" +
            "> -set trace maybe\njava.lang.IllegalArgumentException: Bad option value \"maybe\".\n"), out);
    }

    @Test
    void credentialsFromOptionsEnvironmentOrPrompt() throws Exception {
        // The assertions check that a PUT first answered with 401 is sent again with its whole
        // body.
        local("a.txt", "A challenged PUT still sends its body");

        Result result = cli("-a", "davclient", "davuser", "davpass", "-c", "put a.txt", "-c", "ls",
                            authURL());
        assertEquals(0, result.status, result.stderr);
        assertEquals("/auth/:\n  a.txt\n", result.stdout);
        assertEquals("A challenged PUT still sends its body", read(served("auth/a.txt")));
        // The access log shows a 401 for the first PUT and then a 201 for the repeated one, and
        // the served file holds the full text.
        assertTrue(read(new File(HOME, "access.log")).contains(
            "\"PUT /auth/a.txt HTTP/1.1\" 401 application/octet-stream -\n" +
            "127.0.0.1 \"PUT /auth/a.txt HTTP/1.1\" 201 application/octet-stream -\n"));

        // A realm of "-" is accepted for this area, and credentials may also come from the
        // DAV_USERNAME and DAV_PASSWORD variables instead of -a.
        assertEquals(0, cli("-a", "-", "davuser", "davpass", "-c", "ls", authURL()).status);
        assertEquals(0, cli("", Map.of("DAV_USERNAME", "davuser", "DAV_PASSWORD", "davpass"),
                            "-c", "ls", authURL()).status);

        // A wrong password, or the right one given for another realm, gets 401 on the first
        // request and ends the run with status 2.
        for (String[] wrong : new String[][] { { "-", "davuser", "wrong" },
                                               { "other realm", "davuser", "davpass" } }) {
            result = cli("-a", wrong[0], wrong[1], wrong[2], "-c", "ls", authURL());
            assertEquals(2, result.status);
            assertEquals("com.obdelio.davclient.DAVException: Error for resource \"/auth/\": " +
                         "401 (Unauthorized)\n", result.stderr);
        }
    }

    @Test
    void interactiveCredentialsAreAskedUntilAcceptedThenOnce() throws Exception {
        serve("auth/a.txt", "A");
        // Started without -c, the client prompts on standard input. The process is destroyed after
        // 60 seconds so that a stalled dialogue cannot hang the test.
        Process process = startCli(Map.of(), authURL());
        CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(process::destroy);
        Reader out = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
        Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        StringBuilder seen = new StringBuilder();
        // Each pair is an awaited prompt and its answer. The first ls gets a wrong password and
        // fails, the second ls asks again and is accepted, and the third ls runs without asking.
        String[][] dialogue = { { "/auth/> ", "ls\n" }, { "User name: ", "davuser\n" },
                                { "Password: ", "wrong\n" }, { "/auth/> ", "ls\n" },
                                { "User name: ", "davuser\n" }, { "Password: ", "davpass\n" },
                                { "/auth/> ", "ls\n" }, { "/auth/> ", "q\n" } };
        int from = 0;
        for (String[] step : dialogue) {
            int c;
            // Reads one character at a time until the awaited prompt appears, because reading
            // further would block: the client writes nothing more until it gets the answer.
            while (seen.indexOf(step[0], from) < 0 && (c = out.read()) >= 0) {
                seen.append((char) c);
            }
            // Searching on from the end of the last match keeps an earlier "/auth/> " from
            // matching again.
            from = seen.indexOf(step[0], from) + step[0].length();
            in.write(step[1]);
            in.flush();
        }

        assertEquals(0, process.waitFor());
        String asked = "Authentication required for \"davclient\".\nUser name: Password: ";
        // Once accepted, the credentials are kept, so the third ls lists without asking for them.
        assertEquals("/auth/> " + asked + "/auth/> " + asked +
                     "/auth/:\n  a.txt\n/auth/> /auth/:\n  a.txt\n/auth/> ", seen.toString());
    }

    @Test
    void httpsVerifiesTheServerUnlessNoVerify() throws Exception {
        local("a.txt", "A");
        String https = "https://127.0.0.1:" + SSL_PORT + "/dav/";

        // Without -n the server certificate is checked, the PKIX path cannot be built, and the
        // client cannot be created.
        Result result = cli("-c", "ls", https);
        assertEquals(2, result.status);
        assertTrue(result.stderr.contains("Cannot create the WebDAV client: PKIX path building failed"),
                   result.stderr);

        // -n turns verification off, so both commands succeed over https.
        result = cli("-n", "-c", "put a.txt", "-c", "ls", https);
        assertEquals(0, result.status, result.stderr);
        assertEquals("/dav/:\n  a.txt\n", result.stdout);

        // Without a port, https goes to 443.
        result = cli("-n", "-c", "ls", "https://127.0.0.1/dav/");
        // The failure message names port 443, the port the URL defaulted to.
        assertEquals(2, result.status);
        assertTrue(result.stderr.contains("https://127.0.0.1:443"), result.stderr);
    }

    @Test
    void localCommands() throws Exception {
        // The last lcd has no path and goes to the user's home directory, as the final lpwd shows.
        local("d/e/g.txt", "G");
        local("d/f.txt", "FF");
        String dir = localDir.getCanonicalPath();

        Result result = cli("-t", "-c", "lpwd", "-c", "lcd d", "-c", "lpwd", "-c", "lls", "-c", "lls -l",
                            "-c", "lls -R", "-c", "-lcd nosuch", "-c", "lcd", "-c", "lpwd", URL);
        assertEquals(0, result.status, result.stderr);
        // Dates in the long listing depend on when the files were written, so only their form is
        // matched and the rest is quoted literally.
        String date = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d";
        // A long listing shows type and permission letters, name, size and date, with size 0 for a
        // directory. A recursive listing puts an empty line before each subdirectory.
        assertTrue(result.stdout.matches(Pattern.quote(
            "> lpwd\n" + dir + "\n> lcd d\n> lpwd\n" + dir + "/d\n" +
            "> lls\n" + dir + "/d:\n  e/     f.txt\n" +
            "> lls -l\n" + dir + "/d:\n") +
            "drw  e      0  " + date + "\n-rw  f.txt  2  " + date + "\n" + Pattern.quote(
            "> lls -R\n" + dir + "/d:\n  e/     f.txt\n\n" + dir + "/d/e:\n  g.txt\n" +
            "> -lcd nosuch\njava.io.IOException: Invalid path \"nosuch\".\n" +
            "> lcd\n> lpwd\n" + new File(System.getProperty("user.home")).getCanonicalPath() + "\n")),
            result.stdout);
    }
}
