// Stands in for the vendor's servers: the small JSON reader and writer of the local server (JDK only).
package localserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects read as LinkedHashMap, arrays as ArrayList, numbers as Long or Double, plus String,
 * Boolean and null. The writer takes the same types (any Number, any Map or List) and writes
 * ASCII only (other characters escaped as backslash-u and four hex digits), so any reader
 * charset decodes it.
 */
final class Json {
	private final String mText;
	private int mPos;

	private Json(String text) {
		mText = text;
	}

	static Object parse(String text) {
		Json json = new Json(text);
		Object value = json.value();
		json.skip();
		if (json.mPos != text.length())
			throw json.error("trailing text");
		return value;
	}

	/** Parses an object, or gives an empty one for an empty or broken body. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> parseObject(String text) {
		try {
			Object value = parse(text);
			if (value instanceof Map)
				return (Map<String, Object>) value;
		} catch (RuntimeException e) {
			// not an object
		}
		return new LinkedHashMap<>();
	}

	static Map<String, Object> obj(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}

	/** A value as text: numbers and booleans in their JSON form, null for absent. */
	static String str(Map<String, Object> map, String key) {
		Object value = map == null ? null : map.get(key);
		if (value == null || value instanceof Map || value instanceof List)
			return null;
		if (value instanceof Double && (Double) value == Math.rint((Double) value))
			return String.valueOf(((Double) value).longValue());
		return String.valueOf(value);
	}

	static long num(Map<String, Object> map, String key, long fallback) {
		try {
			return Long.parseLong(str(map, key).trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : null;
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object value) {
		return value instanceof List ? (List<Object>) value : null;
	}

	static String write(Object value) {
		StringBuilder out = new StringBuilder();
		write(out, value);
		return out.toString();
	}

	private static void write(StringBuilder out, Object value) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof String) {
			quote(out, (String) value);
		} else if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d))
				out.append((long) d);
			else
				out.append(d);
		} else if (value instanceof Number || value instanceof Boolean) {
			out.append(value);
		} else if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (!first)
					out.append(',');
				first = false;
				quote(out, String.valueOf(e.getKey()));
				out.append(':');
				write(out, e.getValue());
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			boolean first = true;
			for (Object item : (List<?>) value) {
				if (!first)
					out.append(',');
				first = false;
				write(out, item);
			}
			out.append(']');
		} else {
			quote(out, String.valueOf(value));
		}
	}

	private static void quote(StringBuilder out, String s) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': out.append("\\\""); break;
			case '\\': out.append("\\\\"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '\t': out.append("\\t"); break;
			default:
				if (c < 0x20 || c > 0x7e)
					out.append(String.format("\\u%04x", (int) c));
				else
					out.append(c);
			}
		}
		out.append('"');
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON: " + what + " at " + mPos);
	}

	private void skip() {
		while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos)))
			mPos++;
	}

	private Object value() {
		skip();
		if (mPos >= mText.length())
			throw error("end of text");
		char c = mText.charAt(mPos);
		if (c == '{') {
			mPos++;
			Map<String, Object> map = new LinkedHashMap<>();
			skip();
			if (peek('}'))
				return map;
			do {
				skip();
				if (mPos >= mText.length() || mText.charAt(mPos) != '"')
					throw error("key expected");
				String key = string();
				skip();
				if (!peek(':'))
					throw error("':' expected");
				map.put(key, value());
				skip();
			} while (peek(','));
			if (!peek('}'))
				throw error("'}' expected");
			return map;
		}
		if (c == '[') {
			mPos++;
			List<Object> list = new ArrayList<>();
			skip();
			if (peek(']'))
				return list;
			do {
				list.add(value());
				skip();
			} while (peek(','));
			if (!peek(']'))
				throw error("']' expected");
			return list;
		}
		if (c == '"')
			return string();
		if (mText.startsWith("true", mPos)) {
			mPos += 4;
			return Boolean.TRUE;
		}
		if (mText.startsWith("false", mPos)) {
			mPos += 5;
			return Boolean.FALSE;
		}
		if (mText.startsWith("null", mPos)) {
			mPos += 4;
			return null;
		}
		int start = mPos;
		while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0)
			mPos++;
		String number = mText.substring(start, mPos);
		if (number.isEmpty())
			throw error("value expected");
		try {
			if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0)
				return Long.parseLong(number);
			return Double.parseDouble(number);
		} catch (NumberFormatException e) {
			throw error("bad number");
		}
	}

	private boolean peek(char c) {
		if (mPos < mText.length() && mText.charAt(mPos) == c) {
			mPos++;
			return true;
		}
		return false;
	}

	private String string() {
		mPos++;
		StringBuilder out = new StringBuilder();
		while (true) {
			if (mPos >= mText.length())
				throw error("unterminated string");
			char c = mText.charAt(mPos++);
			if (c == '"')
				return out.toString();
			if (c != '\\') {
				out.append(c);
				continue;
			}
			if (mPos >= mText.length())
				throw error("bad escape");
			char e = mText.charAt(mPos++);
			switch (e) {
			case 'b': out.append('\b'); break;
			case 'f': out.append('\f'); break;
			case 'n': out.append('\n'); break;
			case 'r': out.append('\r'); break;
			case 't': out.append('\t'); break;
			case 'u':
				if (mPos + 4 > mText.length())
					throw error("bad escape");
				out.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
				mPos += 4;
				break;
			default: out.append(e);
			}
		}
	}
}
