/*
 * Appends elements to a buffer and wraps them in an XML declaration and a Request root in
 * toString. Each openNestedField needs a matching closeNestedField.
 */
package com.tornelia.icedroidplus.core.utility;

/**
 * Builds the XML body of a submission: fields and nested groups inside one Request element.
 */
public class XMLBuilder
{
	private final StringBuilder xml = new StringBuilder();

	public void addField(String name, String value)
	{
		openNestedField(name);
		xml.append(escape(value));
		closeNestedField(name);
	}

	public void openNestedField(String name)
	{ xml.append('<').append(name).append('>'); }

	public void closeNestedField(String name)
	{ xml.append("</").append(name).append('>'); }

	private static String escape(String value)
	{
		if (value == null)
			return "";
		// The ampersand is replaced first, so the entities added afterwards are not escaped twice.
		// A null value gives an empty element.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public String toString()
	{ return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Request>" + xml + "</Request>"; }
}
