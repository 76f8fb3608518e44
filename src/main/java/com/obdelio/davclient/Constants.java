/*
 * Declares shared XML names: the DAV: namespace with its preferred prefix, and qualified names for
 * the standard WebDAV properties plus two DeltaV ones. Classes that implement this interface can
 * use them unqualified.
 */
package com.obdelio.davclient;

import javax.xml.namespace.QName;

public interface Constants {
	/**
	 * Two separate zero-length arrays: they are distinct objects that can be told apart by
	 * reference, though neither holds any name.
	 */
	public QName[] ALL_PROPERTIES = new QName[0];
	public QName[] PROPERTY_NAMES = new QName[0];

	public String DAV_NS = "DAV:";
	public String DAV_PREFIX = "d";

	public QName CREATIONDATE_PROP = 
		new QName(DAV_NS, "creationdate");

	public QName DISPLAYNAME_PROP = 
		new QName(DAV_NS, "displayname");

	public QName GETCONTENTLANGUAGE_PROP = 
		new QName(DAV_NS, "getcontentlanguage");

	public QName GETCONTENTLENGTH_PROP = 
		new QName(DAV_NS, "getcontentlength");

	public QName GETCONTENTTYPE_PROP = 
		new QName(DAV_NS, "getcontenttype");

	public QName GETETAG_PROP = 
		new QName(DAV_NS, "getetag");

	public QName GETLASTMODIFIED_PROP = 
		new QName(DAV_NS, "getlastmodified");

	public QName LOCKDISCOVERY_PROP = 
		new QName(DAV_NS, "lockdiscovery");

	public QName RESOURCETYPE_PROP = 
		new QName(DAV_NS, "resourcetype");

	public QName SOURCE_PROP =
		new QName(DAV_NS, "source");

	public QName SUPPORTEDLOCK_PROP = 
		new QName(DAV_NS, "supportedlock");

	// DeltaV

	public QName CHECKEDIN_PROP =
		new QName(DAV_NS, "checked-in");

	public QName CHECKEDOUT_PROP =
		new QName(DAV_NS, "checked-out");
}
