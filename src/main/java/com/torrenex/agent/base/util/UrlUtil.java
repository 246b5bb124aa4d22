package com.torrenex.agent.base.util;

import com.torrenex.agent.config.transactions.EnvironmentException;

/**
 * URL helpers for transaction naming.
 */
public class UrlUtil {

	private UrlUtil() {
	}

	/**
	 * Appends the path segments fromSegment to toSegment (1-based, inclusive) of a URL path,
	 * joined by "/". Segments the URL does not have are left out; with replaceNumericIds a segment
	 * of digits only is replaced by the placeholder. For example "/shop/item/4711/view", 1 to 3
	 * gives "shop/item/&lt;id&gt;".
	 *
	 * @throws EnvironmentException if the segment range is invalid
	 */
	public static void appendSegments(StringBuilder name, String url, int fromSegment, int toSegment, boolean replaceNumericIds, String placeholder)
			throws EnvironmentException {
		if (fromSegment < 1 || toSegment < fromSegment) {
			throw new EnvironmentException("invalid URL segment range " + fromSegment + " to " + toSegment);
		}
		if (url == null) {
			return;
		}
		String[] segments = url.split("/");
		int segment = 0;
		boolean first = true;
		for (String part : segments) {
			if (part.isEmpty()) {
				continue;
			}
			segment++;
			if (segment < fromSegment) {
				continue;
			}
			if (segment > toSegment) {
				break;
			}
			if (!first) {
				name.append('/');
			}
			first = false;
			name.append(replaceNumericIds && isNumeric(part) ? placeholder : part);
		}
	}

	private static boolean isNumeric(String part) {
		for (int i = 0; i < part.length(); i++) {
			if (!Character.isDigit(part.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
