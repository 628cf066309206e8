package com.ralreza.server.security.access;

import com.ralreza.server.management.ConfigurationImportListener;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.LocaleRegistry;
import com.ralreza.web.menus.Menu;

import java.text.NumberFormat;
import java.util.Locale;

public class SessionContext implements Cloneable
{
	public static final int SEQUENCE_MODULUS = 10000000;
	private static int sequenceCounter;

	private static final int SEQUENCE_DIGITS = 7;
	public static final String SEQUENCE_KEY = "nextKey";

	private String domainName;

	private Locale locale;
	// the connection interface used by the session's user
	private ConnectionInterface connectionInterface;

	// user information
	private String userName;

	private String sessionSequence;

	// instance number of the session for the same user
	private int instanceNumber;

	// the time the session was started
	private long startTime;

	// the last time the session was accessed
	private long lastAccessTime;

	// the time the session expires
	private long expiryTime;

	// idle timeout of the session
	private long idleTimeout;

	private AccessUser user;

	private Menu menu;

	private String sessionName;

	private static class SequenceResetListener implements ConfigurationImportListener
	{
		@Override
		public void configurationImported( ImportEvent event )
		{
			// store the current session sequence into the preferences
			saveSequenceCounter();
		}
	}

	static
	{
		sequenceCounter = new PreferencesWrapper( SessionContext.class ).getInt( SEQUENCE_KEY, 0 );

		// store the session sequence upon configuration import
		ConfigurationManager.getInstance().addReloadListener( new SequenceResetListener() );
	}

	public SessionContext( AccessUser user, String sessionId, String userName, int instanceNumber, long expiryTime, long idleTimeout )
	{
		this.user = user;

		this.sessionName = sessionId;
		this.connectionInterface = ConnectionInterface.RUNTIME;
		this.userName = userName;
		this.instanceNumber = instanceNumber;

		this.startTime = System.currentTimeMillis();
		this.sessionSequence = sessionId;
		this.lastAccessTime = startTime;
		this.expiryTime = startTime + expiryTime;
		this.idleTimeout = idleTimeout;
	}

	/**
	 * Constructs a SessionContext for the given user and connection interface,
	 * assigning the next session sequence.
	 */
	public SessionContext( AccessUser userIn, String sessionId, ConnectionInterface connectionInterface, String key, int instanceNum )
	{
		NumberFormat next = NumberFormat.getInstance();

		this.user = userIn;
		this.domainName = user.getActiveDomainName();

		Locale loc = user.getActiveLocale();
		if ( loc == null )
		{
			loc = LocaleRegistry.ROOT_LOCALE;
		}
		this.locale = loc;

		this.sessionName = sessionId;
		setConnectionInterface( connectionInterface );
		this.userName = key;
		this.instanceNumber = instanceNum;

		this.startTime = System.currentTimeMillis();
		next.setMinimumIntegerDigits( SEQUENCE_DIGITS );
		next.setGroupingUsed( false );
		this.sessionSequence = next.format( nextSequenceNumber() );
		this.lastAccessTime = startTime;
	}

	/**
	 * Returns the connectionInterface.
	 * 
	 * @return connectionInterface
	 */
	public final ConnectionInterface getConnectionInterface()
	{
		return connectionInterface;
	}

	/**
	 * Sets the connectionInterface.
	 * 
	 * @param iface
	 *           The connectionInterface set.
	 */
	public final void setConnectionInterface( ConnectionInterface iface )
	{
		if ( iface == null )
		{
			throw new NullPointerException( "Interface cannot be null" );
		}
		this.connectionInterface = iface;
	}

	/**
	 * Returns the startTime.
	 * 
	 * @return long
	 */
	public long getStartTime()
	{
		return startTime;
	}

	/**
	 * Sets the startTime.
	 * 
	 * @param startTime
	 *           The startTime to set.
	 */
	public void setStartTime( long startTime )
	{
		this.startTime = startTime;
	}

	/**
	 * Returns the userName.
	 * 
	 * @return String
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * Obtains the user name, appending the instance number if nonzero.
	 * 
	 * @return the user name with any instance number appended.
	 */
	public String getFullSequenceKey()
	{
		String obtain = null;

		if ( instanceNumber == 0 )
		{
			obtain = userName;
		}
		else
		{
			obtain = userName + ":" + instanceNumber;
		}

		return obtain;
	}

	/**
	 * Sets the userName.
	 * 
	 * @param userName
	 *           The userName to set.
	 */
	public void setUserName( String userName )
	{
		this.userName = userName;
	}

	/**
	 * Returns the instanceNumber.
	 * 
	 * @return int
	 */
	public int getInstanceNumber()
	{
		return instanceNumber;
	}

	/**
	 * Sets the instanceNumber.
	 * 
	 * @param instanceNumber
	 *           The instanceNumber to set.
	 */
	public void setInstanceNumber( int instanceNumber )
	{
		this.instanceNumber = instanceNumber;
	}

	/**
	 * Returns the lastAccessTime.
	 * 
	 * @return long
	 */
	public long getLastAccessTime()
	{
		return lastAccessTime;
	}

	/**
	 * Sets the lastAccessTime.
	 * 
	 * @param lastAccessTime
	 *           The lastAccessTime to set.
	 */
	public void setLastAccessTime( long lastAccessTime )
	{
		this.lastAccessTime = lastAccessTime;
	}

	/**
	 * Returns the idleTimeout.
	 * 
	 * @return long
	 */
	public long getIdleTimeout()
	{
		return idleTimeout;
	}

	/**
	 * Sets the idleTimeout.
	 * 
	 * @param idleTimeout
	 *           The idleTimeout to set.
	 */
	public void setIdleTimeout( long idleTimeout )
	{
		this.idleTimeout = idleTimeout;
	}

	/**
	 * Returns the expiryTime.
	 * 
	 * @return long
	 */
	public long getExpiryTime()
	{
		return expiryTime;
	}

	/**
	 * Sets the expiryTime.
	 * 
	 * @param expiryTime
	 *           The expiryTime to set.
	 */
	public void setExpiryTime( long expiryTime )
	{
		this.expiryTime = expiryTime;
	}

	/**
	 * Returns the user.
	 * 
	 * @return AccessUser
	 */
	public AccessUser getUser()
	{
		return user;
	}

	/**
	 * Sets the user.
	 * 
	 * @param user
	 *           The user to set.
	 */
	public void setUser( AccessUser user )
	{
		this.user = user;
	}

	/**
	 * Returns the sessionName.
	 * 
	 * @return String
	 */
	public String getSessionName()
	{
		return sessionName;
	}

	/**
	 * Provides the connection prefix followed by the session sequence.
	 * 
	 * @return The prefixed session sequence.
	 */
	public String getFullSequenceKeyPlaceholder()
	{
		return connectionPrefix() + sessionSequence;
	}

	/**
	 * Returns the domainName.
	 * 
	 * @return String
	 */
	public String getDomainName()
	{
		return domainName;
	}

	/**
	 * Sets the domainName.
	 * 
	 * @param domainName
	 *           The domainName to set
	 */
	public void setDomainName( String domainName )
	{
		this.domainName = domainName;
	}

	/**
	 * Returns the locale.
	 * 
	 * @return Locale
	 */
	public Locale getLocale()
	{
		return locale;
	}

	/**
	 * Sets the locale.
	 * 
	 * @param locale
	 *           The locale to set
	 */
	public void setLocale( Locale locale )
	{
		this.locale = locale;
	}

	/**
	 * Get the sessionSequence.
	 * 
	 * @return The sessionSequence
	 */
	public final String getSessionSequence()
	{
		return sessionSequence;
	}

	/**
	 * Set the sessionSequence.
	 * 
	 * @param sessionSequnce
	 *           The sessionSequence to set
	 */
	public final void setSessionSequence( String sessionSequnce )
	{
		this.sessionSequence = sessionSequnce;
	}

	/**
	 * Obtains the last menu the session has focused upon.
	 * 
	 * @return Menu object populated with menu name & parameter
	 */
	public final Menu getMenu()
	{
		return menu;
	}

	/**
	 * Sets the last menu the session has focused upon.
	 * 
	 * @param menu Menu object populated with menu name & parameter
	 */
	public final void setMenu( Menu menu )
	{
		this.menu = menu;
	}

	public void setSessionName( String sessionName )
	{
		this.sessionName = sessionName;
	}

	public boolean hasPermissionForCurrentDomain( int permission )
	{
		AccessManager am = AccessManager.getInstance();

		DomainPolicy domPol = am.getDomainPolicy( getDomainName() );

		return hasPermissionInDomain( permission, domPol );
	}

	public boolean hasPermissionInDomain( int permission, DomainPolicy domPol )
	{
		return hasPermission( permission, domPol, getMenu() );
	}

	public boolean hasPermission( int permission, DomainPolicy domPol, Menu menu )
	{
		AccessUser user = getUser();
		if ( user == null )
		{
			return false;
		}

		boolean rbac = false;

		AccessManager am = AccessManager.getInstance();
		if ( user.isRestrictMenus() && menu != null )
		{
			rbac = am.getRolePolicy( user.getRolePolicyReferenceName() ).hasAccess( menu ) && user.checkAdminPermission( permission, domPol );
			if ( rbac )
			{
				return rbac;
			}
		}

		if ( domPol != null && domPol.isRestrictMenus() && menu != null )
		{
			rbac = am.getRolePolicy( domPol.getRolePolicyReferenceName() ).hasAccess( menu ) && user.checkAdminPermission( permission, domPol );
			if ( rbac )
			{
				return rbac;
			}
		}

		return user.isSuperUser() || user.checkAdminPermission( permission, domPol );
	}

	/**
	 * Provides a short string representing the connection interface used by the session.
	 * 
	 * @return The connection prefix.
	 */
	private String connectionPrefix()
	{
		String prefix;

		switch ( connectionInterface )
		{
			case CLI_SSH :
			{
				prefix = "";
				break;
			}
			case CLI_SERIAL :
			{
				prefix = "";
				break;
			}
			case WEB_ADMIN :
			{
				prefix = "";
				break;
			}
			case WSDL_API :
			{
				prefix = "";
				break;
			}
			case REST_API :
			{
				prefix = "";
				break;
			}
			case PORTAL_API :
			{
				prefix = "";
				break;
			}
			case GDM :
			{
				prefix = "";
				break;
			}
			case RUNTIME :
			{
				prefix = "";
				break;
			}
			default :
			{
				throw new IllegalArgumentException( "Invalid connection interface: " + connectionInterface );
			}
		}

		return prefix;
	}


	/**
	 * Retrieves the next sequence number.
	 * 
	 * @return int incrementing sequence number
	 */
	private synchronized static int nextSequenceNumber()
	{
		// advance the counter, rolling over at the modulus
		sequenceCounter = sequenceCounter % SEQUENCE_MODULUS + 1;
		saveSequenceCounter();

		// return sequence value
		return sequenceCounter;
	}

	private synchronized static void saveSequenceCounter()
	{
		// store the sequence counter back into the preferences
		new PreferencesWrapper( SessionContext.class ).putInt( SEQUENCE_KEY, sequenceCounter );
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString()
	{
		StringBuilder out = new StringBuilder();
		String name = getFullSequenceKeyPlaceholder();
		long start = getStartTime();
		long lastAccess = getLastAccessTime();

		out.append( name ).append( " " ).append( start ).append( " " ).append( lastAccess );

		return out.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public SessionContext clone()
	{
		try
		{
			return ( SessionContext ) super.clone();
		}
		catch ( CloneNotSupportedException e )
		{
			//this should never happen
			throw new UnsupportedOperationException( e.getMessage() );
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals( Object other )
	{
		boolean isEqual = false;

		if ( other instanceof SessionContext )
		{
			SessionContext c = ( SessionContext ) other;
			isEqual = DeepObjects.deepEquals( this.sessionName, c.sessionName );
		}

		return isEqual;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		return DeepObjects.hashObject( this.sessionName );
	}
}
