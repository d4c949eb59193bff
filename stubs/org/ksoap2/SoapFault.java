package org.ksoap2;

import java.io.IOException;

/**
 * Replacement of ksoap2's SoapFault (the library is served by no registry): the Fault element of
 * a SOAP 1.1 response body, with its faultcode and faultstring.
 */
public class SoapFault extends IOException {

	public String faultcode;
	public String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		// The message joins faultcode and faultstring, whereas ksoap2's getMessage gives
		// faultstring alone.
		super(faultcode + ": " + faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}
}
