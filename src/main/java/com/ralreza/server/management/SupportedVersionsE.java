/*
 * Two minimum upgrade versions; 9.1.188, listed first, is the fallback when nothing else matches.
 */
package com.ralreza.server.management;

public class SupportedVersionsE extends VersionList
{

	private static final String VERSION_9_1_188 = "9.1.188";
	private static final String VERSION_10_0_460 = "10.0.460";

	public SupportedVersionsE()
	{
		super( VERSION_9_1_188, VERSION_10_0_460 );
	}
}
