/*
 * Two minimum upgrade versions; 8.11.29, listed first, is the fallback.
 */
package com.ralreza.server.management;

public class SupportedVersionsC extends VersionList
{

	private static final String VERSION_9_0_1851 = "9.0.1851";

	public SupportedVersionsC()
	{
		super("8.11.29", VERSION_9_0_1851 );
	}
}
