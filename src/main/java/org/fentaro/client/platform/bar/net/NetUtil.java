package org.fentaro.client.platform.bar.net;

/** Small helpers for server addresses and texts that come with HTML markup. */
public class NetUtil {
	private NetUtil() {}

	/** The address as a base URL: trimmed, "http://" added when it has no scheme, ending with "/". */
	public static String validateURL(String url) {
		if (url == null) return null;
		String base = url.trim();
		if (base.isEmpty()) return base;
		if (!base.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) base = "http://" + base;
		return base.endsWith("/") ? base : base + "/";
	}

	/** The text without its HTML tags and entities for spaces, line breaks made spaces. */
	public static String trimContentFromHTML(String content) {
		if (content == null) return null;
		return content.replaceAll("(?i)<br\\s*/?>", " ").replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim();
	}
}
