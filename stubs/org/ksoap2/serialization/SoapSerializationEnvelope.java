/*
 * Writes one flat SoapObject, set by setOutputSoapObject before write, as a SOAP 1.1 request, and
 * parse puts the response body's first element into bodyIn.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Replacement of ksoap2's SoapSerializationEnvelope, SOAP 1.1 only: writes the request object as
 * the body of an envelope and reads a response body into bodyIn, a SoapObject whose properties
 * are the texts of the response element's children, or a SoapFault. Properties are written
 * without xsi:type attributes when implicitTypes is set, with xsi:type otherwise.
 */
public class SoapSerializationEnvelope {

	public static final int VER11 = 110;
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public boolean implicitTypes;
	public Object bodyIn;
	private SoapObject bodyOut;

	public SoapSerializationEnvelope(int version) {
		// This stub accepts only VER11, unlike ksoap2, which also takes SOAP 1.0 and 1.2.
		if (version != VER11) {
			throw new IllegalArgumentException("Only SOAP 1.1 is supported");
		}
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = (SoapObject) soapObject;
	}

	public void write(OutputStream out) throws IOException, XmlPullParserException {
		XmlSerializer xml = XmlPullParserFactory.newInstance().newSerializer();
		xml.setOutput(out, "UTF-8");
		xml.startDocument("UTF-8", null);
		xml.setPrefix("v", ENV);
		xml.setPrefix("i", XSI);
		xml.setPrefix("n0", bodyOut.namespace);
		xml.startTag(ENV, "Envelope").startTag(ENV, "Body").startTag(bodyOut.namespace, bodyOut.name);
		for (int i = 0; i < bodyOut.getPropertyCount(); i++) {
			Object value = bodyOut.propertyValues.get(i);
			xml.startTag("", bodyOut.propertyNames.get(i));
			if (value == null) {
				xml.attribute(XSI, "nil", "true");
			} else {
				if (!implicitTypes) {
					xml.attribute(XSI, "type", value instanceof Integer ? "xsd:int" : "xsd:string");
				}
				xml.text(value.toString());
			}
			xml.endTag("", bodyOut.propertyNames.get(i));
		}
		xml.endTag(bodyOut.namespace, bodyOut.name).endTag(ENV, "Body").endTag(ENV, "Envelope");
		xml.endDocument();
	}

	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xml = factory.newPullParser();
		xml.setInput(in, null);
		while (!(xml.next() == XmlPullParser.START_TAG && ENV.equals(xml.getNamespace()) && "Body".equals(xml.getName()))) {
			if (xml.getEventType() == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("No SOAP body");
			}
		}
		xml.nextTag();
		if (ENV.equals(xml.getNamespace()) && "Fault".equals(xml.getName())) {
			String code = null;
			String string = null;
			while (xml.nextTag() == XmlPullParser.START_TAG) {
				String name = xml.getName();
				String text = xml.nextText();
				if ("faultcode".equals(name)) {
					code = text;
				} else if ("faultstring".equals(name)) {
					string = text;
				}
			}
			bodyIn = new SoapFault(code, string);
			return;
		}
		SoapObject result = new SoapObject(xml.getNamespace(), xml.getName());
		while (xml.nextTag() == XmlPullParser.START_TAG) {
			String name = xml.getName();
			// Each property is stored as a plain String, not as the SoapPrimitive that ksoap2
			// gives.
			result.addProperty(name, xml.nextText());
		}
		bodyIn = result;
	}
}
