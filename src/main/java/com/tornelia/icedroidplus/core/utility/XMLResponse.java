package com.tornelia.icedroidplus.core.utility;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the XML answers of the ICS services. An answer is either a bare
 * {@code <boolean>true</boolean>} or holds a {@code <Result>} element, with an optional
 * {@code <Message>}.
 */
public class XMLResponse extends DefaultHandler {
    private final StringBuilder text = new StringBuilder();
    /**
     * False until a boolean or Result element is read; message stays null without a Message.
     */
    private boolean result;
    private String message;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Holds only characters since the last tag, so an element's value excludes its children's
        // text.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text may arrive in several calls per element.
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Drops any namespace prefix: "soap:Result" becomes "Result"; without a colon, indexOf
        // gives -1 and the whole name stays.
        String name = qName.substring(qName.indexOf(':') + 1);
        if (name.equalsIgnoreCase("boolean") || name.equalsIgnoreCase("Result")) {
            // Anything but "true", in any case, parses as false; a later element overwrites an
            // earlier one.
            result = Boolean.parseBoolean(text.toString().trim());
        } else if (name.equalsIgnoreCase("Message")) {
            message = text.toString().trim();
        }
        text.setLength(0);
    }

    public boolean getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
