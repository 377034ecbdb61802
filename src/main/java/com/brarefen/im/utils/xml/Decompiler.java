package com.brarefen.im.utils.xml;

import java.util.ArrayDeque;
import java.util.Map;

/**
 * Reads an XML document into a tree of Node. Attributes go through XmlUtils.parseParams, so their
 * values may not hold the other quote character, and entities in values and text are decoded with
 * XmlUtils.decodeString. The declaration, comments, processing instructions and a DOCTYPE are
 * skipped; CDATA is kept as text.
 */
public class Decompiler {

	private static final String COMMENT_START = "<!--";
	private static final String COMMENT_END = "-->";
	private static final String CDATA_START = "<![CDATA[";
	private static final String CDATA_END = "]]>";
	private static final String PI_START = "<?";
	private static final String PI_END = "?>";
	private static final String DECLARATION_START = "<!";

	/**
	 * Returns the root element.
	 *
	 * @throws IllegalArgumentException when the document has no root element, or it is malformed
	 * (a tag left open or closed out of order, a second root, an unterminated construct)
	 */
	public static Node decompile(StringBuilder xml) {
		final ArrayDeque<Node> open = new ArrayDeque<Node>();
		final int length = xml.length();
		Node root = null;
		int pos = 0;

		while (pos < length) {
			int lt = xml.indexOf("<", pos);
			if (lt < 0) {
				lt = length;
			}

			// Text outside the root element is ignored.
			if (lt > pos && !open.isEmpty()) {
				open.peek().appendText(XmlUtils.decodeString(xml.substring(pos, lt)));
			}

			if (lt == length) {
				break;
			}

			if (startsWith(xml, lt, COMMENT_START)) {
				pos = find(xml, lt, COMMENT_END) + COMMENT_END.length();
				continue;
			}

			if (startsWith(xml, lt, CDATA_START)) {
				int end = find(xml, lt, CDATA_END);
				if (!open.isEmpty()) {
					open.peek().appendText(xml.substring(lt + CDATA_START.length(), end));
				}
				pos = end + CDATA_END.length();
				continue;
			}

			if (startsWith(xml, lt, PI_START)) {
				pos = find(xml, lt, PI_END) + PI_END.length();
				continue;
			}

			if (startsWith(xml, lt, DECLARATION_START)) {
				pos = find(xml, lt, ">") + 1;
				continue;
			}

			final int gt = findTagEnd(xml, lt);
			String tag = xml.substring(lt + 1, gt).trim();
			pos = gt + 1;

			if (tag.startsWith("/")) {
				final String name = tag.substring(1).trim();
				final Node closed = open.poll();

				if (closed == null || !closed.getName().equals(name)) {
					throw new IllegalArgumentException("Unexpected </" + name + "> at " + lt);
				}
				continue;
			}

			final boolean empty = tag.endsWith("/");
			if (empty) {
				tag = tag.substring(0, tag.length() - 1);
			}

			int name_end = 0;
			while (name_end < tag.length() && !Character.isWhitespace(tag.charAt(name_end))) {
				name_end++;
			}

			if (name_end == 0) {
				throw new IllegalArgumentException("Tag without a name at " + lt);
			}

			final Node node = new Node(tag.substring(0, name_end));

			for (Map.Entry<String, String> entry : XmlUtils.parseParams(tag.substring(name_end)).entrySet()) {
				Parameter parameter = new Parameter();
				parameter.NAME = entry.getKey();
				parameter.VALUE = XmlUtils.decodeString(entry.getValue());
				node.addParameter(parameter);
			}

			if (open.isEmpty()) {
				if (root != null) {
					throw new IllegalArgumentException("Second root element <" + node.getName() + "> at " + lt);
				}
				root = node;
			} else {
				open.peek().childs.add(node);
			}

			if (!empty) {
				open.push(node);
			}
		}

		if (root == null) {
			throw new IllegalArgumentException("No root element");
		}

		if (!open.isEmpty()) {
			throw new IllegalArgumentException("Unclosed <" + open.peek().getName() + ">");
		}

		return root;
	}

	private static boolean startsWith(StringBuilder xml, int pos, String prefix) {
		return xml.length() - pos >= prefix.length() && xml.substring(pos, pos + prefix.length()).equals(prefix);
	}

	private static int find(StringBuilder xml, int from, String what) {
		final int found = xml.indexOf(what, from);

		if (found < 0) {
			throw new IllegalArgumentException("Missing " + what + " after " + from);
		}
		return found;
	}

	/**
	 * Position of the '>' closing the tag opened at lt; a '>' inside a quoted value does not count.
	 */
	private static int findTagEnd(StringBuilder xml, int lt) {
		char quote = 0;

		for (int i = lt + 1; i < xml.length(); i++) {
			final char c = xml.charAt(i);

			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '>') {
				return i;
			}
		}
		throw new IllegalArgumentException("Unterminated tag at " + lt);
	}
}
