/*
 * True for null and for the empty string, false otherwise.
 */
package com.ah.common.util;

public class StringX
{
	static public boolean empty(String s){
		return s == null || s.isEmpty();
	}
}
