/*
 * Supplies credentials to the JDK's HTTP authentication by searching several sources in order. It
 * first looks in the given list for an entry whose realm equals the requesting prompt, then for an
 * entry with realm "-". Next it tries the DAV_USERNAME and DAV_PASSWORD environment variables.
 * Finally, in interactive mode only, it reads a user name and password from standard input.
 * Returning null tells the JDK that no credentials are available.
 */
package com.obdelio.davclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.List;

final class CLIAuthenticator extends Authenticator {
	static {
		// Set in the static block so the JDK's digest authentication checks the server's and
		// proxy's replies before any instance is used.
		System.setProperty("http.auth.digest.validateServer", "true");
		System.setProperty("http.auth.digest.validateProxy", "true");
	}

	public final List<AuthInfo> authInfoList;
	public final boolean interactive;
	public final PrintWriter stdout;

	public CLIAuthenticator() {
		this(null, false, null);
	}

	public CLIAuthenticator(List<AuthInfo> authInfoList,
		boolean interactive, PrintWriter stdout)
	{
		this.authInfoList = authInfoList;
		this.interactive = interactive;
		// A null writer falls back to standard output with auto-flush.
		if (stdout == null) {
			stdout = new PrintWriter(System.out, true);
		}
		this.stdout = stdout;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		String prompt = getRequestingPrompt();
		String userName = null;
		char[] password = null;

		// Look for specified AuthInfo.

		if (authInfoList != null) {
			for (AuthInfo authInfo : authInfoList) {
				if (authInfo.realm.equals(prompt)) {
					userName = authInfo.userName;
					password = authInfo.password;
					break;
				}
			}

			// userName is still null only when no entry's realm equals the prompt exactly.
			if (userName == null) {
				// Fall back to the credentials given for any realm ("-").

				for (AuthInfo authInfo : authInfoList) {
					if (authInfo.realm.equals("-")) {
						userName = authInfo.userName;
						password = authInfo.password;
						break;
					}
				}
			}

			if (userName != null) {
				return new PasswordAuthentication(userName, password);
			}
		}

		// Look for credentials in environment variables DAV_USERNAME and
		// DAV_PASSWORD.

		userName = System.getenv("DAV_USERNAME");
		String pass = System.getenv("DAV_PASSWORD");
		if (pass != null) {
			password = pass.toCharArray();
		}

		// Both variables must be set; a user name without a password is ignored, and the search
		// moves on.
		if ((userName != null) && (password != null)) {
			return new PasswordAuthentication(userName, password);
		}

		// Wait for interactive credentials.

		if (interactive) {
			AuthInfo authInfo = getAuthInfo(prompt, stdout);
			if (authInfo != null) {
				return new PasswordAuthentication(authInfo.userName,
					authInfo.password);
			}
		}

		return null;
	}

	/**
	 * Prints the realm, then reads one line for the user name and one for the password. End of
	 * input or a read error on either line returns null.
	 */
	private static AuthInfo getAuthInfo(String prompt, PrintWriter stdout) {
		final BufferedReader stdin = new BufferedReader(
			new InputStreamReader(System.in));
	
		String userName = null;
		String password = null;
		stdout.println(Msg.msg("authenticationRequired", prompt));
	
		stdout.print(Msg.msg("userNamePrompt"));
		stdout.flush();
		try {
			userName = stdin.readLine();
		} catch (IOException e) {
			// Ignorable.
		}
		if (userName == null) {
			return null;
		}
	
		stdout.print(Msg.msg("passwordPrompt"));
		stdout.flush();
		try {
			password = stdin.readLine();
		} catch (IOException e) {
			// Ignorable.
		}
		if (password == null) {
			return null;
		}
	
		return new AuthInfo(prompt, userName, password);
	}
}
