/*
 * Contract for a request body that writes itself as XML to a StAX writer.
 */
package com.obdelio.davclient;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

interface DAVRequest {
	void write(XMLStreamWriter xsw) throws XMLStreamException;
}
