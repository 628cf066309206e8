/*
 * Checks a login against a Tivoli web server over HTTP or HTTPS: it requests a protected resource
 * with either Basic credentials or a session cookie and counts a direct HTTP 200 as success. On
 * success it builds a TivoliUser that carries the policy's cookie, taken from Set-Cookie headers,
 * together with all response headers, and stores it in the credential. Both paths share buildUrl,
 * openConnection, readResponseBody and handleConnectionError and disconnect in finally. Connection
 * and SSL failures come out as ManagerException.
 */
package com.ralreza.auth.tivoli;

import com.ralreza.auth.CookieCredential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.server.ManagerException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslUtils;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.Cookie;

public class TivoliHttpClient
{
	/**
	 * Used only to gate the fine logging at the end of authenticateBasic; the messages themselves
	 * go to the per-call sink.
	 */
	protected static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

	public TivoliHttpClient()
	{}

	/**
	 * Auth against the TIM auth system (read: webseal) over HTTP tunneling the
	 *  username and password over HTTP 401
	 *
	 * @param credential
	 * @param adapterPolicy
	 * @return is user valid
	 * @throws com.ralreza.server.ManagerException
	 */
	public boolean authenticateBasic(
            LoginCredentials credential, TivoliPolicy adapterPolicy)
			throws ManagerException
	{
		boolean isUserValid = false;
		boolean isAdmin = credential.isAdmin();
		TypedLogger logger = LogUtils.sinkFor(isAdmin);

		HttpURLConnection connection = null;
		// Stays 0 when the policy is disabled, so the final log falls through to the generic
		// failure message.
		int statusCode = 0;
		String username = credential.getDnAlias();
		String rawResource = credential.getResource();
		String policyName = adapterPolicy.getDisplayName();
		if(adapterPolicy.isEnabled())
		{
			try
			{
				// Admin logins always check the policy's resource; other logins check the resource
				// the user asked for.
				String resource = isAdmin
					? adapterPolicy.getResourceName()
					: rawResource;
				String urlStr = buildUrl(adapterPolicy, resource);
				URL url = new URL(urlStr);
				connection = openConnection(adapterPolicy, url);

				String password = credential.getPassword();
				// The header is added only when both values are present; otherwise the request
				// goes out without credentials.
				if(username != null && password != null)
				{
					HttpUtil.addBasicAuthHeader(connection, username, password);
				}

				// Redirects are not followed, so a redirect response is never taken as a 200.
				connection.setInstanceFollowRedirects(false);

				statusCode = connection.getResponseCode();
				// The body is read for every status; on 200 it is searched for the expiry text.
				String response = readResponseBody(statusCode, connection);

				// A 200 whose body contains "expired" at any position after the first character
				// returns false at once, skipping the final log.
				if(statusCode == HttpURLConnection.HTTP_OK)
				{ //successfully got the requested resource
					//check for expired password, webseal returns OK even when password is expired
					if(response.indexOf("expired") > 0)
					{ //password is expired
						if(logger.isFineEnabled())
						{
							logger.fine("TIVOLI_EXPIRED_USER",  new Object[]{username,policyName});
						}
						return false;
					}

					Map<String, List<String>> headerFields = connection.getHeaderFields();

					isUserValid = true;
					// Uses the policy's cookie name; the cookie value is null when no matching
					// Set-Cookie header is present.
					Cookie cookie = extractCookie(headerFields, adapterPolicy.getCookieName());
					TivoliUser user = new TivoliUser(username, password, credential.getSecret(), adapterPolicy);
					user.setCookie(cookie);
					user.setHeaderFields(headerFields);
					credential.setUser(user);
				}
			}
			catch(KeyManagementException kme)
			{
				throw new ManagerException(kme.getMessage(), kme);
			}
			catch(IOException ioe)
			{
				// Throws its own exception when the certificate host name was rejected; otherwise
				// the generic exception below is thrown.
				handleConnectionError(connection, ioe);
				throw new ManagerException(ioe.getMessage(), ioe);
			}
			finally
			{
				if(connection != null)
				{
					connection.disconnect();
				}
			}
		}
		if(LOGGER.isFineEnabled())
		{
			Object[] args = {username, policyName, rawResource};
			if(isUserValid)
			{
				logger.fine("TIVOLI_VALID_USER", args);
			}
			else if(statusCode == 404)
			{
				logger.fine("TIVOLI_FAILED_NOT_FOUND", args);
			}
			else if(statusCode == 401)
			{
				logger.fine("TIVOLI_FAILED_UNAUTHORIZED", args);
			}
			else
			{
				logger.fine("TIVOLI_FAILED_USER", args);
			}
		}
		return isUserValid;
	}

	/**
	 * Acts only on an HTTPS connection whose verifier is a FlaggingHostnameVerifier that flagged a
	 * rejection; in every other case it returns normally.
	 */
	public void handleConnectionError(HttpURLConnection connection, IOException ioe)
			throws ManagerException
	{
		if(connection instanceof HttpsURLConnection)
		{
			HttpsURLConnection conn = (HttpsURLConnection)connection;
			HostnameVerifier verifier = conn.getHostnameVerifier();
			if(verifier != null && verifier instanceof SslUtils.FlaggingHostnameVerifier)
			{
				SslUtils.FlaggingHostnameVerifier flaggingVerifier = (SslUtils.FlaggingHostnameVerifier)verifier;
				if(flaggingVerifier.wasHostnameRejected())
				{
					// report the rejected certificate host name, keeping the original IOException as the cause
					throw new ManagerException(
                            ResourceBundleWrapper.LOGGING.getString("PXSRV_INVALID_HOST_IN_CERT"), ioe);
				}
			}
		}
	}

	/**
	 * Reads the response body for inspection.
	 *
	 * @param status the status of the response so we can determine how to read the response stream
	 * @param con the connection that's being used
	 * @return the resource body as a string
	 * @throws IOException if an exception occurs while reading the response body
	 */
	private String readResponseBody(int status, HttpURLConnection con)
			throws IOException
	{
		InputStream is;
		// Error statuses read the error stream, which may be null; the body is then an empty
		// string.
		if(HttpUtil.isErrorStatus(status))
		{
			is = con.getErrorStream();
		}
		else
		{
			is = con.getInputStream();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Try-with-resources on the existing variable closes the buffer, and finally closes the
		// input stream.
		try (out)
		{
			if(is != null) StreamUtils.copy(is, out);
		}
		finally
		{
			if(is != null) is.close();
		}

		// Decoded with the platform default charset.
		return out.toString();
	}

	public boolean authenticateCookie(CookieCredential credential, Cookie tivoliCookie,
            TivoliPolicy adapterPolicy)
	throws ManagerException
    {
	   boolean isUserValid = false;
	   if(adapterPolicy.isEnabled())
	   {
		   HttpURLConnection connection = null;
		   try
		   {
				 String resource = credential.isAdmin()
					 ? adapterPolicy.getResourceName()
					 : credential.getResource();
				 String urlStr = buildUrl(adapterPolicy, resource);
				 URL url = new URL(urlStr);
				 connection = openConnection(adapterPolicy, url);

				 // The cookie is sent as one "name=value" header without attributes.
				 String cookieHeader = tivoliCookie.getName() + "=" + tivoliCookie.getValue();
				 connection.addRequestProperty("Cookie", cookieHeader);
				 connection.setInstanceFollowRedirects(false);
				 int statusCode = connection.getResponseCode();
				 // The body is read only to consume the response; its text is ignored.
				 readResponseBody(statusCode, connection);
				 if(statusCode == HttpURLConnection.HTTP_OK)
				 { // got the requested resource,
					// validate from headers only w/out parsing response
					 Map<String, List<String>> headerFields = connection.getHeaderFields();

					isUserValid = true;
					Cookie cookie = extractCookie(headerFields, adapterPolicy.getCookieName());
					// The user gets the localized unknown-user name and an empty password, since a
					// cookie login carries neither.
					TivoliUser user = new TivoliUser(
						ResourceBundleWrapper.LOGGING.getString("TIVOLI_UNKNOWN_USER"), "", credential.getSecret(), adapterPolicy);
					user.setCookie(cookie);
					user.setHeaderFields(headerFields);
				    credential.setUser(user);
				 }
			}
			catch(KeyManagementException kme)
			{
				throw new ManagerException(kme.getMessage(), kme);
			}
			catch(IOException ioe)
			{
				handleConnectionError(connection, ioe);
				throw new ManagerException(ioe.getMessage(), ioe);
			}
			finally
			{
			   if(connection != null)
			   {
				   connection.disconnect();
			   }
		   }
	   }
		return isUserValid;
	}

	private String buildUrl(TivoliPolicy policy, String resource)
	{
		String scheme = policy.isSecureHttp() ? "https" : "http";
		return scheme + "://" + policy.getHost() + ":" + policy.getPort() + normalizePath(resource);
	}

	private static String normalizePath(String path)
	{
		// An empty path becomes "/".
		return path.startsWith("/") ? path : "/" + path;
	}

	private HttpURLConnection openConnection(TivoliPolicy policy, URL url)
			throws IOException, KeyManagementException
	{
		// A proxy authorization header is added to every connection.
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		HttpUtil.addProxyAuthHeader(con);
		if(policy.isSecureHttp())
		{
			// The cast holds because buildUrl chose the https scheme from the same isSecureHttp
			// flag.
			HttpsURLConnection httpsConnection = (HttpsURLConnection)con;
			String sslPolicyName = policy.getSslPolicy();
			SecurityPolicyManager mgr = SecurityPolicyManager.getInstance();
			SslUtils.applySslSettings(httpsConnection, mgr.getSslInitiationPolicy(sslPolicyName));
		}
		return con;
	}

	/**
	 * Takes the first Set-Cookie value starting with the name and keeps the text after "name=" up
	 * to the first ';'; for example, "PD-ID=abc; Path=/" gives "abc". With no match the cookie has
	 * a null value.
	 */
	private Cookie extractCookie(Map<String, List<String>> headerFields, String cookieName)
	{
		//scan response headers for the cookie.
		List<String> cookies = getHeaderValues(headerFields, "Set-Cookie");
		String[] cookieValues = cookies.toArray(new String[0]);
		String cookieValue = null;
		for(String aValue: cookieValues)
		{
			if(aValue.indexOf(cookieName) == 0)
			{
				cookieValue = aValue.substring((cookieName + "=").length());
				int attrStart = cookieValue.indexOf(';');
				if(attrStart >= 0)
				{
					cookieValue = cookieValue.substring(0, attrStart);
				}
				break;
			}
		}
		return new Cookie(cookieName, cookieValue);
	}

	@SuppressWarnings(value = "unchecked")
	static List<String> getHeaderValues(Map<String, List<String>> headerFields, String fieldName)
	{
		// Matches header names case-insensitively and collects values from every matching key in
		// map order; the status line's null key never matches, because equalsIgnoreCase(null) is
		// false.
		Iterator<String> keys = headerFields.keySet().iterator();
		List<String> headerValues = new ArrayList<>();
		while(keys.hasNext())
		{
			String key = keys.next();
			List<String> values = headerFields.get(key);
			Object[] array = values.toArray();
			for(Object value: array)
			{
				if(fieldName.equalsIgnoreCase(key))
				{
					headerValues.add((String)value);
				}
			}
		}
		return headerValues;
	}
}
