/*
 * Four minimum upgrade versions for VersionList; 6.5.202, listed first, is the fallback when
 * neither firmware nor major number matches.
 */
package com.ralreza.server.management;

public class SupportedVersionsA extends VersionList
{
	private static final String VERSION_6_5_202 = "6.5.202";
	private static final String VERSION_7_3_371 = "7.3.371";
	private static final String VERSION_8_0_684 = "8.0.684";
	private static final String VERSION_8_1_168 = "8.1.168";
	
	public SupportedVersionsA()
	{
		super( VERSION_6_5_202, VERSION_7_3_371, VERSION_8_0_684, VERSION_8_1_168);
	}
}
