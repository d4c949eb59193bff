package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement of ksoap2's SoapObject: an element with a namespace, a name and ordered, possibly
 * repeated, named properties (the request of a call, or the response element of a body).
 */
public class SoapObject {

	final String namespace;
	final String name;
	final List<String> propertyNames = new ArrayList<String>();
	final List<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}

	public int getPropertyCount() {
		return propertyValues.size();
	}

	public String getPropertyAsString(int index) {
		Object value = propertyValues.get(index);
		return value == null ? null : value.toString();
	}
}
