/*
 * Builds a multi-line text dump of one MDFObject: a header with its class name, UUID, XMIID and
 * branch display name, then its attributes, then each reference role with the class, UUID and
 * XMIID of every target. The describe methods share the indent field, each setting and resetting
 * it, and createInfo joins their results in a fixed order.
 */
package vellavex.mdf.util;

import vellavex.utilities.environment.IEnvironmentInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;

public class MDFObjectPrinter {

	private String separator = "---";

	private static final String emptyText = "";

	private String indent = emptyText;

	/**
	 * Kept for the life of the printer, so each createInfo call appends a full new dump after the
	 * earlier text; toString avoids this by building a fresh printer.
	 */
	private StringBuffer infoBuffer = new StringBuffer();

	private MDFObject object;

	private MDFObjectPrinter(MDFObject object) {
		this.object = object;
	}

	public String createInfo() {
		infoBuffer.append(describeHeader());
		infoBuffer.append(describeAttributes());
		infoBuffer.append(describeRelations());
		return infoBuffer.toString();
	}

	private Object describeAttributes() {
		StringBuffer buffer = new StringBuffer();
		appendIndented(buffer, separator + "attributes" + separator);
		appendLineSeparator(buffer);
		indent = "  ";
		Map<String, String> attributes = new HashMap<String, String>();
		// The attributes are collected into a HashMap, so the listed order follows its iteration
		// and is not sorted.
		object.mdfGetAttributes(attributes);
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			appendIndented(buffer, key + " -> " + value);
			appendLineSeparator(buffer);
		}
		// Resetting here lets the next section heading start without indent.
		resetIndent();
		return buffer.toString();
	}

	private String describeHeader() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(object.getClass().getName());
		appendLineSeparator(buffer);
		// The class name line stays unindented; the lines below it get two spaces.
		indent = "  ";
		appendIndented(buffer, "UUID: " + object.getUUID());
		appendLineSeparator(buffer);

		appendIndented(buffer, "XMIID: " + object.getXMIID());
		appendLineSeparator(buffer);

		appendIndented(buffer, "branch display name: " + object.mdfGetBranchDisplayName());
		resetIndent();
		appendLineSeparator(buffer);
		return buffer.toString();
	}

	private Object describeRelations() {
		StringBuffer buffer = new StringBuffer();
		appendIndented(buffer, separator + "relations" + separator);
		appendLineSeparator(buffer);

		indent = "  ";

		Iterator<?> i = object.mdfCreateReferenceIterator(MDFReferenceIteratorKind.ALL, false);
		while (i.hasNext()) {
			MDFReference r = (MDFReference) i.next();
			String pn = r.getRoleName();

			appendIndented(buffer, "relation name: " + pn);
			appendLineSeparator(buffer);

			String oldIndent = indent;
			// Targets sit one level below their role name: "  " plus "  " gives four spaces, and
			// oldIndent restores two spaces for the next role.
			indent = indent + "  ";

			for (MDFObject target : r) {
				String line = target.getClass().getName() + "; " //
						+ "UUID" + ": " + target.getUUID() + "; " //
						+ "XMIID" + ": " + target.getXMIID();
				appendIndented(buffer, line);
				appendLineSeparator(buffer);
			}

			indent = oldIndent;
		}
		resetIndent();
		return buffer.toString();
	}

	private void resetIndent() {
		indent = emptyText;
	}

	private void appendIndented(StringBuffer buffer, String text) {
		buffer.append(indent);
		buffer.append(text);
	}

	private void appendLineSeparator(StringBuffer buffer) {
		buffer.append(IEnvironmentInfo.SYSTEM_LINE_SEPARATOR);
	}

	/**
	 * The constructor is private, so printers are made only here; toString is the one-call
	 * shortcut.
	 */
	public static MDFObjectPrinter build(MDFObject mdfObject) {
		return new MDFObjectPrinter(mdfObject);
	}

	public static String toString(MDFObject result) {
		return build(result).createInfo();
	}

}
