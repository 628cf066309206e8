package com.ralreza.server.monitoring.ga;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Contains data about which of the Google Analytics parameters to include
 * in the hits that are sent.
 *
 * See {@link AbstractManagedObject} for generic documentation about defining, saving,
 * loading and referencing policies.
 */
@TaskLink(url = GAPolicy.LINK_URL)
@ListLink(url = GAPolicy.LIST_LINK_URL)
@ObjectType(displayKey = "GOOGLE_ANALYTIC_POL_DISPLAY_TYPE")
public final class GAPolicy extends AbstractManagedObject
{
   /**
    * Link to the page of a single policy.
    */
   public static final String LINK_URL = "/showGAPolicy.do?referenceName=%s";

   /** URL. */
   public static final String LIST_LINK_URL = "/showGAPolicyList.do";

   /** Map for what parameters can be included in the ping. */
   private Map<String, Boolean> _sentryConfigurable;

   /** Tracking ID. */
   private String _trackingID = "";

   /** Constant IP address. */
   private String _constantIP = "";

   private String _constantClient = "";

   private boolean _diagnosticsEnabled;

   private ClientIDType _clientIDType = ClientIDType.COOKIE;

   private PathType _pathType = PathType.DOCUMENT_HOST_NAME_AND_PATH;

   private IPAddressType _iPAddressType = IPAddressType.CLIENT;

   /**
    * Constructor using default values.
    */
   public GAPolicy()
   {
      // Every parameter except TRACKING_ID starts at its pageview default. The tracking ID lives
      // in its own field, and the payload builder always appends it.
      _sentryConfigurable = new HashMap<>();

      for (GAParameterReference p : GAParameterReference.values())
      {
         if (p != GAParameterReference.TRACKING_ID)
         {
            addSentryParameter(p, p.getPageviewDefaultState());
         }
      }
   }

   /**
    * Add Google Analytic Parameter to map.
    *
    * @param parameter
    *           the parameter to be added.
    * @param enabled
    *           the parameter enabled or not.
    */
   public void addSentryParameter(final GAParameterReference parameter, final Boolean enabled)
   {
      // Keyed by enum constant name, the form GAPayloadBuilder.build passes back to valueOf.
      _sentryConfigurable.put(parameter.name(), enabled);
   }

   /**
    * Add Google Analytic Parameter to map.
    *
    * @param key
    *           the parameter to be added.
    * @param enabled
    *           the parameter enabled or not.
    */
   public void addSentryParameter(final String key, final Boolean enabled)
   {
      // The key is not checked here; an enabled key that is not a GAParameterReference name makes
      // build throw.
      _sentryConfigurable.put(key, enabled);
   }

   @Override
   public GAPolicy clone()
   {
      GAPolicy cloned = (GAPolicy) super.clone();

      // The map is copied, so editing the clone's parameters leaves the original's untouched.
      cloned.setSentryConfigurable(new HashMap<>(getSentryConfigurable()));

      return cloned;
   }

   @Override
   public final Map<String, String> getDisplayParameterMap()
   {
      Map<String, String> map = super.getDisplayParameterMap();
      // Labels come from "GAP_" plus the enum name.
      map.put(ResourceBundleWrapper.LOGGING.getString("GAP_" + GAParameterReference.TRACKING_ID), _trackingID);
      map.put(ResourceBundleWrapper.LOGGING.getString("GAP_ENABLE_DIAGNOSTICS"), LogUtils.enabledText(getDiagnosticsEnabled()));
      // The client ID type message receives the constant client value as its argument; the IP
      // address entry below does the same with the constant IP.
      map.put(ResourceBundleWrapper.LOGGING.getString("GAP_CLIENT_ID"), ResourceBundleWrapper.LOGGING.getString("GAP_CLIENT_ID_" + getClientIDType(), getConstantClient()));
      map.put(ResourceBundleWrapper.LOGGING.getString("GAP_PATH_TYPE"), ResourceBundleWrapper.LOGGING.getString("GAP_PATH_TYPE_" + getPathType()));
      map.put(ResourceBundleWrapper.LOGGING.getString("GAP_IP_ADDRESS"), ResourceBundleWrapper.LOGGING.getString("GAP_IP_ADDRESS_TYPE_" + getIPAddressType(), getConstantIP()));

      // Only these four toggles are audited here; path, IP and client ID appear through their type
      // entries above.
      addAuditLogEntry(map, GAParameterReference.USER_AGENT_OVERRIDE);
      addAuditLogEntry(map, GAParameterReference.DOCUMENT_REFERRER);
      addAuditLogEntry(map, GAParameterReference.DOCUMENT_ENCODING);
      addAuditLogEntry(map, GAParameterReference.USER_LANGUAGE);
      return map;
   }

   /**
    * Add an entry into the map for logging.
    *
    * @param map
    *           - the map
    * @param reference
    *           - the parameter
    */
   public void addAuditLogEntry(final Map<String, String> map, final GAParameterReference reference)
   {
      map.put(ResourceBundleWrapper.LOGGING.getString("GAP_" + reference), LogUtils.enabledText(getSentryConfigurable(reference)));
   }

   /**
    * Returns a map of whether each parameter should be sent.
    *
    * @return map of parameter names to true if the parameter will be sent to Google Analytics, false otherwise.
    */
   public Map<String, Boolean> getSentryConfigurable()
   {
      // Returns the live map; changing it changes what is sent.
      return _sentryConfigurable;
   }

   /**
    * Check if a parameter in {@link GAParameterReference} is configurable.
    *
    * @param reference
    *           - {@link GAParameterReference}
    *
    * @return true if the reference is set to true. false otherwise
    */
   public boolean getSentryConfigurable(final GAParameterReference reference)
   {
      // A key missing from the map unboxes null and throws NullPointerException. TRACKING_ID is
      // one such key unless it was added explicitly.
      return _sentryConfigurable.get(reference.name());
   }

   /**
    * Gets the tracking id.
    *
    * @return tracking ID
    */
   public String getTrackingID()
   {
      return _trackingID;
   }

   /**
    * Gets the constant ip defined in the policy.
    *
    * @return constant ip
    */
   public String getConstantIP()
   {
      return _constantIP;
   }

   /**
    * Set the client ID type.
    *
    * @param type
    *           the client ID type
    */
   public void setClientIDType(final ClientIDType type)
   {
      // CONSTANT turns the request's client ID off in the map, because the builder appends the
      // constant client itself. Every other type turns it on. The map changes before the type
      // field is stored.
      switch (type)
      {
      case CONSTANT:
         this.addSentryParameter(GAParameterReference.CLIENT_ID, false);
         break;

      default:
         this.addSentryParameter(GAParameterReference.CLIENT_ID, true);
      }
      this._clientIDType = type;
   }

   /**
    * Get the client ID type.
    *
    * @return the client ID type
    */
   public ClientIDType getClientIDType()
   {
      return _clientIDType;
   }

   /**
    * Set the path type.
    *
    * @param type
    *           the path type
    */
   public void setPathType(final PathType type)
   {
      // Host name plus path and the full URL are mutually exclusive. DOCUMENT_HOST_NAME_AND_PATH
      // enables host and path and disables the URL; any other type does the reverse.
      switch (type)
      {
      case DOCUMENT_HOST_NAME_AND_PATH:
         this.togglePathType(true);
         break;
      default:
         this.togglePathType(false);
      }
      this._pathType = type;
   }

   private void togglePathType(final boolean display)
   {
      this.addSentryParameter(GAParameterReference.DOCUMENT_HOST_NAME, display);
      this.addSentryParameter(GAParameterReference.DOCUMENT_PATH, display);
      this.addSentryParameter(GAParameterReference.DOCUMENT_LOCATION_URL, !display);
   }

   /**
    * Get the path type.
    *
    * @return the path type
    */
   public PathType getPathType()
   {
      return _pathType;
   }

   /**
    * Set the IP address type.
    *
    * @param type
    *           the IP address type
    */
   public void setIPAddressType(final IPAddressType type)
   {

      // Only CLIENT sends the request's address through the map. CONSTANT is appended by the
      // builder from the constant IP, and SENTRY sends no address.
      switch (type)
      {
      // Allow IP_OVERRIDE field
      case CLIENT:
         this.addSentryParameter(GAParameterReference.IP_OVERRIDE, true);
         break;
      // Do not allow IP_OVERRIDE field
      case CONSTANT:
      case SENTRY:
      default:
         this.addSentryParameter(GAParameterReference.IP_OVERRIDE, false);
      }

      this._iPAddressType = type;
   }

   /**
    * Get the IP address type.
    *
    * @return the IP address type
    */
   public IPAddressType getIPAddressType()
   {
      return _iPAddressType;
   }

   public void setConstantClient(final String constantClient) throws ValidationException
   {
      // Empty is accepted to clear the value; anything else must be a lowercase UUID, e.g.
      // "0a1b2c3d-0000-1111-2222-333344445555".
      if (!GoogleAnalyticsSender.isClientId(constantClient) && !StringUtils.isEmpty(constantClient))
      {
         throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GAP_CLIENT_ID_FORMAT"));
      }
      else
      {
         this._constantClient = constantClient;
      }
   }

   public String getConstantClient()
   {
      return _constantClient;
   }

   /**
    * Set the constant IP address if valid.
    *
    * @param constantIP
    *           the constant IP address
    *
    * @throws ValidationException
    *            If the constant IP address is invalid format
    */
   public void setConstantIP(final String constantIP) throws ValidationException
   {
      // Accepts an IPv4 or IPv6 address, or empty to clear it.
      if (!AddressValidator.isIpv4Address(constantIP) && !AddressValidator.isIpv6Address(constantIP) && !StringUtils.isEmpty(constantIP))
      {
         throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GAP_IP_OVERRIDE_FORMAT"));
      }
      else
      {
         this._constantIP = constantIP;
      }
   }

   /**
    * Setter for diagnosticsEnabled.
    *
    * @param value
    *           flag if diagnostics is enabled for this policy
    */
   public void setDiagnosticsEnabled(final boolean value)
   {
      _diagnosticsEnabled = value;
   }

   /**
    * Check if diagnostics enabled.
    *
    * @return true if diagnostics enabled, false otherwise
    */
   public boolean getDiagnosticsEnabled()
   {
      return _diagnosticsEnabled;
   }

   /**
    * Set the external IP to an empty string.
    */
   public void resetConstantIP()
   {
      this._constantIP = "";
   }

   public void resetConstantClient()
   {
      this._constantClient = "";
   }

   /**
    * Sets the map of items to be sent to Google Analytics.
    *
    * @param sentryConfigurable
    *           the new sentry configurable parameters
    */
   public void setSentryConfigurable(final Map<String, Boolean> sentryConfigurable)
   {
      // The given map is stored, not copied, so the caller's later changes show through.
      this._sentryConfigurable = sentryConfigurable;
   }

   /**
    * Set the tracking ID.
    *
    * @param trackingID
    *           the new the tracking ID
    *
    * @throws ValidationException
    *            if not proper format
    */
   public void setTrackingID(final String trackingID) throws ValidationException
   {
      // Empty is accepted; anything else must match UA-digits-digits, e.g. "UA-12345-1".
      if (!GoogleAnalyticsSender.isTrackingId(trackingID) && !StringUtils.isEmpty(trackingID))
      {
         throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GAP_TRACKING_ID_FORMAT"));
      }
      else
      {
         this._trackingID = trackingID;
      }
   }

   @Override
   public boolean equals(final Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      if (!(obj instanceof GAPolicy))
      {
         return false;
      }
      GAPolicy other = (GAPolicy) obj;
      // Compares every setting, including the parameter map; the reference name is not compared.
      return _clientIDType.equals(other.getClientIDType())
         && _constantClient.equals(other.getConstantClient())
         && _constantIP.equals(other.getConstantIP())
         && _diagnosticsEnabled == other.getDiagnosticsEnabled()
         && _iPAddressType.equals(other.getIPAddressType())
         && _pathType.equals(other.getPathType())
         && _sentryConfigurable.equals(other.getSentryConfigurable())
         && _trackingID.equals(other.getTrackingID());
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(_clientIDType, _constantClient, _constantIP, _diagnosticsEnabled, _iPAddressType, _pathType, _sentryConfigurable, _trackingID);
   }
}
