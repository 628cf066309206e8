/*
 * Proton calls receivedFrame and sentFrame with transport frames, and the SASL overloads receive
 * SaslFrameBody frames. Each path hands the frame, channel text and payload dump to the system
 * logger, but only when fine logging is on. Payloads are shown as their length plus a quoted dump
 * capped at MAX_DUMP_BYTES. SASL frame text first passes through maskSecrets. The SASL path also
 * records an unauthorized ErrorCondition, whatever the log level, once a messenger has been set
 * and a non-OK SaslOutcome passes; getErrorCondition exposes that value afterwards.
 */
package com.ralreza.server.listener.amqp10;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.security.SaslCode;
import org.apache.qpid.proton.amqp.security.SaslFrameBody;
import org.apache.qpid.proton.amqp.security.SaslOutcome;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.engine.impl.ProtocolTracer;
import org.apache.qpid.proton.engine.impl.StringUtils;
import org.apache.qpid.proton.framing.TransportFrame;

/**
 * Logs AMQP and SASL frames at fine level. The receiver and sender names are passed as the log
 * message keys. (The served proton-j hands only the AMQP frames to a tracer.)
 */
public final class Amqp10FrameTracer implements ProtocolTracer
{
   private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
   /**
    * Cap handed to toQuotedString, so a large payload shows at most this many bytes in the log.
    */
   private static final int MAX_DUMP_BYTES = (int)BinaryDataUnit.KILOBYTES.toBytes(1);

   /**
    * Matches the text from "initialResponse=" through the last literal "\x00" in the frame string,
    * plus everything up to the next comma. Given "initialResponse=\x00user\x00pw, x", the
    * replacement keeps the group and yields "initialResponse=\x00user\x00*****, x".
    */
   private static final Pattern SASL_RESPONSE_PATTERN = Pattern.compile("(initialResponse=.*\\\\x00)[^,]*");
   private static final String MASK_REPLACEMENT = "$1*****";

   private final String receiverName;
   private final String senderName;
   /**
    * Error recording in logSaslFrame happens only while this is non-null.
    */
   private Amqp10Messenger messenger;
   /** The error of a failed SASL exchange, or null. */
   private ErrorCondition errorCondition;

   public Amqp10FrameTracer(String receiverName, String senderName)
   {
      this.receiverName = receiverName;
      this.senderName = senderName;
   }

   public Amqp10Messenger getMessenger()
   {
      return messenger;
   }

   public void setMessenger(Amqp10Messenger messenger)
   {
      this.messenger = messenger;
   }

   /**
    * @return the error of a failed SASL exchange of the messenger, or null
    */
   public ErrorCondition getErrorCondition()
   {
      return errorCondition;
   }

   @Override
   public void receivedFrame(TransportFrame frame)
   {
      logFrame(receiverName, frame);
   }

   @Override
   public void sentFrame(TransportFrame frame)
   {
      logFrame(senderName, frame);
   }

   public void receivedFrame(SaslFrameBody frame, Binary payload)
   {
      logSaslFrame(receiverName, frame, payload);
   }

   public void sentFrame(SaslFrameBody frame)
   {
      logSaslFrame(senderName, frame, null);
   }

   private static void logFrame(String from, TransportFrame frame)
   {
      // The payload and channel text are built only inside this check, so they cost nothing when
      // fine logging is off.
      if (LOG.isFineEnabled())
      {
         String payload = formatBinary(frame.getPayload());
         String channel = ResourceBundleWrapper.LOGGING.getString("AMQP10LP_CHANNEL", frame.getChannel());
         LOG.fine(from, new Object[] {channel, frame.getBody(), payload});
      }
   }

   private void logSaslFrame(String from, SaslFrameBody frame, Binary payload)
   {
      if (LOG.isFineEnabled())
      {
         String frameText = maskSecrets(frame.toString());
         String payloadText = formatBinary(payload);
         String channel = ResourceBundleWrapper.LOGGING.getString("AMQP10LP_SASL");
         LOG.fine(from, new Object[] {channel, frameText, payloadText});
      }

      // a failed SASL outcome is reported as unauthorized unless an error is already set
      if (messenger != null && frame instanceof SaslOutcome && ((SaslOutcome)frame).getCode() != SaslCode.OK)
      {
         if (errorCondition == null)
         {
            ErrorCondition error = new ErrorCondition();
            error.setCondition(Amqp10Constants.SASL_UNAUTHORIZED_CONDITION);
            errorCondition = error;
         }
      }
   }

   /**
    * A null payload gives an empty string, which is what sentFrame(SaslFrameBody) logs. A 5-byte
    * payload gives " (5) " followed by its quoted dump.
    */
   private static String formatBinary(Binary payload)
   {
      StringBuilder sb = new StringBuilder();
      if (payload != null)
      {
         sb.append(" (").append(payload.getLength()).append(") ");
         sb.append(StringUtils.toQuotedString(payload, MAX_DUMP_BYTES, true));
      }
      return sb.toString();
   }

   private static String maskSecrets(String frame)
   {
      // Null or empty text is returned as is. The cast selects the CharSequence overload of
      // isEmpty.
      if (com.ralreza.util.StringUtils.isEmpty((CharSequence)frame))
      {
         return frame;
      }
      Matcher matcher = SASL_RESPONSE_PATTERN.matcher(frame);
      return matcher.replaceAll(MASK_REPLACEMENT);
   }
}
