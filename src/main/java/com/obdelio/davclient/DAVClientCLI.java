/*
 * Command-line front end for the DAV client. main calls parse to turn arguments into fields, then
 * initialize to build the output writers, the command list, the default authenticator and a
 * DAVClientTool. run then either reads commands at a prompt or executes the listed commands in
 * order. The three calls must come in that order, since each reads fields the previous one set.
 * Argument errors exit with status 1; setup errors and unexpected command outcomes exit with
 * status 2.
 */
package com.obdelio.davclient;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DAVClientCLI implements Console {
    /**
     * Credentials from -a options, handed to CLIAuthenticator, which matches them by realm.
     */
    private ArrayList<AuthInfo> authInfoList = new ArrayList<AuthInfo>();
    private String commandFile;
    /**
     * Commands from -c options, followed by the lines of the -f file; any entry turns interactive
     * mode off.
     */
    private ArrayList<String> commandList = new ArrayList<String>();
    private String encoding;

    private String serverURL;

    private String uriEncoding = DAVClient.DEFAULT_URI_ENCODING;
    private boolean verifyServer = true;
    /**
     * Set by -t: each batch command is echoed before it runs, and error messages are routed to
     * stdout.
     */
    private boolean testMode;
    private boolean interactive = true;
    private boolean trace;

    private PrintWriter stdout = new PrintWriter(System.out, true);
    private PrintWriter stderr = new PrintWriter(System.err, true);
    private DAVClientTool davClientTool;
    /**
     * Fixed to the US locale so timings always use a dot as the decimal separator.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    private DAVClientCLI() {
    }

    /**
     * Options may appear before or after the single server URL. A missing option value, an unknown
     * option or a second URL prints usage and exits.
     */
    private void parse(String[] args) {
        for (int i = 0; i < args.length; ++i) {
            String arg = args[i];

            if (arg.startsWith("-")) {
                String opt = arg.substring(1);

                if (opt.equals("a")) {
                    // -a takes three values, so i + 3 must still index args; for example "-a realm
                    // bob secret" at i = 0 needs at least four arguments.
                    if (i + 3 < args.length) {
                        authInfoList.add(new AuthInfo(args[i + 1], args[i + 2], args[i + 3]));
                        i += 3;
                    } else {
                        usage();
                    }
                } else if (opt.equals("c")) {
                    // The pre-increment moves to the option's value, and the loop's own increment
                    // then steps past it.
                    if (++i < args.length) {
                        commandList.add(args[i]);
                    } else {
                        usage();
                    }
                } else if (opt.equals("e")) {
                    if (++i < args.length) {
                        encoding = args[i];
                    } else {
                        usage();
                    }
                } else if (opt.equals("f")) {
                    if (++i < args.length) {
                        commandFile = args[i];
                    } else {
                        usage();
                    }
                } else if (opt.equals("n")) {
                    verifyServer = false;
                } else if (opt.equals("t")) {
                    testMode = true;
                } else if (opt.equals("trace")) {
                    trace = true;
                } else if (opt.equals("u")) {
                    if (++i < args.length) {
                        uriEncoding = args[i];
                    } else {
                        usage();
                    }
                } else {
                    usage();
                }
            } else {
                if (serverURL == null) {
                    serverURL = arg;
                } else {
                    usage();
                }
            }
        }
        // The server URL is the one required argument.
        if (serverURL == null) {
            usage();
        }
    }

    private void initialize() {
        if (encoding != null) {
            try {
                // Replacing the writers here means all later output uses the chosen charset,
                // including the authenticator's prompts, because the authenticator is given stdout
                // afterwards.
                stdout = new PrintWriter(new OutputStreamWriter(System.out, encoding), true);
                stderr = new PrintWriter(new OutputStreamWriter(System.err, encoding), true);
            } catch (UnsupportedEncodingException ue) {
                error(Msg.msg("unsupportedEncoding", encoding));
            }
        }

        if (commandFile != null) {
            String contents = null;

            try {
                // The command file is read with the same encoding. error() exits the process, so
                // the split below never runs after a failed load.
                contents = FileUtil.loadString(new File(commandFile), encoding);
            } catch (IOException ioe) {
                error(Msg.msg("cannotLoadFile", commandFile, reason(ioe)));
            }

            // Blank lines and lines starting with # are dropped; the rest follow any -c commands
            // in file order.
            String[] lines = StringUtil.split(contents, '\n');

            for (String line : lines) {
                line = line.trim();

                if (line.length() > 0) {
                    if (line.charAt(0) != '#') {
                        commandList.add(line);
                    }
                }
            }
        }

        // Any command from -c or -f makes the run batch-only, and the authenticator below is then
        // created with prompting off.
        if (commandList.size() > 0) {
            interactive = false;
        }

        // Installed before the client is built so the JDK's HTTP connections can ask it for
        // credentials.
        Authenticator.setDefault(new CLIAuthenticator(authInfoList, interactive, stdout));

        try {
            URL url = URLUtil.newURL(serverURL);

            DAVClient.Settings settings = new DAVClient.Settings(uriEncoding,
                    false, DAVClient.DEFAULT_CONNECT_TIMEOUT,
                    DAVClient.DEFAULT_READ_TIMEOUT, verifyServer);

            davClientTool = new DAVClientTool(url, settings, this);
            davClientTool.setTrace(trace);
        } catch (Exception e) {
            e.printStackTrace();
            error(Msg.msg("cannotCreateClient", reason(e)));
        }
    }

    private void run() throws IOException {
        if (interactive) {
            final BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

            // The loop ends at end of input or on a line that is exactly q.
            while (true) {
                stdout.print(davClientTool.getCurrentCollection() + "> ");
                stdout.flush();

                String text = stdin.readLine();
                if (text == null) {
                    break;
                }

                text = text.trim();
                if (text.length() == 0 || text.charAt(0) == '#') {
                    continue;
                }

                if (text.equals("q")) {
                    break;
                }

                // A leading ? shows usage for the rest of the line, or the command summary when
                // the rest is empty. A leading ! runs the rest in a shell, and anything else goes
                // to the DAV tool.
                switch (text.charAt(0)) {
                    case '?':
                    printCommandUsage(text.substring(1).trim());
                    break;

                    case '!':
                    execShellCommand(text.substring(1).trim());
                    break;

                    default:
                    execCommand(text);
                    break;
                }
            }
        } else {
            for (String text : commandList) {
                boolean failureExpected = false;

                if (testMode) {
                    stdout.println("> " + text);
                }

                // A leading - marks a command expected to fail, so "-cmd" runs "cmd" and passes
                // only if it fails.
                if (text.startsWith("-")) {
                    failureExpected = true;
                    text = text.substring(1).trim();
                }

                boolean succeeded;

                if (text.startsWith("!")) {
                    text = text.substring(1).trim();
                    succeeded = execShellCommand(text);
                } else {
                    succeeded = execCommand(text);
                }

                // When the result differs from what was expected, an unexpected success prints a
                // message and exits with 2. An unexpected failure exits with 2 with no further
                // message.
                if (succeeded == failureExpected) {
                    if (succeeded) {
                        error(Msg.msg("commandFailureExpected", text));
                    }
                    System.exit(2);
                }
            }
        }
    }

    /**
     * A "time " prefix is stripped, and the rest is timed by wall clock and reported in seconds
     * with three decimals; for example, 1234 ms is shown as 1.234.
     */
    private boolean execCommand(String command) {
        boolean timed = false;

        if (command.startsWith("time ")) {
            timed = true;
            command = command.substring(5).trim();
        }

        long time0 = 0;
        if (timed) {
            time0 = System.currentTimeMillis();
        }

        boolean succeeded = davClientTool.execCommand(command);

        if (timed) {
            long time1 = System.currentTimeMillis();
            showMessage(Msg.msg("commandExecutionTime", command, format((time1 - time0) / 1e3, 3)), MessageType.INFO);
        }

        return succeeded;
    }

    /**
     * Runs the command in the tool's current directory, with this object as the console. An empty
     * command counts as success. status stays -1 when the call throws, so both an exception and a
     * non-zero exit status are reported and return false.
     */
    private boolean execShellCommand(String command) {
        if (command.length() == 0) {
            return true;
        }

        int status = -1;
        String error = null;
        try {
            status = SystemUtil.shellExec(command, null, davClientTool.getCurrentDirectory(), this);
        } catch (Exception e) {
            error = reason(e);
        }

        if (error != null) {
            showMessage(Msg.msg("shellCommandExecution", command, error), MessageType.ERROR);
        } else {
            if (status != 0) {
                showMessage(Msg.msg("shellCommandFailure", command, status), MessageType.ERROR);
            }
        }

        return (status == 0);
    }

    private void printCommandUsage(String command) {
        if (command.length() > 0) {
            stdout.println(davClientTool.getCommandUsage(command));
        } else {
            stdout.println(davClientTool.getCommandSummary());
        }
    }

    /**
     * Exits with status 1, so parse never returns after a bad argument.
     */
    private void usage() {
        stderr.println(Msg.msg("cliUsage"));
        System.exit(1);
    }

    /**
     * Callers rely on this never returning: it shows the message as an error, then exits with
     * status 2.
     */
    private void error(String message) {
        showMessage(message, MessageType.ERROR);
        System.exit(2);
    }

    private static String reason(Exception e) {
        return ThrowableUtil.reason(e);
    }

    /**
     * Setting both digit limits to n gives exactly n decimals with US grouping; for example,
     * 1234.5 with n = 3 becomes "1,234.500".
     */
    private String format(double value, int n) {
        numberFormat.setMinimumFractionDigits(n);
        numberFormat.setMaximumFractionDigits(n);

        return numberFormat.format(value);
    }

    @Override
    public void showMessage(String message, MessageType type) {
        PrintWriter out;
        // In test mode errors stay on stdout, so one stream captures commands, output and errors
        // in order.
        if (type == MessageType.ERROR && !testMode) {
            out = stderr;
        } else {
            out = stdout;
        }

        out.println(message);
    }

    /**
     * An IOException from run propagates out of main; a normal return ends with an explicit exit
     * status 0.
     */
    public static void main(String[] args) throws Exception {
        DAVClientCLI cli = new DAVClientCLI();

        cli.parse(args);
        cli.initialize();

        cli.run();

        System.exit(0);
    }
}
