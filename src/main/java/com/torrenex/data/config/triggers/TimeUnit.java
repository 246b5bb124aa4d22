package com.torrenex.data.config.triggers;

/**
 * Time units of trigger actions, with singular and plural names.
 */
public enum TimeUnit {
	SECONDS("second", "seconds"),
	MINUTES("minute", "minutes"),
	HOURS("hour", "hours");

	private final String singular;
	private final String plural;

	TimeUnit(String singular, String plural) {
		this.singular = singular;
		this.plural = plural;
	}

	/**
	 * @return the unit's name for the given amount, for example "1 minute", "2 minutes"
	 */
	public String getName(int amount) {
		return amount == 1 ? singular : plural;
	}
}
