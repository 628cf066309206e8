/*
 * Fixed values for the AMQP 1.0 listener: URI schemes and ports, property keys and shared access
 * signature parts, size and timeout limits, and proton Symbols for message annotations, link
 * capabilities and error conditions. Every member is static final and the private constructor
 * keeps the class from being instantiated. LICENSE_INFO and VERSION are not compile-time
 * constants: they are computed when the class initializes, by calling the license manager and the
 * system version. As a result, the first use of any constant here triggers those lookups, and an
 * exception from either lookup makes class initialization fail.
 */
package com.ralreza.server.listener.amqp10;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.Version;

import java.util.concurrent.TimeUnit;

import org.apache.qpid.proton.amqp.Symbol;

public final class Amqp10Constants
{
   private Amqp10Constants()
   {
      // private constructor to prevent instantiation
   }

   // amqp constants
   public static final String AMQP_SCHEME = "amqp";
   public static final String AMQPS_SCHEME = "amqps";
   public static final String AMQP10_SCHEME = "amqp10";
   public static final String AMQPS10_SCHEME = "amqps10";
   public static final int AMQP_PORT = 5672;
   public static final int AMQPS_PORT = 5671;
   public static final String CBS_ADDRESS = "$cbs";
   public static final String OPERATION_KEY = "operation";
   public static final String TYPE_KEY = "type";
   public static final String NAME_KEY = "name";
   public static final String EXPIRATION_KEY = "expiration";
   public static final String STATUS_CODE_KEY = "status-code";
   public static final String PUT_TOKEN_OPERATION = "put-token";
   public static final String SAS_TOKEN_TYPE = "azure-devices.net:sastoken";
   public static final String SHARED_ACCESS_SIGNATURE = "SharedAccessSignature";
   public static final String SPACE = " ";
   public static final String AMPERSAND = "&";
   public static final String EQUALS = "=";
   public static final String SAS_RESOURCE_PARAM = "sr";
   public static final String SAS_SIGNATURE_PARAM = "sig";
   public static final String SAS_EXPIRY_PARAM = "se";
   public static final String SAS_KEY_NAME_PARAM = "skn";
   public static final String DEVICES_PATH = "/devices/";
   public static final String AZURE_DEVICES_DOMAIN = ".azure-devices.net";
   /**
    * Token lifetime is 3600 seconds. The session timeout below is 7200 seconds, and tokens are
    * refreshed at half their lifetime.
    */
   public static final long TOKEN_LIFETIME_SECONDS = TimeUnit.HOURS.toSeconds(1);
   /**
    * BinaryDataUnit returns a long, which is narrowed to int here. Sizes this small fit in an int,
    * but a limit above Integer.MAX_VALUE would wrap.
    */
   public static final int MAX_MESSAGE_SIZE = (int)BinaryDataUnit.MEGABYTES.toBytes(1);
   public static final int MAX_FRAME_SIZE = (int)BinaryDataUnit.KILOBYTES.toBytes(32);
   /**
    * 30 seconds becomes 30000 milliseconds, cast to int.
    */
   public static final int CONNECT_TIMEOUT_MILLIS = (int)TimeUnit.SECONDS.toMillis(30);
   public static final int IDLE_TIMEOUT_MILLIS = (int)TimeUnit.SECONDS.toMillis(30);
   /**
    * Unlike the timeouts around it, this is a bare number with no TimeUnit conversion, so its unit
    * is not fixed here.
    */
   public static final long RETRY_INTERVAL = 10;
   public static final long SESSION_TIMEOUT_SECONDS = TimeUnit.HOURS.toSeconds(2);
   public static final long DEFAULT_CREDIT = 1L;
   /**
    * Evaluates to 3600 / 2 = 1800 seconds. It has to stay below TOKEN_LIFETIME_SECONDS: that field
    * is set by a method call, so it is initialized in textual order, and reading it before that
    * point would give 0.
    */
   public static final long TOKEN_REFRESH_SECONDS = TOKEN_LIFETIME_SECONDS / 2;

   public static final int DEFAULT_PORT = 3141;
   /**
    * BUFFER_SIZE_SMALL and BUFFER_SIZE are both 2 KB.
    */
   public static final int BUFFER_SIZE_SMALL = (int)BinaryDataUnit.KILOBYTES.toBytes(2);
   public static final int BUFFER_SIZE = (int)BinaryDataUnit.KILOBYTES.toBytes(2);
   public static final int LARGE_BUFFER_SIZE = (int)BinaryDataUnit.KILOBYTES.toBytes(64);
   /**
    * Kept as a long with no int cast, unlike the smaller sizes above.
    */
   public static final long MAX_PAYLOAD_SIZE = BinaryDataUnit.MEGABYTES.toBytes(100);

   // message annotations
   public static final Symbol PRODUCT_KEY = Symbol.getSymbol("product");
   public static final Symbol VERSION_KEY = Symbol.getSymbol("version");
   /**
    * Runs getLicenseManagerInstance() during static initialization, so the license manager must be
    * usable before this class loads.
    */
   public static final String LICENSE_INFO = LicenseManagerFactory.getLicenseManagerInstance().getProductName();
   public static final String VERSION = Version.SYSTEM_VERSION.getVersion();

   public static final Symbol APP_CORRELATION_ID_ANNOTATION = Symbol.getSymbol("x-opt-app-correlation-id");
   public static final Symbol DELIVERY_TIME_ANNOTATION = Symbol.getSymbol("x-opt-delivery-time");
   public static final Symbol JMS_MSG_TYPE_ANNOTATION = Symbol.getSymbol("x-opt-jms-msg-type");
   public static final Symbol JMS_DEST_ANNOTATION = Symbol.getSymbol("x-opt-jms-dest");
   public static final Symbol JMS_REPLY_TO_ANNOTATION = Symbol.getSymbol("x-opt-jms-reply-to");

   // capabilities
   public static final Symbol ANONYMOUS_RELAY_CAPABILITY = Symbol.getSymbol("ANONYMOUS-RELAY");
   public static final Symbol SOLE_CONNECTION_CAPABILITY = Symbol.getSymbol("sole-connection-for-container");
   public static final Symbol QUEUE_CAPABILITY = Symbol.getSymbol("queue");
   public static final Symbol TOPIC_CAPABILITY = Symbol.getSymbol("topic");
   public static final Symbol TEMPORARY_QUEUE_CAPABILITY = Symbol.getSymbol("temporary-queue");
   public static final Symbol TEMPORARY_TOPIC_CAPABILITY = Symbol.getSymbol("temporary-topic");
   public static final Symbol LOCAL_TRANSACTIONS_CAPABILITY = Symbol.getSymbol("amqp:local-transactions");
   public static final Symbol DISTRIBUTED_TRANSACTIONS_CAPABILITY = Symbol.getSymbol("amqp:distributed-transactions");
   public static final Symbol PROMOTABLE_TRANSACTIONS_CAPABILITY = Symbol.getSymbol("amqp:promotable-transactions");
   public static final Symbol MULTI_TXNS_PER_SSN_CAPABILITY = Symbol.getSymbol("amqp:multi-txns-per-ssn");
   public static final Symbol MULTI_SSNS_PER_TXN_CAPABILITY = Symbol.getSymbol("amqp:multi-ssns-per-txn");

   // error conditions
   public static final Symbol INTERNAL_ERROR_CONDITION = Symbol.getSymbol("amqp:internal-error");
   public static final Symbol UNAUTHORIZED_ACCESS_CONDITION = Symbol.getSymbol("amqp:unauthorized-access");
   /**
    * Amqp10FrameTracer stores this condition when a SASL outcome is not OK.
    */
   public static final Symbol SASL_UNAUTHORIZED_CONDITION = Symbol.getSymbol("sasl:unauthorized-access");
}
