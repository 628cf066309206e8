/*
 * Builds a link's settings and a lookup key from a remote policy and a process state. The
 * constructor takes credentials from the source the policy names, but only if its SASL mechanism
 * needs a username. It copies settle modes, link name, address and terminus settings from the
 * Amqp10Endpoint stored in the process state. It then orders the source and target containers by
 * HTTP method. The key joins a direction letter and eight URL-encoded fields with colons, so equal
 * inputs give equal keys. Apart from autoSettle, every field is set once in the constructor.
 */
package com.ralreza.server.listener.amqp10;

import com.ralreza.auth.ExternalUser;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;

import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.UnsignedInteger;
import org.apache.qpid.proton.amqp.messaging.TerminusDurability;
import org.apache.qpid.proton.amqp.messaging.TerminusExpiryPolicy;
import org.apache.qpid.proton.amqp.transport.ReceiverSettleMode;
import org.apache.qpid.proton.amqp.transport.SenderSettleMode;

public final class Amqp10LinkDescriptor
{
   private static final String BASIC_AUTH_SCHEME = "basic";

   private final String key;
   private String linkName;
   private String linkAddress;
   private final String sourceContainer;
   private final String targetContainer;
   /**
    * These defaults stay in place when the process state holds no endpoint.
    */
   private TerminusDurability durability = TerminusDurability.NONE;
   private TerminusExpiryPolicy expiryPolicy = TerminusExpiryPolicy.SESSION_END;
   private UnsignedInteger initialDeliveryCount = UnsignedInteger.valueOf(0);
   private Symbol[] sourceCapabilities;
   private Symbol[] targetCapabilities;
   private SenderSettleMode senderSettleMode = SenderSettleMode.UNSETTLED;
   private ReceiverSettleMode receiverSettleMode = ReceiverSettleMode.FIRST;
   private boolean autoSettle = true;
   private AccessUser userContext;

   public Amqp10LinkDescriptor(Amqp10RemotePolicy remotePolicy, ProcessState processState)
   {
      SaslMechanism saslMechanism = remotePolicy.getSaslMechanism();
      // Only an exact "GET" counts as incoming. Any other method, or null, is treated as outgoing.
      boolean incoming = "GET".equals(processState.getHttpMethod());
      Amqp10Endpoint endpoint = (Amqp10Endpoint)processState.getStateValue(ProcessStateKey.AMQP10_TRANSFER_INFO_KEY);
      StringBuilder builder = new StringBuilder();

      String username = null;
      String password = null;

      // When no username is needed, userContext, username and password all stay null, and the last
      // two key fields are empty.
      if (saslMechanism.requiresUsername())
      {
         CredentialSource credSrc = remotePolicy.getCredentialSource();
         switch (credSrc)
         {
            case STATIC:
               userContext = AccessManager.getInstance().getUserPolicy(remotePolicy.getUserPolicy());
               break;
            case DYNAMIC:
               userContext = processState.getAccessUser();
               break;
            case PROPAGATE:
               // Reads a Basic credential from the route key instead of a stored user.
               userContext = extractBasicCredentials(processState);
               break;
            default:
               break;
         }
         if (userContext != null)
         {
            username = userContext.getUsername();
            // The normalized password goes into the key, so two links for the same user with
            // different passwords get different keys.
            password = userContext.getNormalizedPassword();
         }
      }

      if (endpoint != null)
      {
         linkName = endpoint.getLinkName();
         linkAddress = endpoint.getLinkAddress();
         senderSettleMode = endpoint.getLink().getSenderSettleMode();
         receiverSettleMode = endpoint.getLink().getReceiverSettleMode();
      }
      // For incoming links the containers are swapped (source from targetName, target from
      // sourceName) and the key starts with "S". Outgoing keys start with "T".
      if (incoming)
      {
         sourceContainer = Amqp10Utils.targetName(processState);
         targetContainer = Amqp10Utils.sourceName(processState);
         builder.append("S");
         if (endpoint != null)
         {
            durability = endpoint.getSourceDurability();
            expiryPolicy = endpoint.getSourceExpiryPolicy();
            initialDeliveryCount = endpoint.getSourceInitialDeliveryCount();
            sourceCapabilities = endpoint.getSourceCapabilities();
         }
      }
      else
      {
         sourceContainer = Amqp10Utils.sourceName(processState);
         targetContainer = Amqp10Utils.targetName(processState);
         builder.append("T");
         if (endpoint != null)
         {
            durability = endpoint.getTargetDurability();
            expiryPolicy = endpoint.getTargetExpiryPolicy();
            initialDeliveryCount = endpoint.getTargetInitialDeliveryCount();
            sourceCapabilities = endpoint.getTargetCapabilities();
         }
      }
      if (endpoint != null)
      {
         targetCapabilities = endpoint.getDesiredCapabilities();
      }
      // A null value adds nothing, but every separator is always appended, so each field keeps its
      // position in the key.
      if (sourceContainer != null)
      {
         builder.append(UrlEncoder.encodeUtf8(sourceContainer));
      }
      builder.append(":");
      if (targetContainer != null)
      {
         builder.append(UrlEncoder.encodeUtf8(targetContainer));
      }
      builder.append(":");
      if (linkName != null)
      {
         builder.append(UrlEncoder.encodeUtf8(linkName));
      }
      builder.append(":");
      // The address is part of the key only for a durable terminus. Two NONE-durability links that
      // differ only in address therefore share a key.
      if (durability != TerminusDurability.NONE && linkAddress != null)
      {
         builder.append(UrlEncoder.encodeUtf8(linkAddress));
      }
      builder.append(":");
      builder.append(UrlEncoder.encodeUtf8(StringUtils.join(sourceCapabilities)));
      builder.append(":");
      builder.append(UrlEncoder.encodeUtf8(StringUtils.join(targetCapabilities)));
      builder.append(":");
      if (username != null)
      {
         builder.append(UrlEncoder.encodeUtf8(username));
      }
      builder.append(":");
      if (password != null)
      {
         builder.append(UrlEncoder.encodeUtf8(password));
      }
      // For an outgoing link with source "q1", target "c2", name "l" and durability NONE, the key
      // begins "Tq1:c2:l::".
      key = builder.toString();
   }

   public String getKey()
   {
      return key;
   }

   public String getLinkName()
   {
      return linkName;
   }

   public String getLinkAddress()
   {
      return linkAddress;
   }

   public String getSourceContainer()
   {
      return sourceContainer;
   }

   public String getTargetContainer()
   {
      return targetContainer;
   }

   public TerminusDurability getDurability()
   {
      return durability;
   }

   public TerminusExpiryPolicy getExpiryPolicy()
   {
      return expiryPolicy;
   }

   public UnsignedInteger getDeliveryCount()
   {
      return initialDeliveryCount;
   }

   public Symbol[] getSourceCapabilities()
   {
      return sourceCapabilities;
   }

   public Symbol[] getTargetCapabilities()
   {
      return targetCapabilities;
   }

   public SenderSettleMode getSenderSettleMode()
   {
      return senderSettleMode;
   }

   public ReceiverSettleMode getReceiverSettleMode()
   {
      return receiverSettleMode;
   }

   public boolean isAutoSettle()
   {
      return autoSettle;
   }

   /**
    * The key is already fixed at this point, so changing autoSettle never alters getKey.
    */
   public void setAutoSettle(boolean auto)
   {
      this.autoSettle = auto;
   }

   public AccessUser getUserContext()
   {
      return userContext;
   }

   /**
    * Expects the route key to be a scheme, a space, then Base64 text, with the scheme matching
    * "basic" in any case. A non-empty scheme is needed because off must be above 0. The decoded
    * text is split at its first colon, so "user:p:w" gives username "user" and password "p:w". Any
    * other shape returns null.
    */
   private static AccessUser extractBasicCredentials(ProcessState processState)
   {
      ExternalUser credentials = null;
      String authState = processState.getRouteKey();
      if (authState != null)
      {
         int off = authState.indexOf(' ');
         if (off > 0 && BASIC_AUTH_SCHEME.equalsIgnoreCase(authState.substring(0, off)))
         {
            String credentialState = authState.substring(off + 1);
            byte[] bytes = Base64Codec.decode(credentialState);
            String decoded = StringUtils.newStringUtf8(bytes);
            off = decoded.indexOf(':');
            if (off >= 0)
            {
               String username = decoded.substring(0, off);
               String password = decoded.substring(off + 1);
               credentials = new ExternalUser(username, password);
            }
         }
      }
      return credentials;
   }
}
