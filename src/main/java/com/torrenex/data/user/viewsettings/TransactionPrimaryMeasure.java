package com.torrenex.data.user.viewsettings;

/**
 * The value by which the dashboard ranks transactions.
 */
public enum TransactionPrimaryMeasure
{
	AVERAGE_TIME,
	TOTAL_TIME,
	COUNT
}
