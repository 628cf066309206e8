/*
 * Carries the record and the name of the database policy that storeCookie resolves at store time.
 * storeCookie does not read the archive field.
 */
package com.ralreza.server.security.access;

/**
 * A session cookie to store, and the database policy to store it with.
 */
public class CookieStoreRequest
{
	private CookieRecord record;
	private String databaseName;
	private ArchiveAccess archive;

	public CookieRecord getRecord()
	{
		return record;
	}

	public void setRecord( CookieRecord record )
	{
		this.record = record;
	}

	/**
	 * @return the name of the database policy
	 */
	public String getDatabaseName()
	{
		return databaseName;
	}

	public void setDatabaseName( String databaseName )
	{
		this.databaseName = databaseName;
	}

	public ArchiveAccess getArchive()
	{
		return archive;
	}

	public void setArchive( ArchiveAccess archive )
	{
		this.archive = archive;
	}
}
