/*
 * Contract for a response body that fills itself by reading XML from a StAX reader.
 */
package com.obdelio.davclient;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

interface DAVResponse {
	void read(XMLStreamReader xsr) throws XMLStreamException;
}
