/*
 * Holds the SNMP agent configuration as one system-wide singleton object: contact, location, trap
 * destinations, USM auth and encryption types, listener port, message size, community string and
 * per-version flags. The constructor sets defaults, and the setters for trap destinations,
 * listener port and message size reject bad values with a ValidationException before assigning.
 * checkDestinations also backs isTrapConfigured, which SNMPManager uses to decide whether to add
 * trap targets. getDisplayParameterMap renders every setting under localized labels, and
 * getSnmpMonitorGroup declares a strong dependency on the SNMPMonitor group policy.
 */
package com.ralreza.server.snmp;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Configuration policy for the SNMP agent.
 */
@ObjectType(isSingleton=true, displayKey="SNMP_TYPE")
@ListLink(url=SNMPPolicy.LINK_URL)
@TaskLink(url=SNMPPolicy.LINK_URL)
public class SNMPPolicy extends AbstractManagedObject
{
   
   public static final String LINK_URL = "/showSnmp.do";
   public static final String SNMP_POLICY_NODE = "SNMPPolicy";
   
   /**
    * Placeholder text that setLocation and setContact store as an empty string.
    */
   private static final String VALUE_NOT_SET = "Value not set";
   
   public static final String AUTH_SHA = "SHA";
   public static final String AUTH_MD5 = "MD5";
   public static final String ENC_DES = "DES";
   public static final String ENC_AES = "AES";
   public static final String[] AUTH_LIST = { "SHA", "MD5" };
   public static final String[] ENC_LIST = { "DES", "AES" };
   /**
    * The FIPS lists hold only SHA and AES, the values SNMPManager forces onto the local policy in
    * FIPS mode.
    */
   public static final String[] AUTH_LIST_FIPS = { "SHA" };
   public static final String[] ENC_LIST_FIPS = { "AES" };
   
   public static final String DEFAULT_USM_AUTH = "SHA";
   public static final String DEFAULT_USM_ENCRYPTION = "AES";
   /**
    * Fixed at class load: 161 when isApplianceOrWindows is true, 1161 otherwise.
    */
   public static final int DEFAULT_LISTENER_PORT = SystemUtil
         .isApplianceOrWindows() ? 161 : 1161;
   public static final int DEFAULT_SNMP_MESSAGE_SIZE = 1400;
   /**
    * Together with MAX_SNMP_MESSAGE_SIZE, this is the inclusive range setMaxTransferSize accepts.
    */
   public static final int MIN_SNMP_MESSAGE_SIZE = 1;
   public static final int MAX_SNMP_MESSAGE_SIZE = 65535;
   public static final String DEFAULT_COMMUNITY_STRING = "public";
   //The contact.
   private String _contact = "";
   
   //The location string.
   private String _location = "";
   
   //The trap destinations.
   private String _trapDestinations = "";
   
   private String _authType;

   private String _encType;

   private int _listenerPort;

   private boolean _secureSnmpV3;
   
   /**
    * Defaults to true here, though the default local policy SNMPManager creates sets it to false.
    */
   private boolean _enabled = true;
   
   private int _maxTransferSize;
   
   private String _communityString;
   
   private boolean _loggingEnabled;

   private boolean _v1Enabled;
   
   private boolean _v2cEnabled;
   
   private boolean _v3Enabled;
   
   /**
    * Location, contact and trap destinations start empty, all three protocol versions start
    * enabled, and v3 security and logging start false by Java default.
    */
   public SNMPPolicy()
   {
      _listenerPort = DEFAULT_LISTENER_PORT;
      _authType = DEFAULT_USM_AUTH;
      _encType = DEFAULT_USM_ENCRYPTION;
      _maxTransferSize = DEFAULT_SNMP_MESSAGE_SIZE;
      _communityString = DEFAULT_COMMUNITY_STRING;
      _v1Enabled = true;
      _v2cEnabled = true;
      _v3Enabled = true;
   }

   /**
    * @return The system location.
    */
   public String getLocation()
   {
      return _location;
   }
   
   public void setLocation(String signature) throws ValidationException
   {
      // A null argument throws NullPointerException from equals rather than being stored.
      if(signature.equals(VALUE_NOT_SET))
      {
         _location = "";
      }
      else
      {
         _location = signature;
      }
   }

   /**
    * @return the admin contact information.
    */
   public String getContact()
   {
      return _contact;
   }

   public void setContact(String value) throws ValidationException
   {
      if(value.equals(VALUE_NOT_SET))
      {
         _contact = "";
      }
      else
      {
         _contact = value;
      }
   }

   public String getAuthType()
   {
      return _authType;
   }

   public void setAuthType(String authType)
   {
      _authType = authType;
   }

   public String getEncType()
   {
      return _encType;
   }

   public void setEncType(String encType)
   {
      _encType = encType;
   }

   @Deprecated
   public void setTrapDestinationIp(String value)
      throws ValidationException
   {
      setTrapDestinations(value);
      // Unlike setTrapDestinations, this also marks the object to be saved.
      setMarkedToBeSaved(true);
   }



   public String getTrapDestinations()
   {
      return _trapDestinations;
   }

   public void setTrapDestinations(String value)
      throws ValidationException
   {
      // Validation runs before assignment, so a rejected value leaves the previous destinations in
      // place.
      checkDestinations(value);
      _trapDestinations = value;
   }

   public void checkDestinations(String destinations)
         throws ValidationException
   {
      // When StringUtils.isEmpty reports the list empty, nothing is checked and no exception is
      // thrown.
      if (!StringUtils.isEmpty(destinations))
      {
         // Entries are comma-separated and trimmed: "hostA, hostB:1162" yields "hostA" and
         // "hostB:1162", with 162 passed to getPort as the fallback port.
         String[] dests = destinations.split(",");
         for (String destination : dests)
         {
            String targ = destination.trim();
            String host = AddressValidator.getHost(targ);
            // An empty host passes this check, and only a non-empty host that is neither a host
            // name nor an address is rejected.
            if (!AddressValidator.isHostOrAddress(host)
                  && !StringUtils.isEmpty(host))
            {
               throw new ValidationException(ResourceBundleWrapper.LOGGING
                     .getString("SNMP_TRAP_ERROR", destination));
            }
            try
            {
               // A port that fails to parse throws NumberFormatException, which is converted to
               // the same ValidationException; the message quotes the untrimmed entry.
               int port = AddressValidator.getPort(targ, 162);
               if (!AddressValidator.isValidPort(port))
               {
                  throw new ValidationException(ResourceBundleWrapper.LOGGING
                        .getString("SNMP_TRAP_ERROR", destination));
               }
            }
            catch (NumberFormatException nfe)
            {
               throw new ValidationException(ResourceBundleWrapper.LOGGING
                     .getString("SNMP_TRAP_ERROR", destination));
            }
         }
      }
   }

   /**
    * Gets the listener port for the SNMP server.
    * 
    * @return {@code int}
    */
   public int getListenerPort()
   {
      return _listenerPort;
   }

   /**
    * Sets the listener port for the SNMP server.
    * 
    * @param listenerPort {@code int}
    * @throws ValidationException
    */
   public void setListenerPort(int listenerPort) throws ValidationException
   {
      // A rejected port goes into the error message, and the field keeps its previous value.
      if (!AddressValidator.isValidPort(listenerPort))
      {
         String errorMsg = ResourceBundleWrapper.LOGGING.getString("SNMP_INVALID_PORT",
               new Object[]{Integer.toString(listenerPort)});
         throw new ValidationException(errorMsg);
      }
      _listenerPort = listenerPort;
   }

   /**
    * True whenever the destinations validate, including a list that isEmpty treats as empty.
    */
   public boolean isTrapConfigured()
   {
      // Any ValidationException from the check becomes false instead of propagating.
      try
      {
         checkDestinations(_trapDestinations);
         return true;
      }
      catch(ValidationException ex)
      {
         return false;
      }
   }

   /**
    * Returns whether SNMPv3 messages must be encrypted and authenticated.
    */
   public boolean isSnmpV3Secure()
   {
      return _secureSnmpV3;
   }
   /**
    * Sets whether SNMPv3 messages must be encrypted and authenticated.
    * 
    * @param secure
    *           {@code True} if requests coming over SNMPv3 must be secure.
    */
   public void setSnmpV3Secure(boolean secure)
   {
      _secureSnmpV3 = secure;
   }

   public final boolean isEnabled()
   {
      return _enabled;
   }

   public final void setEnabled(boolean value)
   {
      _enabled = value;
   }

   public int getMaxTransferSize()
   {
      return _maxTransferSize;
   }

   public void setMaxTransferSize(int value) throws ValidationException
   {
      // For example, 0 and 65536 are rejected, while 1400 and 65535 are accepted.
      if (value > MAX_SNMP_MESSAGE_SIZE || value < MIN_SNMP_MESSAGE_SIZE)
      {
         throw new ValidationException(ResourceBundleWrapper.LOGGING
               .getString("SNMP_BAD_MESSAGE_SIZE"));
      }
      _maxTransferSize = value;
   }


   public final String getCommunityString()
   {
      return _communityString;
   }

   public final void setCommunityString(String communityString)
   {
      _communityString = communityString;
   }

   public boolean isLoggingEnabled()
   {
      return _loggingEnabled;
   }

   public void setLoggingEnabled(boolean loggingEnabled)
   {
      _loggingEnabled = loggingEnabled;
   }

   public boolean isV1Enabled()
   {
      return _v1Enabled;
   }

   public void setV1Enabled(boolean enabled)
   {
      _v1Enabled = enabled;
   }

   public boolean isV2cEnabled()
   {
      return _v2cEnabled;
   }

   public void setV2cEnabled(boolean enabled)
   {
      _v2cEnabled = enabled;
   }

   public boolean isV3Enabled()
   {
      return _v3Enabled;
   }

   public void setV3Enabled(boolean enabled)
   {
      _v3Enabled = enabled;
   }
   
   @Override
   @XmlTransient
   public String getReferenceName()
   {
      return super.getReferenceName();
   }

   /**
    * Likewise keeps the display name out of JAXB XML binding.
    */
   @Override
   @XmlTransient
   public String getDisplayName()
   {
      return super.getDisplayName();
   }
   
   @Override
   public Map<String,String> getDisplayParameterMap()
   {
      // Entries are added to the base class's map, with localized labels as keys, so a label equal
      // to an existing key would replace that entry.
      Map<String,String> map = super.getDisplayParameterMap();

      map.put(LOGGING.getString("SNMP_POLICY_CONTACT"), getContact());
      map.put(LOGGING.getString("SNMP_POLICY_LOCATION"), getLocation());
      map.put(LOGGING.getString("SNMP_POLICY_LISTENER_PORT"), Integer.toString(getListenerPort()));
      map.put(LOGGING.getString("SNMP_POLICY_TRAP_ADDRESSES"), getTrapDestinations());
      map.put(LOGGING.getString("SNMP_POLICY_COMMUNITY_STRING"), getCommunityString());
      map.put(LOGGING.getString("SNMP_POLICY_MAX_OCTET_STRING_LENGTH"), Integer.toString(getMaxTransferSize()));
      // Boolean flags are rendered through LogUtils, as enabled text, except v3 security, which
      // uses yes/no.
      map.put(LOGGING.getString("SNMP_POLICY_V1_ENABLED"), LogUtils.enabledText(isV1Enabled()));
      map.put(LOGGING.getString("SNMP_POLICY_V2C_ENABLED"), LogUtils.enabledText(isV2cEnabled()));
      map.put(LOGGING.getString("SNMP_POLICY_V3_ENABLED"), LogUtils.enabledText(isV3Enabled()));
      map.put(LOGGING.getString("SNMP_POLICY_LOGGING_ENABLED"), LogUtils.enabledText(isLoggingEnabled()));
      map.put(LOGGING.getString("SNMP_POLICY_ENABLED"), LogUtils.enabledText(isEnabled()));
      map.put(LOGGING.getString("SNMP_POLICY_USE_V3_SECURITY"), LogUtils.yesNo(isSnmpV3Secure()));
      map.put(LOGGING.getString("SNMP_POLICY_AUTHENTICATION"), getAuthType());
      map.put(LOGGING.getString("SNMP_POLICY_ENCRYPTION"), getEncType());

      return map;
   }

   @DependsOn(type=GroupPolicy.class, dependencyType=DependencyType.STRONG)
   public String getSnmpMonitorGroup()
   {
      return "SNMPMonitor";
   }

   @Override
   public boolean isSystemPolicy()
   {
      return true;
   }

   @Override
   public String[] getLinkParams()
   {
      return null;
   }

   @Override
   public SNMPPolicy clone()
   {
      // The cast gives clone a covariant SNMPPolicy return type.
      return (SNMPPolicy) super.clone();
   }
}
