/*
 * Maps the local name of a DAV: property to an enum constant, so callers can switch on it instead
 * of comparing strings. The table is filled once when the class loads and is only read after that.
 */
package com.obdelio.davclient;

import java.util.HashMap;

final class DAV {
	public static enum Property {
		CREATIONDATE, DISPLAYNAME, GETCONTENTLANGUAGE, GETCONTENTLENGTH,
		GETCONTENTTYPE, GETETAG, GETLASTMODIFIED, LOCKDISCOVERY, RESOURCETYPE,
		SOURCE, SUPPORTEDLOCK, CHECKED_IN, CHECKED_OUT, UNKNOWN
	};

	private static final HashMap<String, Property> properties;

	static {
		properties = new HashMap<String, Property>();

		properties.put("creationdate", Property.CREATIONDATE);
		properties.put("displayname", Property.DISPLAYNAME);
		properties.put("getcontentlanguage", Property.GETCONTENTLANGUAGE);
		properties.put("getcontentlength", Property.GETCONTENTLENGTH);
		properties.put("getcontenttype", Property.GETCONTENTTYPE);
		properties.put("getetag", Property.GETETAG);
		properties.put("getlastmodified", Property.GETLASTMODIFIED);
		properties.put("lockdiscovery", Property.LOCKDISCOVERY);
		properties.put("resourcetype", Property.RESOURCETYPE);
		properties.put("source", Property.SOURCE);
		properties.put("supportedlock", Property.SUPPORTEDLOCK);

		// DeltaV

		properties.put("checked-in", Property.CHECKED_IN);
		properties.put("checked-out", Property.CHECKED_OUT);
	}

	/**
	 * Names missing from the table, and null, give UNKNOWN, never null. For example, "getetag"
	 * gives GETETAG while "quota" gives UNKNOWN. Matching is case-sensitive and ignores the
	 * namespace.
	 */
	public static Property property(String localName) {
		Property property = properties.get(localName);
		if (property == null) {
			property = Property.UNKNOWN;
		}

		return property;
	}
}
