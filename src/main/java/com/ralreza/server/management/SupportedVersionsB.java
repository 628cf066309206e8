/*
 * Two minimum upgrade versions; 10.7.11, listed first, is the fallback.
 */
package com.ralreza.server.management;

public class SupportedVersionsB extends VersionList
{
	public SupportedVersionsB()
	{
		super("10.7.11", "9.8.6");
	}
}
