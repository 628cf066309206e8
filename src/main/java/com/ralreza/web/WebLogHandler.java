/*
 * Collects log output for a web page: each accepted record is formatted, stripped of HTML tags and
 * appended with a <br/> separator to a StringBuilder stored under a fixed HttpSession attribute.
 * redirectWebAdmin builds an https URL from the management listener IP and the web admin port. It
 * then stops all further recording and raises the flag read through needsRedirect and
 * getRedirectUrl.
 */
package com.ralreza.web;

import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.logging.FSLogRecord;
import com.ralreza.server.logging.LogUtils;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.servlet.http.HttpSession;

import org.displaytag.util.HtmlTagUtil;

public class WebLogHandler extends Handler {
   private final HttpSession _session;
   private final String _sessionAttribute;
   /**
    * Never reset once redirectWebAdmin sets it, so the handler stays silent afterwards.
    */
   private boolean _stopRecording;
   private String _redirectUrl;
   private boolean _needsRedirect;

   public WebLogHandler(HttpSession session, String sessionAttribute) {
      _session = session;
      _sessionAttribute = sessionAttribute;
      setFormatter(new SimpleFormatter());
   }

   @Override
   public final void flush() {
   }

   public boolean needsRedirect() {
      return _needsRedirect;
   }

   public String getRedirectUrl() {
      return _redirectUrl;
   }

   public void redirectWebAdmin() {
      SystemPolicy sysPol = SystemManager.getInstance().getSystemPolicy();
      String adminIp = NetworkInterfacePolicy.getNetworkInterfacePolicy().getIpForMgmtListeners();
      _redirectUrl = "https://" + adminIp + ":" + Integer.toString(sysPol.getWebAdminPort());
      _stopRecording = true;
      WebUtils.setWebAdminListenerRestarted(false);
      _needsRedirect = true;
   }

   @Override
   public final void close() throws SecurityException {
   }

   @Override
   public final void publish(LogRecord record) {
      if (_stopRecording) {
         return;
      }
      if (!isLoggable(record)) {
         return;
      }
      // FSLogRecord entries pass only when marked as audit; other record types need only pass
      // isLoggable.
      if (record instanceof FSLogRecord) {
         FSLogRecord auditRecord = (FSLogRecord) record;
         if (!auditRecord.isAudit()) {
            return;
         }
      }

      try {
         StringBuilder sb = (StringBuilder) _session.getAttribute(_sessionAttribute);
         // The buffer is created on the first record, and every later record appends to the same
         // session object.
         if (sb == null) {
            sb = new StringBuilder();
            _session.setAttribute(_sessionAttribute, sb);
         }
         String line = HtmlTagUtil.stripHTMLTags(LogUtils.formatAny(record, getFormatter()));
         // Appends hold the builder's lock so records published from several threads don't
         // interleave.
         synchronized (sb) {
            sb.append(line).append("<br/>");
         }
      } catch (IllegalStateException e) {
      }
   }
}
