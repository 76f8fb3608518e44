/*
 * Runs shell-like command lines against a WebDAV server through one DAVClient and writes results
 * and errors to a Console. execCommand splits a line into words, keeping quotes, then looks up the
 * first word as a command name or alias and hands the remaining words to a handler. Each handler
 * unquotes its arguments, resolves remote paths with normalizePath, checks resource types with
 * depth-0 PROPFIND requests, calls the client, and formats any listing for printResult. All
 * handlers share the current remote collection, the root collection, the current local directory,
 * the locking flag and the lock owner. Usage and argument errors are thrown as exceptions, which
 * execCommand reports to the console.
 */
package com.obdelio.davclient;

import com.obdelio.util.Console;
import com.obdelio.util.SystemUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A simple implementation of a command line tool that exercises
 * <code>DAVClient</code>.
 */
public class DAVClientTool implements Constants {
	/**
	 * Each constant pairs a command word, an optional alias and the argument synopsis shown by
	 * usage; the declaration order is also the order of the help listing built by getCommandList.
	 */
	private static enum Command {
		CD("cd", "[path]"),
		COPY("copy", "cp", "[-o|-O] [-r] src_path+ dst_path"),
		DELETE("delete", "rm", "[-r] path+"),
		GET("get", "[-r] [-v] src_path+ [dst_path]"),
		LCD("lcd", "[path]"),
		LLS("lls", "[-l] [-R] [path]"),
		LOCK("lock", "[-d] [-s] [-r] [-t timeout] path+"),
		LOCKS("locks", "-l | (-a|-r) path"),
		LPWD("lpwd", ""),
		LS("ls", "[-l] [-R] [path]"),
		MKCOL("mkcol", "path"),
		MOVE("move", "mv", "[-o|-O] src_path+ dst_path"),
		PROPFIND("propfind", "getp",
		    "[-d {0|1|inf}] [ -a | -n | ([-ns namespace] localname+)+ ] path"),
		PROPPATCH("proppatch", "setp",
		    "(-ns namespace ([-s|-r] localname [value])+)+ path"),
		PUT("put", "[-t mime_type] [-r] [-v] src_path+ [dst_path]"),
		PWD("pwd", ""),
		RMCOL("rmcol", "path"),
		SET("set", "[option [value]]"),
		UNLOCK("unlock", "path+ | -t token path");

		final String name;
		final String alias;
		final String args;

		Command(String name, String args) {
			this(name, null, args);
		}

		Command(String name, String alias, String args) {
			this.name = name;
			this.alias = alias;
			this.args = args;
		}

		/**
		 * Builds "name|alias args", or "name args" when there is no alias; for COPY this gives
		 * "copy|cp [-o|-O] [-r] src_path+ dst_path", and for LPWD, whose synopsis is empty, "lpwd
		 * " with a trailing space.
		 */
		String usage() {
			StringBuilder builder = new StringBuilder(name);
			if (alias != null)
				builder.append("|" + alias);
			builder.append(" " + args);
			return builder.toString();
		}
	}

	/**
	 * Maps every command word and alias to its constant and is filled once by the static block
	 * below; it ends with 24 keys: the 19 names plus the five aliases cp, rm, mv, getp and setp.
	 */
	private static final HashMap<String, Command> commands =
	    new HashMap<String, Command>();

	static {
		// Names and aliases share one key space, so a repeated word would make a later command
		// replace an earlier one; the words listed above are all distinct.
		for (Command command:Command.values()) {
			commands.put(command.name, command);
			if (command.alias != null)
				commands.put(command.alias, command);
		}
	}

	/**
	 * Both help texts are computed once at class initialization from Command.values(), so they do
	 * not depend on the commands map.
	 */
	private static final String commandList = getCommandList();
	private static final String commandAliases = getCommandAliases();

	/**
	 * Created by the constructor; every remote operation and the trace setting go through this
	 * client.
	 */
	private DAVClient davClient;
	private Console console;
	/**
	 * Set by the constructor when the top collection reports feature "2", the WebDAV compliance
	 * class that includes locking; lock and unlock refuse to run while it is false.
	 */
	private boolean lockingSupported;
	/**
	 * Owner string sent with new locks and matched by findLock; it stays null when locking is not
	 * supported.
	 */
	private String lockOwner;
	/**
	 * Base for relative local paths in get, put, lcd and lls; setCurrentDirectory stores it as an
	 * absolute file and lcd stores it canonical.
	 */
	private File currentDirectory;
	/**
	 * Top collection path reported by the client; normalizePath rejects any path outside it, and
	 * cd without an argument returns to it.
	 */
	private String rootCollection;
	/**
	 * normalizePath puts this before relative remote paths; pwd prints it, and put with a single
	 * path uploads into it.
	 */
	private String currentCollection; /* Always '/'-terminated */	

	//--------------------------------------------------------------------------

	/**
	 * Constructor. Calls <code>#DAVClientTool(URL,DAVClient.Settings,Console)
	 * </code> with the given <code>settings</code> set to
	 * <code>null</code>.
	 *
	 * @param url HTTP or HTTPS URL.
	 * @param console Console where result/error messages must be displayed.
	 *
	 */
	public DAVClientTool(URL url, Console console)
	    throws IOException, DAVException {
		this(url, null, console);
	}

	/**
	 * Constructor.
	 *
	 * @param url HTTP or HTTPS URL pointing to the top-collection that
	 * must be exercised when executing commands.
	 * @param settings Settings to be used by a newly created
	 * <code>DAVClient</code>. May be <code>null</code>.
	 * @param console Console where result/error messages must be displayed.
	 *
	 */
	public DAVClientTool(URL url, DAVClient.Settings settings, Console console)
	    throws IOException, DAVException {
		// The URL is split into parts for DAVClient; URL.getPort yields -1 when the URL names no
		// port, and that value is passed on unchanged.
		String protocol = url.getProtocol();
		String host = url.getHost();
		int port = url.getPort();
		String collectionPath = url.getPath();
		if (collectionPath.equals(""))
			collectionPath = "/";

		davClient = new DAVClient(protocol, host, port, collectionPath,
		    settings);

		this.console = console;

		// The feature strings come from the client; a single "2" among them enables the locking
		// commands.
		String[] features = davClient.getTopCollectionFeatures();
		for (String feature:features) {
			if (feature.equals("2")) {
				lockingSupported = true;
			}
		}

		if (lockingSupported)
			this.lockOwner = defaultLockOwner();

		// null selects the process working directory; if that is not a directory,
		// IllegalArgumentException is thrown here, after the client has already been created.
		setCurrentDirectory(null);
		rootCollection = davClient.getTopCollectionPath();
		currentCollection = rootCollection;
	}

	/**
	 * Enables/disables dumping of the headers of client requests and
	 * server responses to HTTP.
	 *
	 * @param yes <code>true</code>&nbsp;to dump client requests and
	 * server responses to HTTP; <code>false</code>&nbsp;to disable
	 * their dumping.
	 *
	 * @see #getTrace
	 */
	public void setTrace(boolean yes) {
		davClient.setTrace(yes);
	}

	/**
	 * Tells whether dumping of the headers of client requests and
	 * server responses to HTTP is enabled.
	 *
	 * @return <code>true</code>&nbsp;if dumping of the headers of client
	 * requests and server responses to HTTP is enabled;
	 * <code>false</code>&nbsp;otherwise.
	 */
	public boolean getTrace() {
		return davClient.getTrace();
	}

	/**
	 * Reads the JVM's user.name system property, which is null when that property is not set.
	 */
	private static String defaultLockOwner() {
		return System.getProperty("user.name");
	}

	/**
	 * Get by <code>help</code> command.
	 *
	 * @return The list of available commands and their aliases.
	 */
	public String getCommandSummary() {
		// Fills the "commandSummary" message with the two help texts precomputed at class
		// initialization.
		return Msg.msg("commandSummary", commandList, commandAliases);
	}

	/**
	 * Lays the command names out in columns that fit 78 characters, filled top to bottom and then
	 * left to right. The longest name, "proppatch", has 9 characters, giving a columnWidth of 11,
	 * 7 columns and, for 19 commands, 3 rows; row 0 prints commands 0, 3, 6, 9, 12, 15 and 18.
	 */
	private static String getCommandList() {
		int columnWidth = 0;

		StringWriter writer = new StringWriter();
		PrintWriter out = new PrintWriter(writer);

		Command[] values = Command.values();
		for (Command value:values) {
			int len = value.name.length();
			if (len > columnWidth)
				columnWidth = len;
		}
		// Adds two characters of padding per column; the format below prints them as leading
		// spaces before a name padded to the bare width.
		columnWidth += 2;

		int ncolumns = 78 / columnWidth;
		// Ceiling division: rows grows by one when the last column is only partly filled, for
		// example 19 / 7 = 2 with remainder 5, giving 3.
		int rows = (values.length / ncolumns);
		if (values.length % ncolumns != 0)
			++rows;

		String format = "  %-" + (columnWidth - 2) + "s";

		// A newline is printed only between rows, so the returned text has no trailing newline.
		for (int row=0; row<rows; ++row) {
			if (row > 0)
				out.println();

			// Stepping by rows picks one entry from each column, so entries run down the columns.
			for (int i=row; i<values.length; i+=rows) {
				out.printf(format, values[i].name);
			}
		}

		out.flush();
		out.close();

		return writer.toString();
	}

	/**
	 * With the current constants this yields "  cp=copy  rm=delete  mv=move  getp=propfind
	 * setp=proppatch", in declaration order.
	 */
	private static String getCommandAliases() {
		StringBuilder result = new StringBuilder();

		Command[] values = Command.values();
		for (Command value:values) {
			if (value.alias != null) {
				result.append("  ");
				result.append(value.alias);
				result.append("=");
				result.append(value.name);
			}
		}

		return result.toString();
	}

	/**
	 * Get by <code>help <em>command</em></code> command.
	 *
	 * @param command Name or alias of a registered command.
	 *
	 * @return The usage of the given command. Or an error message if
	 * <code>command</code> is unknown/unregistered.
	 */
	public String getCommandUsage(String command) {
		// Aliases resolve too, so "cp" and "copy" give the same usage text.
		Command cmd = commands.get(command);
		if (cmd != null) {
			return Msg.msg("commandUsage", cmd.usage());
		}

		// An unknown word gets the error text followed by the full summary, the same text
		// doExecCommand throws for an unknown command.
		return Msg.msg("unknownCommand", command) + "\n" +
		    Msg.msg("commandSummary", commandList, commandAliases);
	}

	/**
	 * Get current collection. This is the collection that the tool
	 * considers current for command execution. This is the collection which
	 * commands can be executed on.
	 *
	 * @return Current collection's URL path. Always ends with
	 * <code>'/'</code>.
	 *
	 * @see #setCurrentDirectory
	 * @see #execCommand
	 */
	public String getCurrentCollection() {
		return currentCollection;
	}

	/**
	 * Set current directory. The current directory is used by
	 * <code>get</code> and <code>put</code> commands.
	 *
	 * @param directory Directory that must become the tool's current
	 * directory. If <code>null</code>, this method has the same effect as
	 * passing <code>SystemUtil.currentWorkingDir()</code>.
	 *
	 * @see #getCurrentDirectory
	 *
	 * @exception IllegalArgumentException If <code>directory</code> is
	 * non-<code>null</code> and not a valid directory.
	 */
	public void setCurrentDirectory(File directory) {
		// The second null check keeps a null result from currentWorkingDir out of isDirectory and
		// turns that case into the exception instead.
		if (directory == null)
			directory = SystemUtil.currentWorkingDir();

		if (directory != null && directory.isDirectory()) {
			// The directory is stored as an absolute file but not canonicalized, unlike in lcd.
			currentDirectory = directory.getAbsoluteFile();
		} else {
			String msg = "'" + directory + "', not a directory";
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * Get the tool current directory.
	 *
	 * @return The tool current directory. Always absolute.
	 *
	 * @see #setCurrentDirectory
	 */
	public File getCurrentDirectory() {
		return currentDirectory;
	}

	/**
	 * Execute a command. Reports to the tool's console any error.
	 *
	 * @param commandLine A command entered by the user at the prompt.
	 * Cannot be <code>null</code>.
	 *
	 * @return <code>true</code>&nbsp;if command execution succeeded;
	 * <code>false</code>&nbsp;if an error occurred.
	 *
	 * @see #getCurrentCollection
	 */
	public boolean execCommand(String commandLine) {
		// Every exception, including the IllegalArgumentException that usage throws, is shown by
		// its toString, so the console message starts with the exception's class name.
		try {
			doExecCommand(commandLine);

		} catch (Exception ex) {
			reportError(ex.toString());
			return false;
		}

		return true;
	}

	/**
	 * Throws instead of reporting, so a caller can handle failures itself; execCommand is the
	 * wrapper that turns them into console errors.
	 */
	public void doExecCommand(String commandLine)
	    throws IOException, DAVException {
		// Quotes survive splitting, and each handler unquotes its own arguments; a blank or
		// whitespace-only line gives no words and does nothing.
		String[] words = splitCommand(commandLine);
		if (words.length == 0)
			return;

		// The first word is looked up exactly as typed, so matching is case-sensitive and "LS" is
		// unknown.
		Command command = commands.get(words[0]);
		if (command == null) {
			String msg = Msg.msg("unknownCommand", words[0]) + "\n" +
			    Msg.msg("commandSummary", commandList, commandAliases);
			throw new IllegalArgumentException(msg);
		}

		// The remaining words become the handler's arguments; for a command typed alone this array
		// is empty.
		String[] args = new String[words.length - 1];
		System.arraycopy(words, 1, args, 0, args.length);

		// Each handler either finishes or throws; usage errors come from usage(), which always
		// throws.
		switch (command) {
		case CD:
			cd(args);
			break;

		case COPY:
			copy(args);
			break;

		case DELETE:
			delete(args);
			break;

		case GET:
			get(args);
			break;

		case LCD:
			lcd(args);
			break;

		case LLS:
			lls(args);
			break;

		case LOCK:
			lock(args);
			break;

		case LOCKS:
			locks(args);
			break;

		case LPWD:
			lpwd(args);
			break;

		case LS:
			ls(args);
			break;

		case MKCOL:
			mkcol(args);
			break;

		case MOVE:
			move(args);
			break;

		case PROPFIND:
			propfind(args);
			break;

		case PROPPATCH:
			proppatch(args);
			break;

		case PUT:
			put(args);
			break;

		case PWD:
			pwd(args);
			break;

		case RMCOL:
			rmcol(args);
			break;

		case SET:
			set(args);
			break;

		case UNLOCK:
			unlock(args);
			break;
		}
	}

	/**
	 * currentCollection changes only after the server confirms that the target is a collection, so
	 * a failed cd leaves it as it was.
	 */
	private void cd(String[] args) throws IOException, DAVException {
		if (args.length > 1)
			usage(Command.CD);
		if (args.length > 0) {
			String path = unquoteArgument(args[0]);
			path = normalizePath(path);

			if (isCollection(path)) {
				// normalizePath returns paths without a trailing slash, so one is added to keep
				// the current collection '/'-terminated.
				currentCollection = path + "/";
			} else {
				String msg = Msg.msg("notACollection", path);
				throw new IllegalArgumentException(msg);
			}
		} else {
			currentCollection = rootCollection;
		}
	}

	/**
	 * Options may be grouped, as in "-or", and may appear among any number of paths; the last path
	 * is always the destination.
	 */
	private void copy(String[] args) throws IOException, DAVException {
		boolean overwrite = false;
		boolean exactDestination = false;
		boolean recursive = false;
		ArrayList<String> paths = new ArrayList<String>();

		for (String arg:args) {
			// Every word produced by splitCommand has at least one character, so charAt(0) always
			// has a character to read.
			if (arg.charAt(0) == '-') {
				int len = arg.length();
				for (int i=1; i<len; ++i) {
					switch (arg.charAt(i)) {
					case 'o':
						overwrite = true;
						break;
					// 'O' implies 'o', and it also makes an existing destination collection the
					// target itself instead of a member named after the source.
					case 'O':
						overwrite = true;
						exactDestination = true;
						break;
					case 'r':
						recursive = true;
						break;
					default:
						usage(Command.COPY);
					}
				}
			} else {
				String path = unquoteArgument(arg);
				path = normalizePath(path);
				paths.add(path);
			}
		}

		String source;

		// Fewer than two paths is a usage error; usage throws, so the fall-through into case 2
		// never runs.
		switch (paths.size()) {
		case 0:
		case 1:
			usage(Command.COPY);
			/* NOTREACHED */

		case 2:
			//Implicit 'everything-to-one-resource/collection'
			source = paths.get(0);
			// A collection source gets a trailing slash; baseName strips that slash again when the
			// destination name is built.
			if (isCollection(source))
				source += "/";
			String destination = paths.get(1);

			// resourcetype returns null for a destination the server does not report, and that
			// destination is then used exactly as given.
			Resourcetype resourcetype = resourcetype(destination);
			// With current collection /dav/ and collection docs, "cp a.txt docs" copies to
			// /dav/docs/a.txt, while "cp -O a.txt docs" targets /dav/docs/ itself.
			if (resourcetype != null && resourcetype.isCollection) {
				destination += "/";
				if (!exactDestination)
					destination += baseName(source);
			}

			davClient.copy(source, destination, overwrite, recursive);
			break;

		// With three or more paths the last must be an existing collection, and each source is
		// copied into it under its own base name; the first failing copy stops the rest, and
		// earlier copies stay in place.
		default:
			//Explicit 'everything-to-one-collection'
			String dstCollection = paths.remove(paths.size() - 1);

			if (!isCollection(dstCollection))
				throw new IllegalArgumentException(
				    Msg.msg("notACollection", dstCollection));

			dstCollection += "/";

			for (String src:paths) {
				source = src;
				if (isCollection(source))
					source += "/";
				destination = dstCollection + baseName(source);

				davClient.copy(source, destination, overwrite, recursive);
			}
			break;
		}
	}

	private void delete(String[] args) throws IOException, DAVException {
		boolean recursive = false;
		ArrayList<String> paths = new ArrayList<String>();

		for (String arg:args) {
			if (arg.charAt(0) == '-') {
				// Only the exact option "-r" is accepted; grouped forms such as "-rx" are usage
				// errors here.
				if (arg.substring(1).equals("r"))
					recursive = true;
				else
					usage(Command.DELETE);
			} else {
				String path = unquoteArgument(arg);
				path = normalizePath(path);
				paths.add(path);
			}
		}

		if (paths.size() == 0)
			usage(Command.DELETE);

		for (String path:paths) {
			// Collections need -r and are sent with a trailing slash; paths are checked and
			// deleted one by one, so a failure leaves the earlier deletions done.
			if (isCollection(path)) {
				if (!recursive) {
					String msg = Msg.msg("isCollection", path);
					throw new IllegalArgumentException(msg);
				}

				path += "/";
			}

			davClient.delete(path);
		}
	}

	/**
	 * Paths are only unquoted at first; normalization waits until their count is known, because
	 * with two or more paths the last one is a local path.
	 */
	private void get(String[] args) throws IOException, DAVException {
		boolean recursive = false;
		boolean verbose = false;
		ArrayList<String> paths = new ArrayList<String>();

		for (String arg:args) {
			if (arg.charAt(0) == '-') {
				int len = arg.length();
				for (int i=1; i<len; ++i) {
					switch (arg.charAt(i)) {
					case 'r':
						recursive = true;
						break;
					case 'v':
						verbose = true;
						break;
					default:
						usage(Command.GET);
					}
				}
			} else {
				String path = unquoteArgument(arg);
				paths.add(path);
			}
		}

		String path; //Source path
		File file; //Destination file (a regular file or a directory)

		switch (paths.size()) {
		case 0:
			usage(Command.GET);
			/* NOTREACHED */

		case 1:
			//Implicit 'one-resource/collection-to-current-directory'
			path = normalizePath(paths.get(0));
			// With one path, the download goes into currentDirectory under the remote base name,
			// so "get docs/a.txt" writes a.txt there.
			file = new File(currentDirectory, baseName(path));

			// Collections need -r; getCollection then receives the '/'-terminated path its
			// precondition requires.
			if (isCollection(path)) {
				if (!recursive)
					throw new IllegalArgumentException(
						Msg.msg("isCollection", path));

				getCollection(path + "/", file, verbose);
			} else {
				getResource(path, file, verbose);
			}
			break;

		case 2:
			//Explicit 'one-resource/collection-to-one-resource/collection'

			//Get path/file
			path = normalizePath(paths.get(0));
			// The local path is converted to the platform separator and resolved against
			// currentDirectory when it is relative.
			String filepath = checkFileSeparator(paths.get(1));
			file = new File(filepath);
			if (!file.isAbsolute())
				file = new File(currentDirectory, filepath);

			if (isCollection(path)) {
				if (!recursive)
					throw new IllegalArgumentException(
						Msg.msg("isCollection", path));

				// An existing local directory receives the collection as a subdirectory with the
				// same base name; a missing path becomes the name of the new directory itself; an
				// existing regular file is rejected.
				if (file.exists()) {
					if (!file.isDirectory())
						throw new IllegalArgumentException(
						    Msg.msg("invalidPath", filepath));

					file = new File(file, baseName(path));
				}

				getCollection(path + "/", file, verbose);
			} else {
				// A resource downloaded onto an existing directory lands inside it under its base
				// name; otherwise the file is the target itself and is overwritten.
				if (file.isDirectory())
					file = new File(file, baseName(path));

				getResource(path, file, verbose);
			}
			break;

		default:
			//Explicit 'everything-to-directory'

			//Get directory
			String dirpath = checkFileSeparator(paths.remove(paths.size() - 1));
			File directory = new File(dirpath);
			if (!directory.isAbsolute())
				directory = new File(currentDirectory, dirpath);
			if (!directory.isDirectory())
				throw new IllegalArgumentException(
				    Msg.msg("notADirectory", dirpath));

			for (String curpath:paths) {
				curpath = normalizePath(curpath);

				file = new File(directory, baseName(curpath));
				if (isCollection(curpath)) {
					if (!recursive)
						throw new IllegalArgumentException(
							Msg.msg("isCollection", curpath));

					getCollection(curpath + "/", file, verbose);
				} else {
					getResource(curpath, file, verbose);
				}
			}
		}
	}

	/**
	 * On a platform whose separator is '\\', "a/b" becomes "a\\b"; where the separator is '/', or
	 * for null input, the string comes back unchanged.
	 */
	private static final String checkFileSeparator(String path) {
		if (File.separatorChar != '/' && path != null) {
			if (path.indexOf('/') >= 0)
				path = path.replace('/', File.separatorChar);
		}

		return path;
	}

	//Precondition: 'path' is a collection (and is '/'-terminated).
	private void getCollection(String path, File directory, boolean verbose)
	    throws IOException, DAVException {
		// The short listing fetches only resourcetype, which is all that is needed to tell
		// resources from collections.
		Collection collection = listCollection(path, false);
		Resource[] members = collection.members;

		//Make sure directory is a local directory.
		//Create it if it does not exist.

		if (!directory.isDirectory()) {
			if (verbose)
				printMessage(
				    Msg.msg("creatingDirectory", directory.getCanonicalPath()));

			// mkdir creates only the last level, so a missing parent directory makes it fail and
			// the IOException is thrown.
			if (!directory.mkdir())
				throw new IOException(
				    Msg.msg("cannotCreateDirectory", directory.getCanonicalPath()));
		}

		//First process (immediate) resource members of the collection.

		for (Resource resource:members) {
			// Resources are downloaded first and subcollections after them, so all files of one
			// level are written before recursion goes deeper.
			if (!resource.isCollection) {
				String resource_path;

				resource_path = path + resource.name;
				// Resource names carry no trailing slash, so path plus name is the resource's own
				// path, and the name is used unchanged for the local file.
				getResource(resource_path, memberFile(directory, resource.name),
				    verbose);
			}
		}

		//Then process (immediate) collection members.

		for (Resource resource:members) {
			// Collection member names end with '/', which keeps collection_path '/'-terminated for
			// the recursive call, while trim drops that slash for the local directory name.
			if (resource.isCollection) {
				String collection_path = path + resource.name;
				getCollection(collection_path,
				    memberFile(directory, trim(resource.name)), verbose);
			}
		}
	}

	/**
	 * Rejects names that are empty, "." or "..", that contain '/' or the local separator, or that
	 * are absolute, so the returned file is always a direct child of directory; the names come
	 * from the server's listing.
	 */
	private static File memberFile(File directory, String name)
	    throws IOException {
		if (name.length() == 0 || name.equals(".") || name.equals("..") ||
		    name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0 ||
		    new File(name).isAbsolute())
			throw new IOException(Msg.msg("invalidPath", name));

		return new File(directory, name);
	}

	//Precondition: 'path' is a resource (and is not '/'-terminated).
	private void getResource(String path, File file, boolean verbose)
	    throws IOException, DAVException {
		// The server request comes before the verbose message, so a failed get prints no download
		// line.
		Content content = davClient.get(path);

		if (verbose) {
			printMessage(Msg.msg("downloadingResource", path,
				file.getCanonicalPath()));
		}

		InputStream in = null;
		BufferedOutputStream out = null;

		try {
			in = content.openContent();
			// FileOutputStream creates the target or truncates an existing one before any bytes
			// are copied.
			out = new BufferedOutputStream(new FileOutputStream(file));

			byte[] buffer = new byte[4096];
			int n;

			// read returns -1 only at the end of the stream; a count of 0 writes nothing and the
			// loop continues.
			while ((n = in.read(buffer, 0, buffer.length)) >= 0)
				out.write(buffer, 0, n);

			out.flush();

		} finally {
			// Both streams are closed whether or not the copy succeeded, the output stream first.
			if (out != null)
				out.close();
			if (in != null)
				in.close();
		}
	}

	/**
	 * Without an argument the home directory is used. A relative path is resolved against
	 * currentDirectory, so ".." from /home/u/src gives /home/u/src/.., which getCanonicalFile then
	 * turns into /home/u.
	 */
	private void lcd(String[] args) throws IOException {
		if (args.length > 1)
			usage(Command.LCD);

		File newCurrentDirectory;

		if (args.length > 0) {
			String path = unquoteArgument(args[0]);
			path = checkFileSeparator(path);

			newCurrentDirectory = new File(path);
			if (!newCurrentDirectory.isAbsolute())
				newCurrentDirectory = new File(currentDirectory, path);

			if (!newCurrentDirectory.isDirectory())
				throw new IOException(Msg.msg("invalidPath", path));

		} else {
			newCurrentDirectory = SystemUtil.homeDir();
			if (newCurrentDirectory == null)
				throw new IOException(Msg.msg("noHomeDirectory"));
		}

		currentDirectory = newCurrentDirectory.getCanonicalFile();
	}

	/**
	 * Flags may be grouped, as in "-lR", and may appear anywhere; at most one directory argument
	 * is accepted.
	 */
	private void lls(String[] args) throws IOException {
		File directory = null;
		boolean recursive = false;
		boolean longFormat = false;

		for (String arg:args) {
			if (arg.charAt(0) == '-') {
				int len = arg.length();
				for (int i=1; i<len; ++i) {
					switch (arg.charAt(i)) {
					case 'R':
						recursive = true;
						break;
					case 'l':
						longFormat = true;
						break;
					default:
						usage(Command.LLS);
					}
				}
			} else {
				if (directory != null)
					usage(Command.LLS); //Implicit "only one directory"

				String path = unquoteArgument(arg);
				path = checkFileSeparator(path);

				directory = new File(path);
				if (!directory.isAbsolute())
					directory = new File(currentDirectory, path);

				if (!directory.isDirectory())
					throw new IOException(Msg.msg("invalidPath", path));

				// The canonical form is used so the listing heading shows a resolved path.
				directory = directory.getCanonicalFile();
			}
		}

		if (directory == null)
			directory = currentDirectory;

		ArrayList<Directory> list = new ArrayList<Directory>();

		// A recursive listing gathers one Directory per visited directory in depth-first
		// pre-order: a directory, then each subdirectory's whole tree in sorted order.
		if (recursive)
			listDirectory(directory, list);
		else
			list.add(listDirectory(directory));

		int nlist = list.size();

		for (int i=0; i<nlist; ++i) {
			StringWriter writer = new StringWriter();
			PrintWriter out = new PrintWriter(writer);

			Directory dir = list.get(i);

			// A blank line separates directory listings, with none before the first.
			if (i > 0)
				out.println();
			out.println(dir.path + ":");

			File[] files = dir.files;

			// Widths come from the widest name and from the largest size among non-directories; a
			// widest name of 8 and a largest size of 12345 give "%s  %-8s  %5d  %s\n".
			if (longFormat) {
				int filenameWidth = 0; //Widest file name
				long largestFileSize = 0L;

				for (File file:files) {
					int len = file.getName().length();
					if (len > filenameWidth)
						filenameWidth = len;

					if (!file.isDirectory()) {
						long size = file.length();
						if (size > largestFileSize)
							largestFileSize = size;
					}
				}

				int filesizeWidth = Long.toString(largestFileSize).length();
				String format = "%s  %-" + filenameWidth + "s  %" +
				    filesizeWidth + "d  %s\n";

				for (File file:files) {
					// The field shows 'd' for a directory, then 'r' and 'w' for readability and
					// writability, so a readable, read-only file shows "-r-".
					char[] perms = { '-', '-', '-' };
					String date;
					long size;

					// Times are in the JVM default time zone at minute precision;
					// File.lastModified gives 0 when the time cannot be read, which prints as the
					// epoch.
					date = listingDateFormat.format(new Date(file.lastModified()));

					size = 0L;
					if (file.isDirectory())
						perms[0] = 'd';
					else
						size = file.length();

					if (file.canRead())
						perms[1] = 'r';
					if (file.canWrite())
						perms[2] = 'w';

					out.printf(format, new String(perms), file.getName(),
					    size, date);
				}
			} else {
				int columnWidth = 0; //Longest file name plus '/'
				for (File file:files) {
					int len = file.getName().length();
					// The extra character is for the File.separator that the column layout below
					// appends to directory names.
					if (file.isDirectory())
						++len;

					if (len > columnWidth)
						columnWidth = len;
				}
				columnWidth += 2;

				// ncolumns holds the number of columns that fit in 78 characters. For example, a
				// widest name of 10 gives a columnWidth of 12 and 6 columns, and 20 entries then
				// need 4 rows. Entry j prints in row j % rows, so entries run down the columns.
				int ncolumns = 78 / columnWidth;
				// When fewer than two columns fit, names print one per line, without the separator
				// that the column layout appends to directories.
				if (ncolumns <= 1) {
					for (File file:files)
						out.println(file.getName());
				} else {
					int rows = (files.length / ncolumns);
					if (files.length % ncolumns != 0)
						++rows;

					String format = "  %-"+ (columnWidth - 2) + "s";

					for (int row=0; row<rows; ++row) {
						for (int j=row; j<files.length; j+=rows) {
							String filename = files[j].getName();
							if (files[j].isDirectory())
								filename += File.separator;

							out.printf(format, filename);
						}

						// Unlike the help listing, each row ends with a newline; the last one is
						// trimmed below.
						out.println();
					}
				}
			}

			out.flush();
			out.close();

			//Remove extra NL
			StringBuffer buffer = writer.getBuffer();
			// The heading println ensures the buffer ends with a newline even for an empty
			// directory, so dropping one character always drops a newline.
			buffer.setLength(buffer.length() - 1);

			printResult(writer.toString());
		}
	}

	/**
	 * listFiles returns null when the directory cannot be read, and that is turned into an
	 * IOException.
	 */
	private Directory listDirectory(File directory)
	    throws IOException {
		assert(directory.isDirectory());

		String path = directory.getCanonicalPath();

		File[] files = directory.listFiles();
		if (files == null)
			throw new IOException(Msg.msg("cannotListDirectory", path));

		// Entries are sorted by File's natural order, which compares abstract pathnames in a
		// platform-dependent way.
		Arrays.sort(files);

		return new Directory(path, files);
	}

	/**
	 * Adds this directory and then, recursively, every subdirectory in sorted order, following
	 * symbolic links the same way File.isDirectory does.
	 */
	private void listDirectory(File directory, ArrayList<Directory> list)
	    throws IOException {
		Directory dir = listDirectory(directory);
		list.add(dir);

		for (File element:dir.files) {
			if (element.isDirectory())
				listDirectory(element, list);
		}
	}

	//--------------------------------------------------------------------------

	private static class Directory {
		/**
		 * Holds a canonical directory path with its sorted entries, as built by listDirectory.
		 */
		String path;
		File[] files;

		Directory(String path, File[] files) {
			this.path = path;
			this.files = files;
		}
	}

	//--------------------------------------------------------------------------

	private void lock(String[] args) throws IOException, DAVException {
		boolean deep = false;
		boolean shared = false;
		boolean renewal = false;
		int timeout = 0;
		ArrayList<String> paths = new ArrayList<String>();

		// The check comes before any parsing, so without locking support even a malformed lock
		// command reports only that locking is unsupported.
		if (!lockingSupported)
			throw new IOException(Msg.msg("lockingNotSupported"));

		// Options must be separate words here: "-ds" is a usage error, unlike in ls and lls.
		for (int i=0; i<args.length; ++i) {
			if (args[i].charAt(0) == '-') {
				String option = args[i].substring(1);

				if (option.equals("d")) {
					deep = true;

				} else if (option.equals("r")) {
					renewal = true;

				} else if (option.equals("s")) {
					shared = true;

				} else if (option.equals("t")) {
					++i;
					if (i < args.length) {
						// -1 marks an unparsable value, so "-t abc" and "-t -5" both fail the
						// check below, while "-t 0" passes; 0 is also the timeout when -t is
						// absent.
						timeout = -1;
						try {
							timeout = Integer.parseInt(args[i]);
						} catch (NumberFormatException ex) {
						}
						if (timeout < 0)
							throw new IllegalArgumentException(
							    Msg.msg("illegalValue", "timeout", args[i]));
					} else {
						usage(Command.LOCK);
					}

				} else {
					usage(Command.LOCK);
				}
			} else {
				String path = unquoteArgument(args[i]);
				path = normalizePath(path);

				// Existing collections get a trailing slash; a path the server does not report is
				// sent as given, without a slash.
				Resourcetype resourcetype = resourcetype(path);
				if (resourcetype != null && resourcetype.isCollection)
					path += "/";

				paths.add(path);
			}
		}

		if (paths.size() == 0)
			usage(Command.LOCK);

		for (String path:paths) {
			// With -r each path is renewed through relock; a null result means no lock was found
			// for that path, and any earlier paths have already been renewed.
			if (renewal) {
				Lock lock = davClient.relock(path, timeout);
				if (lock == null) {
					throw new IllegalArgumentException(Msg.msg("notLocked", path));
				}
			} else {
				// Otherwise a new lock is requested with the parsed flags and timeout and with
				// lockOwner.
				davClient.lock(path, shared, deep, timeout, lockOwner);
			}
		}
	}

	/**
	 * Exactly one mode applies: -l prints the client's locks, -a registers a server lock on the
	 * path with the client, and -r calls removeLock for the path.
	 */
	private void locks(String[] args) throws IOException, DAVException {
		boolean list = false;
		boolean add = false;
		boolean remove = false;
		String path = null;

		for (int i=0; i<args.length; ++i) {
			String arg = args[i];

			if (arg.startsWith("-")) {
				String option = arg.substring(1);

				if (option.equals("a")) {
					add = true;
				} else if (option.equals("l")) {
					list = true;
				} else if (option.equals("r")) {
					remove = true;
				} else
					usage(Command.LOCKS);
			} else {
				if (path != null)
					usage(Command.LOCKS); //Implicit one-path only

				path = unquoteArgument(arg);
				path = normalizePath(path);

				Resourcetype resourcetype = resourcetype(path);
				if (resourcetype != null && resourcetype.isCollection)
					path += "/";
			}
		}

		if (list) {
			// -l must be the only argument, so "-l path" and "-l -l" are usage errors.
			if (args.length != 1)
				usage(Command.LOCKS);

			listLocks();
		} else if (add) {
			// list is already false in this branch; the check rejects combining -a with -r and a
			// missing path.
			if (list || remove || path == null)
				usage(Command.LOCKS);

			//--

			Lock lock = davClient.getLock(path);
			// If the client already has a lock for the path nothing happens; otherwise findLock
			// searches the server's lockdiscovery.
			if (lock == null) {
				lock = findLock(path);
				if (lock == null) {
					throw new IllegalArgumentException(
					    Msg.msg("notLocked", path));
				}

				davClient.putLock(lock);
			}
		} else if (remove) {
			if (list || add || path == null)
				usage(Command.LOCKS);

			davClient.removeLock(path);
		} else {
			usage(Command.LOCKS);
		}
	}

	/**
	 * Prints nothing at all when the client holds no locks, so the newline trim below always finds
	 * at least one line.
	 */
	private void listLocks() {
		int resourceLen = 0;
		int timeout = 0;

		StringWriter writer = new StringWriter();
		PrintWriter out = new PrintWriter(writer);

		Lock[] locks = davClient.getAllLocks();
		if (locks.length == 0)
			return;
		if (locks.length > 1)
			Arrays.sort(locks, lockComparator);

		for (Lock lock:locks) {
			int len = lock.resource.length();
			if (len > resourceLen)
				resourceLen = len;

			int t = lock.getTimeout();
			if (t > timeout)
				timeout = t;
		}

		int timeoutLen = Integer.toString(timeout).length();

		// A longest resource of 10 characters and a largest timeout of 3600 give "  %-10s  %c
		// %4d\n".
		String format = "  %-" + resourceLen + "s  %c  %" + timeoutLen + "d\n";

		for (Lock lock:locks) {
			// 'x' means exclusive and 's' shared, upper case when deep, so "S" is a deep shared
			// lock.
			char type = 'x';

			if (lock.isShared)
				type = 's';
			if (lock.isDeep)
				type = Character.toUpperCase(type);

			out.printf(format, lock.resource, type, lock.getTimeout());
		}

		out.flush();
		out.close();

		//Remove extra NL
		StringBuffer buffer = writer.getBuffer();
		buffer.setLength(buffer.length() - 1);

		printResult(writer.toString());
	}

	/**
	 * Orders locks by plain string comparison of their resource paths.
	 */
	private static final Comparator<Lock> lockComparator =
		new Comparator<Lock>() {
			public int compare(Lock a, Lock b) {
				return a.resource.compareTo(b.resource);
			}
		};

	//--- Implicit lock search

	private Lock findLock(String path) throws IOException, DAVException {
		// Prefers the first lock whose owner equals lockOwner and otherwise falls back to the
		// first lock listed; it returns null when the path has no locks, and with a null lockOwner
		// no owner matches.
		Lock firstOwnedLock = null;

		Lock[] locks = getLocks(path);
		if (locks.length > 0) {
			int i;
			for (i=0; i<locks.length; ++i) {
				if (locks[i].owner != null &&
				    locks[i].owner.equals(lockOwner)) {
					firstOwnedLock = locks[i];
					break;
				}
			}

			if (firstOwnedLock == null)
				firstOwnedLock = locks[0];

			return firstOwnedLock;
		}

		return firstOwnedLock;
	}

	/**
	 * Makes a depth-0 PROPFIND for lockdiscovery and reads only the first property list; a missing
	 * value is a bad response, and without locking support an empty array is returned without
	 * contacting the server.
	 */
	private Lock[] getLocks(String path) throws IOException, DAVException {
		Lock[] locks = null;

		QName[] names = { LOCKDISCOVERY_PROP };

		if (lockingSupported) {
			PropertyList[] proplists = davClient.propfind(path, names, 0);
			if (proplists.length > 0)
				locks = (Lock[]) getValue(LOCKDISCOVERY_PROP,
				    proplists[0].properties);

			if (locks == null)
				throw new IOException(Msg.msg("badServerResponse", "propfind"));

		} else {
			locks = new Lock[0];
		}

		return locks;
	}

	//-------------------------------------------------------------------------

	private void lpwd(String[] args) throws IOException {
		// lpwd takes no arguments; it prints the canonical form of currentDirectory.
		if (args.length > 0)
			usage(Command.LPWD);

		printResult(currentDirectory.getCanonicalPath());
	}

	/**
	 * The remote counterpart of lls: one optional collection, defaulting to currentCollection, and
	 * the same grouped -l and -R flags.
	 */
	private void ls(String[] args) throws IOException, DAVException {
		String path = null;
		boolean recursive = false;
		boolean longFormat = false;

		for (String arg:args) {
			if (arg.charAt(0) == '-') {
				int len = arg.length();
				for (int i=1; i<len; ++i) {
					switch (arg.charAt(i)) {
					case 'R':
						recursive = true;
						break;
					case 'l':
						longFormat = true;
						break;
					default:
						usage(Command.LS);
					}
				}
			} else {
				// A second path is a usage error, and a path that is not a collection is rejected
				// before anything is listed.
				if (path != null)
					usage(Command.LS); //Implicit "only one collection"

				path = unquoteArgument(arg);
				path = normalizePath(path);

				if (isCollection(path)) {
					path = path + "/";
				} else {
					String msg = Msg.msg("notACollection", path);
					throw new IllegalArgumentException(msg);
				}
			}
		}

		if (path == null)
			path = currentCollection;

		ArrayList<Collection> list = new ArrayList<Collection>();

		// A recursive listing makes one depth-1 PROPFIND per collection and visits the
		// subcollections depth-first.
		if (recursive)
			listCollection(path, list, longFormat);
		else
			list.add(listCollection(path, longFormat));

		int nlist = list.size();

		for (int i=0; i<nlist; ++i) {
			StringWriter writer = new StringWriter();
			PrintWriter out = new PrintWriter(writer);

			Collection collection = list.get(i);

			if (i > 0)
				out.println();
			out.println(collection.path + ":");

			Resource[] resources = collection.members;

			// Sizes default to 0 for members without getcontentlength, so the size column is
			// always numeric.
			if (longFormat) {
				int nameWidth = 0; //Widest resource's name
				long largestSize = 0L;

				for (Resource resource:resources) {
					int len = resource.name.length();
					if (len > nameWidth)
						nameWidth = len;

					long size = resource.size;
					if (size > largestSize)
						largestSize = size;
				}

				int sizeWidth = Long.toString(largestSize).length();
				String format = "%c  %-" + nameWidth + "s  %" + sizeWidth +
				    "d  %s\n";

				for (Resource resource:resources) {
					char lockType = ' ';
					String date = listingDateFormat.format(resource.date);

					// Only the first lock of a resource sets the marker; an unlocked resource
					// shows a space.
					if (resource.locks.length > 0) {
						if (resource.locks[0].isShared)
							lockType = 's';
						else
							lockType = 'x';
						if (resource.locks[0].isDeep)
							lockType = Character.toUpperCase(lockType);
					}

					out.printf(format, lockType,
					    resource.name, resource.size, date);
				}
			} else {
				// Collection names already end with '/', so that slash counts toward the column
				// width.
				int columnWidth = 0;
				for (Resource resource:resources) {
					int len = resource.name.length();
					if (len > columnWidth)
						columnWidth = len;
				}
				columnWidth += 2;

				int ncolumns = 78 / columnWidth;
				if (ncolumns <= 1) {
					for (Resource resource:resources)
						out.println(resource.name);
				} else {
					int rows = (resources.length / ncolumns);
					if (resources.length % ncolumns != 0)
						++rows;

					String format = "  %-" + (columnWidth - 2) + "s";

					for (int row=0; row<rows; ++row) {
						for (int j=row; j<resources.length; j+=rows)
							out.printf(format, resources[j].name);
						out.println();
					}
				}
			}

			out.flush();
			out.close();

			//Remove extra NL
			StringBuffer buffer = writer.getBuffer();
			buffer.setLength(buffer.length() - 1);

			printResult(writer.toString());
		}
	}
	
	/**
	 * Minute precision in the JVM default time zone; ls and lls share this formatter.
	 */
	private static final SimpleDateFormat listingDateFormat =
	    new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/* Returns the collection's members, the collection itself excluded.
	 */
	//Precondition: 'path' is a collection (and is '/'-terminated).
	//Postcondition: All collection members are '/'-terminated.
	private Collection listCollection(String path, boolean longFormat)
	    throws IOException, DAVException {
		// The assert checks the '/'-terminated precondition only when assertions are enabled.
		assert(path.endsWith("/"));

		ArrayList<Resource> list = new ArrayList<Resource>();

		QName[] names = { RESOURCETYPE_PROP };
		// The long format asks for all properties to fill in size, date and locks; otherwise only
		// resourcetype is requested.
		if (longFormat)
			names = ALL_PROPERTIES;

		PropertyList[] proplists = davClient.propfind(path, names, 1);

		if (longFormat) {
			for (PropertyList proplist:proplists) {
				// The response also describes the collection itself; an entry whose resource path
				// is no longer than the requested path is taken to be that entry and skipped, so
				// for "/dav/docs/" the entry "/dav/docs/a.txt" is kept.
				if (proplist.resource.length() > path.length()) { //Not self
					list.add(getResourceInfo(proplist));
				}
			}
		} else {
			Property[] properties;
			Resource resource;

			for (PropertyList proplist:proplists) {
				properties = proplist.properties;

				if (proplist.resource.length() > path.length()) { //Not self
					Resourcetype resourcetype;

					resourcetype =
					    (Resourcetype) getValue(RESOURCETYPE_PROP, properties);
					if (resourcetype == null)
						throw new IOException(
						    Msg.msg("badServerResponse", "propfind"));

					// baseName strips any trailing slash from a member's href, so the name is bare
					// until the slash is added back after sorting.
					resource = new Resource(baseName(proplist.resource));
					resource.isCollection = resourcetype.isCollection;
					list.add(resource);
				}
			}
		}

		Resource[] members = list.toArray(new Resource[list.size()]);
		// Sorting before the slashes are appended orders members by bare name.
		Arrays.sort(members);

		for (Resource member:members) {
			if (member.isCollection)
				member.name += "/";
		}

		return new Collection(path, members);
	}

	//Precondition: 'path' is a collection (and is '/'-terminated).
	//Postcondition: All collection members and collection's path are
	//'/'-terminated.
	private void listCollection(String path, ArrayList<Collection> list,
	    boolean longFormat)
	    throws IOException, DAVException {
		// Adds this collection and then, depth-first, each member collection; member names end
		// with '/', so each sub-path keeps the precondition.
		Collection collection = listCollection(path, longFormat);
		list.add(collection);

		for (Resource member:collection.members) {
			if (member.isCollection) {
				String submember = path + member.name;
				listCollection(submember, list, longFormat);
			}
		}
	}

	/**
	 * Missing properties fall back to defaults: not a collection, size 0, date at the epoch and no
	 * locks, so the long listing never meets null.
	 */
	private Resource getResourceInfo(PropertyList proplist)
	    throws IOException, DAVException {
		Resource resource = new Resource(baseName(proplist.resource));

		Property[] properties = proplist.properties;

		Resourcetype resourcetype =
		    (Resourcetype) getValue(RESOURCETYPE_PROP, properties);
		if (resourcetype != null)
			resource.isCollection = resourcetype.isCollection;

		Long length = (Long) getValue(GETCONTENTLENGTH_PROP, properties);
		if (length != null)
			resource.size = length.longValue();

		Date date = (Date) getValue(GETLASTMODIFIED_PROP, properties);
		if (date != null)
			resource.date = date;
		else
			resource.date = new Date(0L);

		Lock[] locks = (Lock[]) getValue(LOCKDISCOVERY_PROP, properties);
		if (locks == null)
			locks = new Lock[0];
		resource.locks = locks;

		return resource;
	}

	/**
	 * Matches by namespace URI and local part, ignoring any prefix, and returns the first match;
	 * null means the property is absent or its value is null.
	 */
	private static Object getValue(QName name, Property[] properties) {
		String namespace = name.getNamespaceURI();
		String localname = name.getLocalPart();

		for (Property property:properties) {
			if (property.name.getNamespaceURI().equals(namespace) &&
			    property.name.getLocalPart().equals(localname)) {
				return property.value;
			}
		}

		return null;
	}

	//--------------------------------------------------------------------------

	private static class Collection {
		String path; //'/'-terminated
		Resource[] members; //collections '/'-terminated

		Collection(String path, Resource[] members) {
			this.path = path;
			this.members = members;
		}
	}

	/**
	 * The natural order is String.compareTo on names, which compares UTF-16 code units, so "B"
	 * sorts before "a".
	 */
	private static class Resource implements Comparable<Resource> {
		String name;
		boolean isCollection;
		long size;
		String type;
		Date date;

		Lock[] locks;

		Resource(String name) {
			this.name = name;
		}

		public int compareTo(Resource resource) {
			return this.name.compareTo(resource.name);
		}
	}

	//--------------------------------------------------------------------------

	private void mkcol(String[] args) throws IOException, DAVException {
		// Exactly one path is accepted, and it is sent without a trailing slash.
		if (args.length != 1)
			usage(Command.MKCOL);

		String path = unquoteArgument(args[0]);
		path = normalizePath(path);

		davClient.mkcol(path);
	}

	/**
	 * Same argument rules and destination naming as copy, except that there is no -r option.
	 */
	private void move(String[] args) throws IOException, DAVException {
		boolean overwrite = false;
		boolean exactDestination = false;
		ArrayList<String> paths = new ArrayList<String>();

		for (String arg:args) {
			if (arg.charAt(0) == '-') {
				int len = arg.length();
				for (int i=1; i<len; ++i) {
					switch (arg.charAt(i)) {
					case 'o':
						overwrite = true;
						break;
					case 'O':
						overwrite = true;
						exactDestination = true;
						break;
					default:
						usage(Command.MOVE);
					}
				}
			} else {
				String path = unquoteArgument(arg);
				path = normalizePath(path);
				paths.add(path);
			}
		}

		String source;

		switch (paths.size()) {
		case 0:
		case 1:
			usage(Command.MOVE);
			/* NOTREACHED */

		case 2:
			//Implicit everything-to-one-resource/collection
			source = paths.get(0);
			if (isCollection(source))
				source += "/";
			String destination = paths.get(1);

			Resourcetype resourcetype = resourcetype(destination);
			if (resourcetype != null && resourcetype.isCollection) {
				destination += "/";
				if (!exactDestination)
					destination += baseName(source);
			}

			davClient.move(source, destination, overwrite);
			break;

		default:
			//Explicit everything-to-one-collection
			String dstCollection = paths.remove(paths.size() - 1);

			if (!isCollection(dstCollection))
				throw new IllegalArgumentException(
				    Msg.msg("notACollection", dstCollection));

			dstCollection += "/";

			for (String src:paths) {
				source = src;
				if (isCollection(source))
					source += "/";
				destination = dstCollection + baseName(source);

				davClient.move(source, destination, overwrite);
			}
			break;
		}
	}

	private void propfind(String[] args) throws IOException, DAVException {
		int depth = 0;
		// Names given without -ns are in DAV_NS; -ns sets the namespace for all following names
		// until the next -ns.
		String namespace = DAV_NS;

		QName[] selectedProperties = null;
		ArrayList<QName> propertyList = new ArrayList<QName>();

		if (args.length == 0)
			usage(Command.PROPFIND);

		// The loop stops before the final word, so that word is never read as an option or a name;
		// "-d" or "-ns" as the second-to-last word leaves no value and is a usage error.
		for (int i=0, n=(args.length - 1); i<n; ++i) {
			if (args[i].equals("-d")) {
				++i;
				if (i < n) {
					if (args[i].equals("0")) {
						depth = 0;
					} else if (args[i].equals("1")) {
						depth = 1;
					} else if (args[i].equals("inf")) {
						// The word "inf" is passed to the client as depth 2.
						depth = 2;
					} else {
						usage(Command.PROPFIND);
					}
				} else {
					usage(Command.PROPFIND);
				}
			} else if (args[i].equals("-a")) {
				// -a and -n override any listed names, whatever their position, and the later of
				// the two wins: "getp foo -a /x" asks for all properties.
				selectedProperties = ALL_PROPERTIES;
			} else if (args[i].equals("-n")) {
				selectedProperties = PROPERTY_NAMES;
			} else if (args[i].equals("-ns")) {
				++i;
				if (i < n) {
					namespace = unquoteArgument(args[i]);
				} else {
					usage(Command.PROPFIND);
				}
			} else {
				String property = unquoteArgument(args[i]);
				QName name = new QName(namespace, property);

				propertyList.add(name);
			}
		}

		if (selectedProperties == null) {
			if (propertyList.size() > 0) {
				selectedProperties = propertyList.toArray(
				    new QName[propertyList.size()]);
			} else {
				// Without -a, -n or any names, all properties are requested.
				selectedProperties = ALL_PROPERTIES;
			}
		}

		//---

		String path = args[args.length - 1];
		path = unquoteArgument(path);
		path = normalizePath(path);

		PropertyList[] proplists = davClient.propfind(path,
		    selectedProperties, depth);

		//---

		for (int i=0; i<proplists.length; ++i) {
			int propertyWidth = 0;
			Property[] properties = proplists[i].properties;

			StringWriter writer = new StringWriter();
			PrintWriter out = new PrintWriter(writer);

			// Properties are sorted in place by namespace and then by local name.
			Arrays.sort(properties, propertyComparator);

			if (i > 0)
				out.println();
			out.println(proplists[i].resource + ":");

			for (Property property:properties) {
				// For a namespaced name, QName.toString gives "{ns}local", which is two characters
				// longer than ns plus local, so adding 2 lets the widest such name fill its column
				// exactly.
				int len = property.name.getNamespaceURI().length() +
				    property.name.getLocalPart().length();
				if (len > propertyWidth)
					propertyWidth = len;
			}
			propertyWidth += 2;

			String format = "  %-" + propertyWidth + "s";

			for (Property property:properties) {
				out.printf(format, property.name.toString());
				if (property.value != null) {
					Object object = property.value;
					// Dates here include seconds and are printed in GMT, unlike ls listings.
					if (object instanceof Date)
						object = propertyDateFormat.format((Date) object);

					out.print(" = ");
					printPropertyValue(object, out);
				}

				out.println();
			}

			out.flush();
			out.close();

			//Remove extra NL
			StringBuffer buffer = writer.getBuffer();
			buffer.setLength(buffer.length() - 1);

			printResult(writer.toString());
		}
	}

	/**
	 * Orders properties by namespace URI first and by local part within a namespace.
	 */
	private static final Comparator<Property> propertyComparator =
		new Comparator<Property>() {
			public int compare(Property a, Property b) {
				QName an = a.name;
				QName bn = b.name;

				String ans = an.getNamespaceURI();
				String bns = bn.getNamespaceURI();

				if (ans.equals(bns)) {
					return an.getLocalPart().compareTo(bn.getLocalPart());
				}

				return ans.compareTo(bns);
			}
		};

	/**
	 * A static formatter fixed to GMT by the static block below.
	 */
	private static final SimpleDateFormat propertyDateFormat =
	    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
	static {
		propertyDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * An array value prints as a bracketed, space-separated list: two elements give "[ a b ]" and
	 * an empty array "[ ]".
	 */
	private static void printPropertyValue(Object value, PrintWriter out) {
		if (value.getClass().isArray()) {
			out.print("[");

			int len = Array.getLength(value);
			for (int i=0; i<len; ++i) {
				out.print(' ');
				out.print(toString(Array.get(value, i)));
			}

			out.print(" ]");
		} else {
			out.print(toString(value));
		}
	}

	/**
	 * DOM nodes get the XML-aware conversion; any other value uses its own toString.
	 */
	private static String toString(Object node) {
		if (node instanceof Node)
			return toString((Node) node);
		return node.toString();
	}

	/**
	 * Nodes without a value, such as documents, print as their node name.
	 */
	private static String toString(Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE)
			return toString((Element) node);

		// Newlines are removed as in toString(Element), so that the value stays on one line.
		String value = node.getNodeValue();
		if (value != null)
			return value.replace("\n", "");
		return node.getNodeName();
	}

	/**
	 * Serializes through DOMUtil with the DAV prefix bound to DAV_NS; an XMLStreamException
	 * returns the exception text in place of XML, and errors while closing are ignored.
	 */
	private static String toString(Element element) {
		StringWriter writer = new StringWriter();
		XMLStreamWriter xmlWriter = null;

		try {
			xmlWriter = DOMUtil.createXMLStreamWriter(writer, true);
			xmlWriter.writeStartDocument();
			xmlWriter.setPrefix(DAV_PREFIX, DAV_NS);
			DOMUtil.saveElement(element, xmlWriter);
			xmlWriter.writeEndDocument();
			xmlWriter.flush();

		} catch (XMLStreamException ex) {
			return ex.toString();

		} finally {
			try {
				if (xmlWriter != null)
					xmlWriter.close();
			} catch (XMLStreamException ex) {}
		}

		String s = writer.toString();

		// Removing newlines keeps a multi-line element on its property's single output line.
		s = s.replace("\n", "");

		return s;
	}

	/**
	 * Mixes set and remove entries in one request; "setp -ns urn:x -s color red -r size /dav/f"
	 * sets color to "red" and adds size with a null value as a removal.
	 */
	private void proppatch(String[] args) throws IOException, DAVException {
		boolean remove = false;
		String namespace = null;

		ArrayList<Property> propertyList = new ArrayList<Property>();

		// The final word is the path and is never parsed as an option, a name or a value.
		for (int i=0, n=(args.length - 1); i<n; ++i) {
			if (args[i].equals("-ns")) {
				++i;
				if (i < n) {
					namespace = unquoteArgument(args[i]);
				} else {
					usage(Command.PROPPATCH);
				}
			} else if (args[i].equals("-r")) {
				remove = true;
			} else if (args[i].equals("-s")) {
				remove = false;
			} else {
				//property [value]
				if (namespace == null) //Implicit one-namespace command
					usage(Command.PROPPATCH);

				// A namespace must come before the first property name, and it stays in effect
				// until the next -ns.
				String property = unquoteArgument(args[i]);
				QName name = new QName(namespace, property);

				String value = null;
				// In set mode the next word is the value; if only the path remains, it is a usage
				// error. Removals carry a null value.
				if (!remove) {
					++i;
					if (i < n) {
						value = unquoteArgument(args[i]);
					} else {
						usage(Command.PROPPATCH);
					}
				}

				propertyList.add(new Property(name, value));
			}
		}

		if (propertyList.size() == 0)
			usage(Command.PROPPATCH);

		//---

		String path = args[args.length - 1];
		path = unquoteArgument(path);
		path = normalizePath(path);

		davClient.proppatch(path, propertyList.toArray(
			new Property[propertyList.size()]));
	}

	/**
	 * Options must be separate words; the MIME type from -t applies to directly named files, and
	 * recursive uploads send none.
	 */
	private void put(String[] args) throws IOException, DAVException {
		boolean recursive = false;
		boolean verbose = false;
		String mimeType = null;
		ArrayList<String> paths = new ArrayList<String>();

		for (int i=0; i<args.length; ++i) {
			if (args[i].charAt(0) == '-') {
				String option = args[i].substring(1);

				if (option.equals("r")) {
					recursive = true;

				} else if (option.equals("t")) {
					++i;
					if (i < args.length) {
						mimeType = unquoteArgument(args[i]);
					} else {
						usage(Command.PUT);
					}

				} else if (option.equals("v")) {
					verbose = true;

				} else {
					usage(Command.PUT);
				}
			} else {
				String path = unquoteArgument(args[i]);
				paths.add(path);
			}
		}

		String filepath; //Source path
		File file; //Source file
		String path; //Destination path (resource or collection) or
		             //prefix of the destination path

		switch (paths.size()) {
		case 0:
			usage(Command.PUT);
			/* NOTREACHED */

		case 1:
			//Implicit 'one-resource/collection-to-current-collection'

			//Get file
			filepath = checkFileSeparator(paths.get(0));
			file = new File(filepath);
			if (!file.isAbsolute())
				file = new File(currentDirectory, filepath);

			// With one path, the upload goes into the current collection under the local file
			// name, so "put notes.txt" in /dav/docs/ goes to /dav/docs/notes.txt.
			path = currentCollection + file.getName();

			if (file.isDirectory()) {
				if (!recursive)
					throw new IllegalArgumentException(
					    Msg.msg("isDirectory", file.getCanonicalPath()));

				putCollection(file, path, verbose);
			} else {
				putResource(file, mimeType, path, verbose);
			}
			break;

		case 2:
			//Explicit 'one-resource/collection-to-one-resource/collection'

			//Get file
			filepath = checkFileSeparator(paths.get(0));
			file = new File(filepath);
			if (!file.isAbsolute())
				file = new File(currentDirectory, filepath);
			path = normalizePath(paths.get(1));

			Resourcetype resourcetype;

			if (file.isDirectory()) {
				if (!recursive)
					throw new IllegalArgumentException(
					    Msg.msg("isDirectory", file.getCanonicalPath()));

				// A directory put onto an existing collection is nested under its own name; an
				// existing non-collection is rejected; a missing path becomes the name of the new
				// collection.
				resourcetype = resourcetype(path);
				if (resourcetype != null) {
					if (!resourcetype.isCollection)
						throw new IllegalArgumentException(
						    Msg.msg("invalidPath", path));

					path += "/" + file.getName();
				}

				putCollection(file, path, verbose);
			} else {
				// A file put onto an existing collection goes inside it; otherwise the path is
				// used as the resource path itself.
				resourcetype = resourcetype(path);
				if (resourcetype != null && resourcetype.isCollection)
					path += "/" + file.getName();

				putResource(file, mimeType, path, verbose);
			}
			break;

		default:
			//Explicit 'everything-to-one-collection'

			//Get directory.
			String dirpath = paths.remove(paths.size() - 1);
			// With three or more paths the last one is a remote collection that must already
			// exist; each local path is uploaded into it by file name.
			dirpath = normalizePath(dirpath);

			if (!isCollection(dirpath))
				throw new IllegalArgumentException(
				    Msg.msg("notACollection", dirpath));

			dirpath += "/";

			for (String curpath:paths) {
				filepath = checkFileSeparator(curpath);
				file = new File(filepath);
				if (!file.isAbsolute())
					file = new File(currentDirectory, filepath);

				path = dirpath + file.getName();

				if (file.isDirectory()) {
					if (!recursive)
						throw new IllegalArgumentException(
						    Msg.msg("isDirectory", file.getCanonicalPath()));

					putCollection(file, path, verbose);
				} else {
					putResource(file, mimeType, path, verbose);
				}
			}
		}
	}

	/* Precondition: 'path' is a collection (and is non '/'-terminated). */
	private void putCollection(File directory, String path, boolean verbose)
	    throws IOException, DAVException {
		// The collection is created when absent and rejected when the path is a resource; files
		// are uploaded first and subdirectories after them, each file with no MIME type.
		assert(!path.endsWith("/"));

		Resourcetype resourcetype = resourcetype(path);
		if (resourcetype == null) {
			if (verbose)
				printMessage(Msg.msg("creatingCollection", path));

			davClient.mkcol(path);
		} else if (!resourcetype.isCollection) {
			throw new IllegalArgumentException(Msg.msg("invalidPath", path));
		}

		path += "/";
		Directory dir = listDirectory(directory);

		//First process (immediate) files (i.e., resources) of the directory.

		for (File file:dir.files) {
			if (!file.isDirectory()) {
				String resource_path = path + file.getName();
				putResource(file, null, resource_path, verbose);
			}
		}

		//Then process (immediate) sub-directories (i.e., collections) of
		//the directory.

		for (File file:dir.files) {
			if (file.isDirectory()) {
				String collection_path = path + file.getName();
				putCollection(file, collection_path, verbose);
			}
		}
	}

	private void putResource(File file, String mimeType, String path,
	    boolean verbose) throws IOException, DAVException {
		// The verbose message comes after FileContent is built and before the upload is sent.
		FileContent content = new FileContent(file, mimeType);

		if (verbose) {
			printMessage(Msg.msg("uploadingResource", file.getCanonicalPath(),
					 path));
		}

		davClient.put(path, content);
	}

	//-------------------------------------------------------------------------

	private void pwd(String[] args) {
		// pwd takes no arguments; it prints currentCollection, which always ends with '/'.
		if (args.length > 0)
			usage(Command.PWD);

		printResult(currentCollection);
	}

	/**
	 * Unlike delete, rmcol needs no -r but refuses anything that is not a collection; the path is
	 * sent with a trailing slash.
	 */
	private void rmcol(String[] args) throws IOException, DAVException {
		if (args.length != 1)
			usage(Command.RMCOL);

		String path = unquoteArgument(args[0]);
		path = normalizePath(path);

		if (isCollection(path)) {
			path += "/";
		} else {
			String msg = Msg.msg("notACollection", path);
			throw new IllegalArgumentException(msg);
		}

		davClient.delete(path);
	}

	/**
	 * trace is the only option. The value printed is the client's, which this command and setTrace
	 * update.
	 */
	private void set(String[] args) throws IOException, DAVException {
		// "set" alone lists the options, "set trace" prints the current value, and the value must
		// be exactly "on" or "off", compared case-sensitively.
		if (args.length > 2)
			usage(Command.SET);

		if (args.length == 0) {
			printOptionValues();
			return;
		}

		String option = args[0];

		if (option.equals("trace")) {
			if (args.length > 1) {
				String value = args[1];

				if (value.equals("on")) {
					davClient.setTrace(true);
				} else if (value.equals("off")) {
					davClient.setTrace(false);
				} else
					throw new IllegalArgumentException(
					    Msg.msg("badOptionValue", value));
			} else {
				printResult("  trace = " + (getTrace()?"on":"off"));
			}
		} else {
			throw new IllegalArgumentException(Msg.msg("unknownOption", option));
		}
	}

	/**
	 * The only line printed is "  trace = on" or "  trace = off".
	 */
	private void printOptionValues() {
		StringWriter writer = new StringWriter();
		PrintWriter out = new PrintWriter(writer);

		out.printf("  %-5s = %s\n", "trace", getTrace()?"on":"off");

		out.flush();
		out.close();

		//Remove extra NL
		StringBuffer buffer = writer.getBuffer();
		buffer.setLength(buffer.length() - 1);

		printResult(writer.toString());
	}

	//-------------------------------------------------------------------------

	private void unlock(String[] args) throws IOException, DAVException {
		// -t sends the given token for exactly one path. Without -t, each path is unlocked using
		// the lock the client already holds for it; a path that it holds no lock for is an error.
		String token = null;
		ArrayList<String> paths = new ArrayList<String>();

		// The locking check comes before any parsing, as it does in lock.
		if (!lockingSupported)
			throw new IOException(Msg.msg("lockingNotSupported"));

		for (int i=0; i<args.length; ++i) {
			// The only option is the exact word "-t", followed by the token as a separate,
			// unquoted word.
			if (args[i].charAt(0) == '-') {
				if (args[i].substring(1).equals("t")) {
					++i;
					if (i < args.length) {
						token = unquoteArgument(args[i]);
					} else {
						usage(Command.UNLOCK);
					}
				} else {
					usage(Command.UNLOCK);
				}
			} else {
				String path = unquoteArgument(args[i]);
				path = normalizePath(path);

				Resourcetype resourcetype = resourcetype(path);
				if (resourcetype != null && resourcetype.isCollection)
					path += "/";

				paths.add(path);
			}
		}

		if (paths.size() == 0)
			usage(Command.UNLOCK);

		if (token != null) {
			if (paths.size() > 1)
				usage(Command.UNLOCK);

			// Only the path and the token come from the command line; the other Lock fields are
			// set to false, false, 0 and null.
			Lock lock = new Lock(paths.get(0), token,
			    false, false, 0, null);

			davClient.unlock(lock);
		} else {
			// Paths are unlocked in order, so a path without a lock stops the loop after the
			// earlier paths have been unlocked.
			for (String path:paths) {
				if (davClient.unlock(path) == null)
					throw new IllegalArgumentException(Msg.msg("notLocked", path));
			}
		}
	}

	/**
	 * Makes a depth-0 PROPFIND for resourcetype and requires the first property to be
	 * resourcetype; a DAVException passes through, so a missing path is an error here, whereas
	 * resourcetype() reports it as null.
	 */
	private boolean isCollection(String path)
	    throws IOException, DAVException {
		QName[] names = { RESOURCETYPE_PROP };

		Resourcetype resourcetype = null;

		PropertyList[] proplists = davClient.propfind(path, names, 0);
		if (proplists.length > 0) {
			Property[] properties = proplists[0].properties;
			if (properties.length > 0 && properties[0].name.equals(
				RESOURCETYPE_PROP))
				resourcetype = (Resourcetype) properties[0].value;
		}
		if (resourcetype == null)
			throw new IOException(Msg.msg("badServerResponse", "propfind"));

		return resourcetype.isCollection;
	}

	//Returns null if 'path' does not exist.
	private Resourcetype resourcetype(String path)
	    throws IOException {
		Resourcetype resourcetype = null;

		QName[] names = { RESOURCETYPE_PROP };

		PropertyList[] proplists;
		// Every DAVException from this request yields null, the same result as a missing path.
		try {
			proplists = davClient.propfind(path, names, 0);
		} catch (DAVException ex) {
			return null;
		}

		if (proplists.length > 0) {
			Property[] properties = proplists[0].properties;
			if (properties.length > 0 && properties[0].name.equals(
				RESOURCETYPE_PROP))
				resourcetype = (Resourcetype) properties[0].value;
		}
		if (resourcetype == null)
			throw new IOException(Msg.msg("badServerResponse", "propfind"));

		return resourcetype;
	}

	//-------------------------------------------------------------------------

	/* States. */
	private static final char Q_NONE = 0;
	/**
	 * These quote characters are both splitCommand states and the characters it compares against;
	 * Q_NONE, the zero char, never matches typed input in practice.
	 */
	private static final char Q_SINGLE = '\'';
	private static final char Q_DOUBLE = '"';

	/**
	 * Splits on unquoted whitespace and keeps the quotes in each word, so "get 'my file' x" gives
	 * "get", "'my file'" and "x"; unquoteArgument removes the quotes later.
	 */
	private static String[] splitCommand(String s) {
		ArrayList<String> list = new ArrayList<String>();
		StringBuilder buffer = null;
		char quoted = Q_NONE;

		for (int i=0, len=s.length(); i<len; ++i) {
			char c = s.charAt(i);

			if (Character.isWhitespace(c)) {
				if (quoted == Q_NONE) {
					if (buffer != null) {
						list.add(buffer.toString());
						buffer = null;
					}
				} else {
					//Whitespace inside a quoted argument.
					buffer.append(c);
				}
			} else { //Not whitespace
				// A new word starts with this character; a quote opens quoted mode only at the
				// start of a word, so a quote in the middle of a plain word is ordinary.
				if (buffer == null) {
					buffer = new StringBuilder();

					//Append quote too
					buffer.append(c);

					if (c == Q_SINGLE || c == Q_DOUBLE) {
						//This opening quote is unescaped (obviously).
						quoted = c;
					} else {
						quoted = Q_NONE;
					}
				} else {
					buffer.append(c);

					if (c == quoted) {
						int j = buffer.length() - 2;
						// A quote preceded by a backslash stays in the word, so "'it\'s'" remains
						// one word.
						if (j >= 0 && buffer.charAt(j) == '\\') {
							//quote is escaped, inside the literal
						} else {
							//Closing quote ends the argument.
							list.add(buffer.toString());

							// A closing quote ends the word even if no whitespace follows, so
							// "'a'b" gives "'a'" and "b".
							buffer = null;
							quoted = Q_NONE;
						}
					}
				}
			}
		}

		// An unterminated quoted word is kept as typed, with its opening quote; unquoteArgument
		// then leaves "'abc" unchanged, because its last character is not a quote.
		if (buffer != null) //last argument
			list.add(buffer.toString());

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Strips matching outer quotes and decodes \" \' \\ \n \r and \t, so 'a\tb' gives a, TAB, b;
	 * any other backslash stays, so 'a\xb' gives a\xb. A word without matching outer quotes is
	 * returned unchanged.
	 */
	private static String unquoteArgument(String s) {
		int len = s.length();
		if (len < 2)
			return s;

		char c = s.charAt(0);
		if (c != '\'' && c != '"')
			return s;

		if (s.charAt(len - 1) != c)
			return s;

		StringBuilder buffer = new StringBuilder();

		for (int i=1, n=(len - 1); i<n; ++i) {
			c = s.charAt(i);

			if (c == '\\') {
				// i stays below len - 1, so this bound always holds; a backslash right before the
				// closing quote therefore escapes it: 'ab\' gives ab'.
				if (i + 1 < len) {
					char d = s.charAt(i + 1);
					switch (d) {
					case '"':
						buffer.append('"');
						++i;
						break;
					case '\'':
						buffer.append('\'');
						++i;
						break;
					case '\\':
						buffer.append('\\');
						++i;
						break;
					case 'n':
						buffer.append('\n');
						++i;
						break;
					case 'r':
						buffer.append('\r');
						++i;
						break;
					case 't':
						buffer.append('\t');
						++i;
						break;
					default:
						buffer.append(c);
					}
				} else {
					buffer.append(c);
				}
			} else {
				buffer.append(c);
			}
		}

		return buffer.toString();
	}

	/**
	 * Expands an absolute path (i.e., a path which starts with '/')
	 * or a relative path (i.e., a path which does not start with '/')
	 * by prepending 'currentCollection' to it in the later case. Resolves
	 * '.', '..' and '/+'. Checks that the resulting path lies under
	 * 'rootCollection'.
	 */
	private String normalizePath(String path) {
		// With root "/dav/" and current collection "/dav/docs/", "../a/./b" becomes
		// "/dav/docs/../a/./b", giving components dav, a, b and the result "/dav/a/b".
		String fullPath = path;
		if (!fullPath.startsWith("/")) //relative path
			fullPath = currentCollection + fullPath;

		StringTokenizer st = new StringTokenizer(fullPath, "/");
		ArrayList<String> list = new ArrayList<String>();

		while (st.hasMoreTokens()) {
			String component = st.nextToken();
			if (component.equals(".")) {
				//skip
			} else if (component.equals("..")) {
				//Pop one
				if (list.isEmpty())
					throw new IllegalArgumentException(
					    Msg.msg("invalidPath", path));
				// ".." beyond the first component is rejected, so "/.." throws instead of staying
				// at the top.
				list.remove(list.size() - 1);
			} else {
				list.add(component);
			}
		}

		// The path must begin with every root component: with root "/dav/", "/other/x" fails at
		// the first component, and "/" fails for being shorter than the root.
		String[] root = pathComponents(rootCollection);

		if (list.size() < root.length)
			throw new IllegalArgumentException(Msg.msg("invalidPath", path));

		for (int i=0; i<root.length; ++i) {
			if (!list.get(i).equals(root[i]))
				throw new IllegalArgumentException(Msg.msg("invalidPath", path));
		}

		//'path' points to a resource under 'rootCollection'.
		//Rebuild normalized path.
		StringBuilder result = new StringBuilder();
		// The result always starts with '/' and never ends with one, so callers add the slash for
		// collections themselves.
		result.append("/");

		for (int i=0, n=list.size(); i<n; ++i) {
			if (i > 0)
				result.append('/');
			result.append(list.get(i));
		}

		return result.toString();
	}

	/**
	 * Splits on '/' and skips empty pieces, so "/dav//x/" gives "dav" and "x".
	 */
	private static String[] pathComponents(String path) {
		StringTokenizer st = new StringTokenizer(path, "/");

		String[] components = new String[st.countTokens()];
		for (int i=0; i<components.length; ++i)
			components[i] = st.nextToken();

		return components;
	}

	/**
	 * "/dav/docs/" gives "docs", "a.txt" stays "a.txt", and "/" gives an empty string.
	 */
	private static String baseName(String path) {
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);

		int slash = path.lastIndexOf('/');
		if (slash >= 0)
			path = path.substring(slash + 1);

		return path;
	}

	/**
	 * Drops the last character, which for its callers is the trailing '/' of a collection member
	 * name, so "sub/" gives "sub".
	 */
	private static String trim(String name) {
		return name.substring(0, name.length() - 1);
	}

	//--------------------------------------------------------------------------

	private void printResult(String message) {
		// printResult and printMessage both show INFO messages; with a null console all output is
		// silently dropped.
		if (console != null)
			console.showMessage(message, Console.MessageType.INFO);
	}

	private void printMessage(String message) {
		if (console != null)
			console.showMessage(message, Console.MessageType.INFO);
	}

	/**
	 * Errors go to the console as ERROR messages; without a console they are dropped.
	 */
	private void reportError(String message) {
		if (console != null)
			console.showMessage(message, Console.MessageType.ERROR);
	}

	/**
	 * Always throws, so code after a usage call never runs, which is why the switch cases after it
	 * are marked NOTREACHED; execCommand shows the usage text as the error.
	 */
	private void usage(Command command) {
		String msg = Msg.msg("commandUsage", command.usage());
		throw new IllegalArgumentException(msg);
	}
}
