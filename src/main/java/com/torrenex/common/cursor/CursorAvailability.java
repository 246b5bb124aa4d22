/*
 * Only TRUE counts as available; FALSE and DEV_MODE both report false.
 */
package com.torrenex.common.cursor;

public enum CursorAvailability {
	TRUE, FALSE, DEV_MODE;

	public boolean isAvailable() {
		return this == TRUE;
	}
}
