/*
 * Holds a referrer string in a static field, shared process-wide.
 */
package com.tp.game.service;

public class ReferrerHolder
{
	public static String referrer;

	public ReferrerHolder()
	{
	}
}
