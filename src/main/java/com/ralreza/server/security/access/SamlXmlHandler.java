/*
 * Collects a SAML assertion's name identifier and attribute values while a SAX parser streams it,
 * then builds an ExternalUser from them in getAuthUser. startElement turns text capture on for
 * value and name elements, characters appends while capture is on, and endElement stores the
 * trimmed text. It matches the element and attribute names of both SAML 1.1 and SAML 2.0.
 */
package com.ralreza.server.security.access;

import com.ralreza.auth.ExternalUser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the user of a stored session back from its SAML attribute assertion: the subject's name
 * identifier and the value of every attribute.
 */
public class SamlXmlHandler extends DefaultHandler
{
	private final Map<String, String> attributes = new LinkedHashMap<>();

	private final StringBuilder text = new StringBuilder();

	private String nameIdentifier;

	private String attributeName;

	private boolean inText;

	@Override
	public void startElement( String uri, String localName, String qName, Attributes atts )
	{
		// Falls back to the qualified name when the parser gives no local name.
		final String name = localName == null || localName.isEmpty() ? qName : localName;
		if ( "Attribute".equals( name ) )
		{
			attributeName = atts.getValue( "AttributeName" );
			if ( attributeName == null )
			{
				attributeName = atts.getValue( "Name" );
			}
		}
		else if ( "AttributeValue".equals( name ) || "NameIdentifier".equals( name ) || "NameID".equals( name ) )
		{
			// The text is reset for each element and then appended to, since characters may arrive
			// in several chunks.
			text.setLength( 0 );
			inText = true;
		}
	}

	@Override
	public void characters( char[] ch, int start, int length )
	{
		if ( inText )
		{
			text.append( ch, start, length );
		}
	}

	@Override
	public void endElement( String uri, String localName, String qName )
	{
		final String name = localName == null || localName.isEmpty() ? qName : localName;
		if ( "AttributeValue".equals( name ) )
		{
			if ( attributeName != null )
			{
				// An attribute with several values keeps only the last one, and a value outside a
				// named attribute is dropped.
				attributes.put( attributeName, text.toString().trim() );
			}
			inText = false;
		}
		else if ( "NameIdentifier".equals( name ) || "NameID".equals( name ) )
		{
			nameIdentifier = text.toString().trim();
			inText = false;
		}
		else if ( "Attribute".equals( name ) )
		{
			attributeName = null;
		}
	}

	/**
	 * @return the user of the assertion: named by its "username" attribute, else by the subject's
	 *         name identifier, with every attribute set
	 */
	public ExternalUser getAuthUser()
	{
		// With neither a username attribute nor a name identifier, the user is created with a null
		// name.
		final String username = attributes.containsKey( "username" ) ? attributes.get( "username" ) : nameIdentifier;
		final ExternalUser user = new ExternalUser( username );
		for ( Map.Entry<String, String> attribute : attributes.entrySet() )
		{
			user.setAttribute( attribute.getKey(), attribute.getValue() );
		}
		return user;
	}
}
