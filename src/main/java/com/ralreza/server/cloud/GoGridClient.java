/*
 * Calls the GoGrid HTTPS REST API and turns its XML replies into lists of flat string maps. Each
 * public method puts its call-specific parameters into a map and hands it to sendApiRequest, which
 * adds format, version, API key and a fresh time-based signature, builds the query URL and reads
 * the body through fetchResponse. parseObjects then parses the XML with a pooled DocumentBuilder,
 * finds the result list under the gogrid response element and keeps only objects of the requested
 * kind, flattening each one with flattenAttributes.
 */
package com.ralreza.server.cloud;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.HexCodec;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class GoGridClient
{
  /**
   * Every request URL is this base plus '/' and a resource path such as grid/server/list.
   */
  private static final String apiBaseUrl = "https://api.gogrid.com/api";

  private static final String defaultFormat = "xml";

  private static final String defaultVersion = "1.0";

  private static final String apiKeyParam = "api_key";

  private static final String descriptionParam = "description";

  private static final String formatParam = "format";

  private static final String imageParam = "image";

  private static final String idParam = "id";

  private static final String ipParam = "ip";

  private static final String ipStateParam = "ip.state";

  private static final String ipTypeParam = "ip.type";

  private static final String lookupParam = "lookup";

  private static final String nameParam = "name";

  private static final String serverTypeParam = "server.type";

  private static final String serverRamParam = "server.ram";

  private static final String signatureParam = "sig";

  private static final String versionParam = "v";

  private static final String lookupListPath = "common/lookup/list";

  private static final String imageListPath = "grid/image/list";

  private static final String ipListPath = "grid/ip/list";

  private static final String serverListPath = "grid/server/list";

  private static final String serverAddPath = "grid/server/add";

  private static final String serverDeletePath = "grid/server/delete";

  private static final String attributeTag = "attribute";

  private static final String gogridTag = "gogrid";

  private static final String ipTag = "ip";

  private static final String listTag = "list";

  private static final String nameAttr = "name";

  private static final String objectTag = "object";

  private static final String optionTag = "option";

  private static final String responseTag = "response";

  private static final String serverTag = "server";

  private static final String serverImageTag = "serverimage";

  /**
   * Names sent to grid/server/add are cut to this many characters.
   */
  private static final int maxNameLength = 20;

  private static final TypedLogger logger = LoggingManager.getInstance()
                                                         .getSystemLogger();

  private final String apiKey;

  private final String secretKey;

  private final String baseUrl;

  private final String format;

  private final String version;

  /**
   * Both keys feed the signature of every request; base URL, reply format and API version are
   * fixed to the defaults.
   */
  public GoGridClient(String apiKey, String secretKey)
  {
    this.apiKey = apiKey;
    this.secretKey = secretKey;
    baseUrl = apiBaseUrl;
    format = defaultFormat;
    version = defaultVersion;
  }

  public final List<Map<String, String>> listLookupOptions(String lookup)
       throws Exception
  {
    // The lookup name is the only call-specific parameter, and the reply is filtered to option
    // objects.
    Map<String, String> params = new HashMap<String, String>();
    params.put(lookupParam, lookup);
    String response = sendApiRequest(lookupListPath, params);
    return parseObjects(response, optionTag);
  }

  public final List<Map<String, String>> listIps(String type, String state)
       throws Exception
  {
    Map<String, String> params = new HashMap<String, String>();
    // Null or empty filters are left out of the query instead of being sent as empty values.
    if (!StringUtils.isEmpty(type))
    {
      params.put(ipTypeParam, type);
    }
    if (!StringUtils.isEmpty(state))
    {
      params.put(ipStateParam, state);
    }
    String response = sendApiRequest(ipListPath, params);
    return parseObjects(response, ipTag);
  }

  public final List<Map<String, String>> listServers(String type)
       throws Exception
  {
    Map<String, String> params = new HashMap<String, String>();
    if (!StringUtils.isEmpty(type))
    {
      params.put(serverTypeParam, type);
    }
    String response = sendApiRequest(serverListPath, params);
    return parseObjects(response, serverTag);
  }

  public final List<Map<String, String>> addServer(String name, String id,
                                                   String memory, String ip,
                                                   String description)
       throws Exception
  {
    Map<String, String> params = new HashMap<String, String>();
    // For example, a 26-character name is cut to its first 20 characters, while a name of 20 or
    // fewer passes unchanged.
    String shortName = name;
    if (shortName.length() > maxNameLength)
    {
      shortName = shortName.substring(0, maxNameLength);
    }
    params.put(nameParam, shortName);
    params.put(imageParam, id);
    params.put(serverRamParam, memory);
    params.put(ipParam, ip);
    // The description is sent only when it is not null; name, image, RAM and IP are always put
    // into the map.
    if (description != null)
    {
      params.put(descriptionParam, description);
    }
    String response = sendApiRequest(serverAddPath, params);
    // Returns the server objects found in the reply.
    return parseObjects(response, serverTag);
  }

  public final List<Map<String, String>> deleteServer(String id)
       throws Exception
  {
    Map<String, String> params = new HashMap<String, String>();
    params.put(idParam, id);
    String response = sendApiRequest(serverDeletePath, params);
    return parseObjects(response, serverTag);
  }

  public final List<Map<String, String>> listImages() throws Exception
  {
    Map<String, String> params = new HashMap<String, String>();
    String response = sendApiRequest(imageListPath, params);
    return parseObjects(response, serverImageTag);
  }

  private String sendApiRequest(String resource, Map<String, String> params)
       throws IOException, NoSuchAlgorithmException
  {
    // Copies the caller's map so the common parameters added below do not leak into it.
    Map<String, String> allParams = new HashMap<String, String>(params);
    StringBuilder url = new StringBuilder(baseUrl).append("/")
                                                  .append(resource)
                                                  .append("?");
    boolean first = true;
    allParams.put(formatParam, format);
    allParams.put(versionParam, version);
    allParams.put(apiKeyParam, apiKey);
    // The signature depends on the current second, so it is computed for each request and never
    // cached.
    allParams.put(signatureParam, computeSignature(apiKey, secretKey));
    // HashMap iteration has no fixed order, so parameter order in the URL varies; each key and
    // value is URL-encoded as UTF-8 and joined with '&' after the first pair.
    for (Map.Entry<String, String> entry : allParams.entrySet())
    {
      String p = URLEncoder.encode(entry.getKey(), "UTF-8");
      String v = URLEncoder.encode(entry.getValue(), "UTF-8");
      if (first)
      {
        first = false;
      }
      else
      {
        url.append('&');
      }
      url.append(p).append('=').append(v);
    }
    return fetchResponse(new URL(url.toString()));
  }

  private static String fetchResponse(URL url) throws IOException
  {
    String line;
    StringBuilder formatted = new StringBuilder();
    // The cast needs an HTTPS URL, which the fixed base URL provides.
    HttpURLConnection httpConnection =
         (HttpsURLConnection) (url.openConnection());
    BufferedReader reader = null;
    BufferedReader errorReader = null;
    // The query carries the API key and signature, so it is left out of the log.
    logger.fine("CLOUD_REQUEST",
                url.getProtocol() + "://" + url.getAuthority() + url.getPath());
    try
    {
      reader =
           new BufferedReader(new InputStreamReader(httpConnection
                .getInputStream()));
      // Each line is appended with a newline, so the returned body ends with one even if the reply
      // did not.
      while ((line = reader.readLine()) != null)
      {
        formatted.append(line).append("\n");
      }
    }
    catch (IOException ioe)
    {
      StringBuilder errorMessage = new StringBuilder();
      // On a failed read, an available error body becomes the message of a new IOException; if
      // that body cannot be read, the original exception is thrown instead, and with no error
      // stream the original is rethrown.
      if (httpConnection.getErrorStream() != null)
      {
        try
        {
          errorReader =
               new BufferedReader(new InputStreamReader(httpConnection
                    .getErrorStream()));
          while ((line = errorReader.readLine()) != null)
          {
            errorMessage.append(line).append("\n");
          }
        }
        catch (IOException errorIo)
        {
          throw ioe;
        }
        throw new IOException(errorMessage.toString());
      }
      else
      {
        throw ioe;
      }
    }
    finally
    {
      // Close failures are ignored so they cannot replace the result or an exception already on
      // its way out.
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (IOException ioe)
        {
          // Ignore.
        }
      }
      if (errorReader != null)
      {
        try
        {
          errorReader.close();
        }
        catch (IOException ioe)
        {
          // Ignore.
        }
      }
    }
    return formatted.toString();
  }

  private static String computeSignature(String apiKey, String sharedSecret)
       throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    // TimeUnit truncates to whole seconds, so 1999 ms becomes 1.
    long now = TimeUnit.MILLISECONDS.toSeconds(
         Calendar.getInstance().getTimeInMillis());
    // The signature is the MD5 digest of API key, shared secret and that second count
    // concatenated, written as lowercase hex, 32 characters for the 16-byte digest.
    String key = apiKey + sharedSecret + now;
    MessageDigest md = MessageDigest.getInstance("MD5");
    byte[] hash = md.digest(key.getBytes("UTF-8"));
    return HexCodec.encode(hash).toLowerCase();
  }

  private static Element findResultList(Document doc)
  {
    Element root = doc.getDocumentElement();
    Element list = null;
    // Only a root named gogrid with no namespace is accepted; the path gogrid, response, list
    // follows the first matching children, and any missing step yields null.
    if (root.getNamespaceURI() == null && root.getLocalName().equals(gogridTag))
    {
      Node response = XmlUtils.firstChildNamespaced(root, null, responseTag);
      if (response != null)
      {
        list = XmlUtils.firstChildNamespaced(response, null, listTag);
      }
    }
    return list;
  }

  private static Map<String, String> toMap(Element object)
  {
    // Starts the flattening with an empty prefix and a new map.
    return flattenAttributes(object, "", new HashMap<String, String>());
  }

  // A GoGrid object consists of name/value pairs where values might be
  // scalars or objects. Nested objects are flattened into dotted names.
  private static Map<String, String> flattenAttributes(Element object,
                                                       String prefix,
                                                       Map<String, String> map)
  {
    Element attribute = XmlUtils.firstChildNamespaced(object, null, attributeTag);
    while (attribute != null)
    {
      // Process attribute.
      String name = attribute.getAttribute(nameAttr);
      Node nestedObject = XmlUtils.firstChildNamespaced(attribute, null, objectTag);
      if (nestedObject != null)
      {
        // For example, an attribute named type holding an object whose attribute name has the text
        // Web yields the key type.name with value Web.
        flattenAttributes((Element) nestedObject, prefix + name + ".", map);
      }
      else
      {
        String value = attribute.getTextContent();
        // Attributes with an empty name or empty text are dropped, so an absent key can mean
        // either a missing or an empty value.
        if (!StringUtils.isEmpty(name) && !StringUtils.isEmpty(value))
        {
          map.put(prefix + name, value);
        }
      }
      // Move to next attribute
      attribute = XmlUtils.nextSiblingNamespaced(attribute, null, attributeTag);
    }
    return map;
  }

  private List<Map<String, String>> parseObjects(String response,
                                                 String objectName)
       throws Exception
  {
    Document doc = parseXml(response);
    Element list = findResultList(doc);
    List<Map<String, String>> result = new ArrayList<Map<String, String>>();
    Element object = null;
    // A reply without the expected list yields an empty result rather than an error.
    if (list != null)
    {
      object = XmlUtils.firstChildNamespaced(list, null, objectTag);
    }
    while (object != null)
    {
      // Only objects whose name attribute equals the requested kind are kept; listImages, for
      // example, keeps serverimage objects and skips the rest.
      if (object.getAttribute(nameAttr).equals(objectName))
      {
        result.add(toMap(object));
      }
      object = XmlUtils.nextSiblingNamespaced(object, null, objectTag);
    }
    return result;
  }

  private static Document parseXml(String xml) throws Exception
  {
    DocumentBuilderPool pool = DocumentBuilderPool.getInstance();
    // The builder is returned to the pool in finally, so a parse failure does not keep it out of
    // the pool.
    DocumentBuilder builder = pool.acquire();
    try
    {
      InputSource input = new InputSource(new StringReader(xml));
      return builder.parse(input);
    }
    finally
    {
      pool.release(builder);
    }
  }
}
