/*
 * Upgrade check that applies the VersionList minimums only when the license server is configured
 * for floating licenses; otherwise every version passes. A rejection is logged as severe and
 * rethrown with the floating-license message, wrapping the original exception.
 */
package com.ralreza.server.management;

import com.ralreza.server.license.LicenseConfigManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.Version;
import com.ralreza.util.resources.ResourceBundleWrapper;

public class FloatingLicenseUpgradeVersions extends VersionList
{
	static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();
	
	public FloatingLicenseUpgradeVersions()
	{
		// 8.11.18, listed first, is the fallback minimum when no firmware or major number matches.
		super("8.11.18", "9.0.1807", "9.1.1");
	}

	@Override
	public void checkUpgrade(Version upgradeVersion) throws SoftwareUpgradeException
	{
		// only floating licenses are checked against the listed versions
		LicenseConfigManager configMgr = LicenseConfigManager.getInstance();
		if (configMgr.getLicenseServerConfig().isFloatingLicense())
		{
			try
			{
				super.checkUpgrade(upgradeVersion);
			}
			catch ( SoftwareUpgradeException e )
			{
				log.severe("UPGRADE_UTILS_FLOATING_LICENSE");
				throw new SoftwareUpgradeException(ResourceBundleWrapper.LOGGING.getString("UPGRADE_UTILS_FLOATING_LICENSE"), e);
			}
		}		
	}
}
