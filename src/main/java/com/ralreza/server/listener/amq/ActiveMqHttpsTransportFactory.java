/*
 * Builds HTTPS client transports for ActiveMQ broker URIs that carry an SSL initiation policy name
 * in their query. createTransport passes the full URI to SslHttpsClientTransport, which reads the
 * policy name from it. configure removes that custom option so only the remaining options reach
 * the base configuration.
 */
package com.ralreza.server.listener.amq;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.activemq.transport.Transport;
import org.apache.activemq.util.URISupport;
import org.apache.activemq.wireformat.WireFormat;

public class ActiveMqHttpsTransportFactory extends org.apache.activemq.transport.https.HttpsTransportFactory 
{
	@Override
	public final Transport createTransport(final URI location, final WireFormat wf) throws MalformedURLException
	{
		try
		{
			return new SslHttpsClientTransport(asTextWireFormat(wf), location);
		}
		catch (final URISyntaxException | IOException e)
		{
			MalformedURLException mue = null;
			try
			{
				// Construction failures become a MalformedURLException, the only checked type this
				// override declares; the message shows the location without its query, and the
				// original failure is kept as the cause.
				mue = new MalformedURLException("Error removing query on " + URISupport.removeQuery(location) );
				mue.initCause(e);
			}
			catch (final URISyntaxException e1)
			{
				
			}
			throw mue;
		}
	}

	@SuppressWarnings({ "PMD.AvoidFinalLocalVariable", "PMD.GuardLogStatement", "rawtypes" })
	@Override
	public final Transport configure(final Transport transport, final WireFormat format, final Map options) throws Exception
	{
		// remove the custom option
		options.remove(ActiveMqUtils.SSL_INIT_POLICY_PARAM);

		return super.configure(transport, format, options);
	}
}
