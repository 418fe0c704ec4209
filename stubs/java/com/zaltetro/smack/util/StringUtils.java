/*
 * Stand-in for the chat SDK's bundled Smack StringUtils (com.zaltetro.smack.util), which no
 * package registry serves. A small replacement written for this project.
 */
package com.zaltetro.smack.util;

/** String helpers for XMPP addresses. */
public class StringUtils {

	/**
	 * Returns the name part of an XMPP address, the text before '@' (the whole address when it
	 * has no '@'); null gives null.
	 */
	public static String parseName(String address) {
		if (address == null) {
			return null;
		}
		int at = address.indexOf('@');
		return at < 0 ? address : address.substring(0, at);
	}
}
