/*
 * Defines a web transaction that is selected by its URL: the URL serves as the wildcard filter and
 * as the automatic name, and it is serialized after the superclass fields. The static
 * getTransactionName builds a name by appending each naming element in turn against a
 * WebTransactionEnvironment, which holds the regex matcher, URL and query string that URL- and
 * regex-based elements read from.
 */
package com.torrenex.agent.config.transactions;

import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.transactions.naming.RegexGroupElement;
import com.torrenex.agent.config.transactions.naming.TextElement;
import com.torrenex.agent.config.transactions.naming.UrlParameterElement;
import com.torrenex.agent.config.transactions.naming.UrlSegmentsElement;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;

public class WebTransactionDef extends WildcardTransactionDef {
	/**
	 * The URL of the web transaction
	 */
	public static final String PROPERTY_URL = "url";

	/**
	 * Defaults to empty rather than null, so a definition that was never given a URL can still be
	 * written with writeUTF.
	 */
	private String url = "";

	@Override
	public WebTransactionPolicy getPolicy() {
		// The cast depends on the policy having come from createPolicy or from the typed setter
		// below.
		return (WebTransactionPolicy) super.getPolicy();
	}

	@BeanAccessor
	public void setPolicy(WebTransactionPolicy policy) {
		super.setPolicy(policy);
	}

	@Override
	protected Policy createPolicy() {
		return new WebTransactionPolicy();
	}

	@Override
	protected String getFilter() {
		return url;
	}

	@Override
	public void read(ConfigContext ctx, DataInputStream in) throws IOException {
		super.read(ctx, in);
		// The URL is read after the superclass fields, so write must emit it in the same position.
		url = in.readUTF();
	}

	@Override
	public void write(ConfigContext ctx, DataOutputStream out) throws IOException {
		super.write(ctx, out);
		out.writeUTF(url);
	}

	@Override
	public void initDefault() {
		// The default name is "/" followed by the URL segments up to segment 3. Elements are
		// appended to the existing list, so calling this twice duplicates them.
		List<NamingElement> nes = getNaming().getNamingElements();
		nes.add(new TextElement("/"));
		UrlSegmentsElement ue = new UrlSegmentsElement();
		ue.setToSegment(3);
		nes.add(ue);
	}

	@Override
	public TransactionType getTransactionType() {
		return TransactionType.WEB;
	}

	@Override
	public String getAutomaticName() {
		return url;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		String old = this.url;
		this.url = url;
		firePropertyChange(PROPERTY_URL, old, url);
	}

	@Override
	protected boolean isUrlMatcher() {
		return true;
	}

	@Override
	protected boolean needsRegexGroup() {
		// Returns true as soon as any element is a RegexGroupElement; an empty naming list returns
		// false.
		for (NamingElement namingElement : getNaming().getNamingElements()) {
			if (namingElement instanceof RegexGroupElement) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The environment used when computing transaction names for web
	 * transactions
	 */
	public static class WebTransactionEnvironment implements RegexGroupElement.TransactionEnvironment, UrlParameterElement.TransactionEnvironment,
			UrlSegmentsElement.TransactionEnvironment {
		private Matcher matcher;
		private String url;
		private String queryString;

		public WebTransactionEnvironment(Matcher matcher, String url, String queryString) {
			this.matcher = matcher;
			this.url = url;
			this.queryString = queryString;
		}

		@Override
		public Matcher getMatcher() {
			return matcher;
		}

		@Override
		public String getUrl() {
			return url;
		}

		@Override
		public String getQueryString() {
			return queryString;
		}

		@Override
		public String toString() {
			// For example, url "/shop" with query "a=1" gives "/shop?a=1", while a null or empty
			// query gives just "/shop".
			if (queryString == null || queryString.isEmpty()) {
				return url;
			}
			return url + "?" + queryString;
		}
	}

	public static String getTransactionName(List<NamingElement> namingElements, WebTransactionEnvironment env) {
		StringBuilder sb = new StringBuilder();
		// Elements append to one builder in list order, so the order of the list fixes the order
		// of the name's parts.
		for (int i = 0; i < namingElements.size(); i++) {
			NamingElement namingElement = namingElements.get(i);
			try {
				if (namingElement instanceof RegexGroupElement) {
					((RegexGroupElement) namingElement).appendName(sb, env);
				} else if (namingElement instanceof UrlSegmentsElement) {
					((UrlSegmentsElement) namingElement).appendName(sb, env);
				} else if (namingElement instanceof UrlParameterElement) {
					((UrlParameterElement) namingElement).appendName(sb, env);
				} else {
					// Elements with no environment-specific handling, such as plain text, go to
					// the shared superclass logic.
					commonAppendTransactionName(namingElement, sb);
				}
			} catch (EnvironmentException e) {
				// A failing element is handed on with its 1-based position, and the loop carries
				// on with the remaining elements.
				handleEnvironmentException(e, env, i + 1);
			}
		}
		return sb.toString();
	}
}
