package com.torrenex.data.user.viewsettings;

/**
 * Whether the dashboard shows policy problems as absolute counts or as percentages of all calls.
 */
public enum ProblemPolicyPrimaryMeasure
{
	ABSOLUTE,
	PERCENT
}
