package com.torrenex.agent.config.transactions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A transaction definition that matches a string (for example a URL) against a wildcard filter,
 * where "*" stands for any run of characters. When the naming needs regex groups, each "*" is a
 * group, numbered from 1 in order. A URL filter without "?" is matched against the request's path
 * alone, so that a query string does not keep a URL from matching.
 */
public abstract class WildcardTransactionDef extends TransactionDef {

	private transient String compiledFilter;
	private transient Pattern pattern;

	/**
	 * @return the wildcard filter that calls are matched against
	 */
	protected abstract String getFilter();

	/**
	 * @return the name that a matching call gets when naming is off or gives nothing
	 */
	public abstract String getAutomaticName();

	protected boolean isUrlMatcher() {
		return false;
	}

	protected boolean needsRegexGroup() {
		return false;
	}

	/**
	 * @return the matcher of a successful match, null if the string does not match
	 */
	public Matcher matchesWithMatcher(String value) {
		String filter = getFilter();
		if (filter == null || value == null) {
			return null;
		}
		if (isUrlMatcher() && filter.indexOf('?') < 0) {
			int queryStart = value.indexOf('?');
			if (queryStart >= 0) {
				value = value.substring(0, queryStart);
			}
		}
		Matcher matcher = getPattern(filter).matcher(value);
		return matcher.matches() ? matcher : null;
	}

	private synchronized Pattern getPattern(String filter) {
		String key = filter + (needsRegexGroup() ? "\u0000g" : "");
		if (pattern == null || !key.equals(compiledFilter)) {
			String wildcard = needsRegexGroup() ? "(.*)" : ".*";
			StringBuilder regex = new StringBuilder();
			int start = 0;
			int star;
			while ((star = filter.indexOf('*', start)) >= 0) {
				regex.append(Pattern.quote(filter.substring(start, star))).append(wildcard);
				start = star + 1;
			}
			regex.append(Pattern.quote(filter.substring(start)));
			pattern = Pattern.compile(regex.toString());
			compiledFilter = key;
		}
		return pattern;
	}

	/**
	 * Reports a naming element that could not be applied; naming goes on with the next element.
	 *
	 * @param position the 1-based position of the element
	 */
	public static void handleEnvironmentException(EnvironmentException e, Object environment, int position) {
		System.err.println("Torrenex: naming element " + position + " could not be applied to " + environment + ": " + e.getMessage());
	}
}
