/*
 * Three minimum upgrade versions for VersionList; 6.5.193, listed first, is the fallback when
 * nothing else matches.
 */
package com.ralreza.server.management;

public class SupportedVersionsF extends VersionList
{

	private static final String VERSION_6_5_193 = "6.5.193";
	private static final String VERSION_7_1_179 = "7.1.179";
	private static final String VERSION_7_3_177 = "7.3.177";

	public SupportedVersionsF()
	{
		super(VERSION_6_5_193, VERSION_7_1_179, VERSION_7_3_177);
	}
}
