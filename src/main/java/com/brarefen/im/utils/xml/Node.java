package com.brarefen.im.utils.xml;

import java.util.ArrayList;

/**
 * One element of a document read by Decompiler: its tag name, its attributes (Parameter, values
 * decoded), its text and its child elements.
 */
public class Node {

	public ArrayList<Node> childs = new ArrayList<Node>();

	private final String mName;
	private final ArrayList<Parameter> mParameters = new ArrayList<Parameter>();
	private final StringBuilder mText = new StringBuilder();

	Node(String name) {
		mName = name;
	}

	void addParameter(Parameter parameter) {
		mParameters.add(parameter);
	}

	void appendText(String text) {
		mText.append(text);
	}

	public String getName() {
		return mName;
	}

	/**
	 * The decoded value of the attribute, or null when the element has none by that name.
	 */
	public String getParameterSafe(String name) {
		for (Parameter parameter : mParameters) {
			if (parameter.NAME.equals(name)) {
				return parameter.VALUE;
			}
		}
		return null;
	}

	/**
	 * This element and everything below it as XML text.
	 */
	public String compileLocal() {
		StringBuilder out = new StringBuilder();
		compile(out);
		return out.toString();
	}

	private void compile(StringBuilder out) {
		out.append('<').append(mName);
		for (Parameter parameter : mParameters) {
			out.append(' ').append(parameter.NAME).append("=\"").append(XmlUtils.encodeString(parameter.VALUE)).append('"');
		}

		String text = mText.toString().trim();

		if (childs.isEmpty() && text.length() == 0) {
			out.append("/>");
			return;
		}

		out.append('>').append(XmlUtils.encodeString(text));
		for (Node child : childs) {
			child.compile(out);
		}
		out.append("</").append(mName).append('>');
	}
}
