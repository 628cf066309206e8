/*
 * Plain mutable holder with no checks and no logic. Rows read from the table are turned into
 * records by SessionCookieSelect.readSession. storeCookie reads a record to build its key and the
 * row it inserts.
 */
package com.ralreza.server.security.access;

/**
 * One stored session cookie: a row of the "cookies" table.
 */
public class CookieRecord
{
	private long creationTime;
	private long updateTime;
	private long lastSeen;
	/**
	 * Part of the key that storeCookie deletes under before it inserts.
	 */
	private String cookie;
	/**
	 * The array is kept and returned as is, so changes through either reference show in the
	 * record.
	 */
	private byte[] saml;
	private String clientIp;
	private String sourceId;
	private String policyName;
	private String policyType;
	private String cookieName;
	private String cookiePath;
	private String cookieDomain;
	/**
	 * Not one of the selected columns: readCookies takes it from the query. storeCookie copies it
	 * into the key it builds.
	 */
	private boolean shareSessions;

	public long getCreationTime()
	{
		return creationTime;
	}

	public void setCreationTime( long creationTime )
	{
		this.creationTime = creationTime;
	}

	/**
	 * @return when the stored session was last rewritten, in milliseconds
	 */
	public long getUpdateTime()
	{
		return updateTime;
	}

	public void setUpdateTime( long updateTime )
	{
		this.updateTime = updateTime;
	}

	public long getLastSeen()
	{
		return lastSeen;
	}

	public void setLastSeen( long lastSeen )
	{
		this.lastSeen = lastSeen;
	}

	/**
	 * @return the cookie value, the session token
	 */
	public String getCookie()
	{
		return cookie;
	}

	public void setCookie( String cookie )
	{
		this.cookie = cookie;
	}

	/**
	 * @return the SAML assertion that carries the session's user
	 */
	public byte[] getSaml()
	{
		return saml;
	}

	public void setSaml( byte[] saml )
	{
		this.saml = saml;
	}

	public String getClientIp()
	{
		return clientIp;
	}

	public void setClientIp( String clientIp )
	{
		this.clientIp = clientIp;
	}

	/**
	 * @return the system that stored the session
	 */
	public String getSourceId()
	{
		return sourceId;
	}

	public void setSourceId( String sourceId )
	{
		this.sourceId = sourceId;
	}

	public String getPolicyName()
	{
		return policyName;
	}

	public void setPolicyName( String policyName )
	{
		this.policyName = policyName;
	}

	public String getPolicyType()
	{
		return policyType;
	}

	public void setPolicyType( String policyType )
	{
		this.policyType = policyType;
	}

	public String getCookieName()
	{
		return cookieName;
	}

	public void setCookieName( String cookieName )
	{
		this.cookieName = cookieName;
	}

	public String getCookiePath()
	{
		return cookiePath;
	}

	public void setCookiePath( String cookiePath )
	{
		this.cookiePath = cookiePath;
	}

	public String getCookieDomain()
	{
		return cookieDomain;
	}

	public void setCookieDomain( String cookieDomain )
	{
		this.cookieDomain = cookieDomain;
	}

	public boolean isShareSessions()
	{
		return shareSessions;
	}

	public void setShareSessions( boolean shareSessions )
	{
		this.shareSessions = shareSessions;
	}
}
