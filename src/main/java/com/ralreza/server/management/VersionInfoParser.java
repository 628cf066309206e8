/*
 * Extracts four fields from version-file text using one regular expression each, keeping the first
 * capture group of the first match. It builds a Version from the version and release; a field with
 * no matching line stays null. toString writes the four raw values back in a Name, Version,
 * Release, Model layout.
 */
package com.ralreza.server.management;

import com.ralreza.util.Version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the name, version, release and model from the contents of a version file.
 */
class VersionInfoParser
{
	public static final String SOFTWARE_MODEL_556X = "556X";
	public static final String SOFTWARE_MODEL_456X = "456X";
	public static final String SOFTWARE_MODEL_656X = "656X";

	private static final String VERSION_PATTERN = "Version.*: ([0-9\\.]+)";
	private static final String NAME_PATTERN = "Name.*: ([A-Za-z-]+)";
	private static final String RELEASE_PATTERN = "Release.*: ([0-9]+).*";
	/**
	 * The optional quote means both Model: 556X and Model: "556X" yield 556X.
	 */
	private static final String MODEL_PATTERN = "Model.*: \"?([0-9]+X).*";

	private final String productName;

	private final String version;

	private final String release;

	private final String model;

	public VersionInfoParser(String versionFileContents)
	{
		release = matchFirst(versionFileContents, RELEASE_PATTERN);
		version = matchFirst(versionFileContents, VERSION_PATTERN);
		productName = matchFirst(versionFileContents, NAME_PATTERN);
		model = matchFirst(versionFileContents, MODEL_PATTERN);
	}

	private String matchFirst(String input, String patternStr)
	{
		// Compiled on every call; find searches the whole text, so the first occurrence wins.
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(input);
		if (matcher.find())
		{
			return matcher.group(1);
		}
		else
		{
			return null;
		}
	}

	public String getProductName()
	{
		return productName;
	}

	public Version getVersionInfo()
	{
		// a two-part version takes the release number as its third part
		String ver;
		// matches needs the whole string, so version 9.1 with release 188 becomes 9.1.188, while
		// 9.1.1 passes unchanged.
		if (version.matches("\\b(\\d+)\\.(\\d+)"))
		{
			ver = version + "." + release;
		}
		else
		{
			ver = version;
		}
		return Version.getVersion(ver);
	}

	public String getModel()
	{
		return model;
	}

	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Name: ").append(getProductName()).append("\n");
		sb.append("Version: ").append(version).append("\n");
		sb.append("Release: ").append(release).append("\n");
		sb.append("Model: ").append(model);
		return sb.toString();
	}
}
