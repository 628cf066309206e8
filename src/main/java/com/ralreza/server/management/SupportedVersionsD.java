/*
 * Three minimum upgrade versions with 8.1.671 as the fallback; the protected constructor limits
 * creation to subclasses and this package.
 */
package com.ralreza.server.management;

public class SupportedVersionsD extends VersionList
{
	private static final String VERSION_8_1_671 = "8.1.671";

	private static final String VERSION_8_3_315 = "8.3.315";

	private static final String VERSION_9_0_864 = "9.0.864";

	protected SupportedVersionsD()
	{
		super( VERSION_8_1_671, VERSION_8_3_315, VERSION_9_0_864 );
	}

}
