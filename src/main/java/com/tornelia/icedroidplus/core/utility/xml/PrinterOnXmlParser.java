package com.tornelia.icedroidplus.core.utility.xml;

import com.tornelia.icedroidplus.core.domain.PrinterOnInfo;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the cloud print service's XML answers: the printers of a directory search (each a {@code <printer>} element
 * with printerId, name, address, distance) and whether a print job was accepted ({@code <returnCode>} 0).
 */
public final class PrinterOnXmlParser {
    private static final String TAG = "PrinterOnXmlParser";

    private PrinterOnXmlParser() {
    }

    /** The printers found, nearest first as the service lists them; null when the answer cannot be read. */
    public static List<PrinterOnInfo> parseDirSearchXmlResponse(String xml) {
        // Null when the answer is missing, unreadable or has a nonzero code; an empty list means
        // no printers.
        Element root = parse(xml);
        if (root == null || !isOk(root)) {
            return null;
        }
        List<PrinterOnInfo> printers = new ArrayList<>();
        // Matches at any depth, in document order.
        NodeList nodes = root.getElementsByTagName("printer");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            PrinterOnInfo printer = new PrinterOnInfo();
            // A missing child element leaves its field null.
            printer.printerId = text(e, "printerId");
            printer.name = text(e, "name");
            printer.address = text(e, "address");
            printer.distance = text(e, "distance");
            printers.add(printer);
        }
        return printers;
    }

    public static boolean isDocProcessSuccessful(String xml) {
        Element root = parse(xml);
        return root != null && isOk(root);
    }

    private static boolean isOk(Element root) {
        // The first returnCode at any depth, trimmed, so " 0 " counts; a missing one gives false.
        return "0".equals(text(root, "returnCode"));
    }

    private static Element parse(String xml) {
        if (xml == null || xml.isEmpty()) {
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            IceLogger.e(TAG, "Unreadable answer", e);
            return null;
        }
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        // The text includes that of nested elements.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
