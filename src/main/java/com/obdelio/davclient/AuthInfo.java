/*
 * Pairs a realm with a user name and password, holding the password as a char array.
 */
package com.obdelio.davclient;

final class AuthInfo {
	public final String realm;
	public final String userName;
	public final char[] password;

	AuthInfo(String realm, String userName, String password) {
		this.realm = realm;
		this.userName = userName;
		this.password = password.toCharArray();
	}
}
