/*
 * Immutable pair of import flags, status and enabled; the no-argument constructor sets both to
 * true.
 */
package com.ralreza.server.management;

public class ImportInfo
{
	private final boolean importStatus;

	private final boolean importEnabled;

	public ImportInfo(boolean importStatus, boolean importEnabled)
	{
		this.importStatus = importStatus;
		this.importEnabled = importEnabled;
	}

	public ImportInfo()
	{
		this(true, true);
	}

	public boolean getImportStatus()
	{
		return this.importStatus;
	}

	public boolean isImportEnabled()
	{
		return importEnabled;
	}
}
