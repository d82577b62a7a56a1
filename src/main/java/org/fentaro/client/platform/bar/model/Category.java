package org.fentaro.client.platform.bar.model;

/** A row of CATEGORY: its names (LANG1 is the key products refer to) and its profit rate. */
public class Category {
	private final String[] language = new String[4];
	private String profit;

	/** The name in column LANG&lt;index&gt; (1 to 3); LANG1 is the key PRODUCT.CATEGORY holds. */
	public String getLanguage(int index) {
		return index > 0 && index < language.length ? language[index] : null;
	}

	public void setLanguage(int index, String name) {
		language[index] = name;
	}

	/** The profit rate in percent as stored in CATEGORY.PROFIT, or null. */
	public String getProfit() {
		return profit;
	}

	public void setProfit(String profit) {
		this.profit = profit;
	}
}
