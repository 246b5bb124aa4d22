package com.torrenex.common.util;

public enum CursorDirection {
	CURRENT, NEXT, PREVIOUS
}
