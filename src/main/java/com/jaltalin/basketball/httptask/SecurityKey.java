package com.jaltalin.basketball.httptask;

/** The request key a HttpParams may carry; nothing reads it yet. */
public class SecurityKey {
}
