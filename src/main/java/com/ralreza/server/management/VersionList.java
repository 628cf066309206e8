/*
 * Rejects an upgrade version below the applicable minimum. The minimum is an exact firmware match
 * if one exists, else the first listed version with the same major number, else the first listed
 * version. Subclasses fix the list through the varargs constructor; getVersions returns the parsed
 * versions unmodifiable, in the given order.
 */
package com.ralreza.server.management;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.Version;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The minimum versions from which an upgrade is allowed.
 */
public class VersionList implements UpgradeValidator
{
	static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
	
	private final Map<String,Version> versionsByFirmware;
	private final Map<Integer,Version> versionsByMajor;
	
	private Version defaultVersion;
	private final Set<Version> versions;

	protected VersionList(String ... args)
	{
		Set<Version> versions = new LinkedHashSet<>();

		versionsByFirmware = new HashMap<>(args.length);
		versionsByMajor = new HashMap<>(args.length);
		for ( String str : args )
		{
			Version v = Version.getVersion( str );
			versions.add( v );
			// The first argument becomes the fallback minimum; with no arguments it stays null.
			if( defaultVersion == null )
			{
				defaultVersion = v;
			}
			
			// A later version with the same firmware replaces an earlier one here, while
			// versionsByMajor keeps the first one seen for each major.
			versionsByFirmware.put(v.getFirmware(), v);
			int major = v.getSemVersion().getMajor();
			if ( !versionsByMajor.containsKey(major) )
			{
				versionsByMajor.put(major, v);
			}
		}
		this.versions = Collections.unmodifiableSet(versions);
	}

	@Override
	public void checkUpgrade(Version upgradeVersion)
			throws SoftwareUpgradeException
	{
		final String firmware = upgradeVersion.getFirmware();
		final int major = upgradeVersion.getSemVersion().getMajor();
		Version minimum;
		if (versionsByFirmware.containsKey(firmware))
		{
			// try to match on complete firmware version
			minimum = versionsByFirmware.get(firmware);
		}
		else if (versionsByMajor.containsKey(major))
		{
			// try to match on major release only
			minimum = versionsByMajor.get(major);
		}
		else
		{
			// we don't support older versions than what we've defined
			minimum = defaultVersion;
		}

		// Only a version strictly below the minimum is rejected; one equal to it passes.
		if ( upgradeVersion.compareTo(minimum) < 0)
		{
			LOG.warning("UPGRADE_UTILS_DOWNGRADE_NOT_ALLOWED", minimum.getVersion());
			throw new SoftwareUpgradeException(ResourceBundleWrapper.LOGGING.getString("UPGRADE_UTILS_DOWNGRADE_NOT_ALLOWED", minimum.getVersion()));
		}
	}

	public final Set<Version> getVersions()
	{
		return versions;
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName();
	}
}
