package com.jaltalin.basketball.utils;

/**
 * AD_TYPE is a compile-time constant, so code reading it inlines the value and needs recompiling
 * after a change.
 */
public class Consts {
	/** Which ad network the screens use: 1 = Baidu, 2 = Domob. */
	public static final int AD_TYPE = 1;
}
