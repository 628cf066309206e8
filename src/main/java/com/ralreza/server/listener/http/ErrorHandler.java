/*
 * Writes the error page for a response. handle renders it only while the calling thread's HANDLE
 * flag is true. doHandle picks a message by status and fills the listener's error template, or the
 * default one, with the status, the message, a Basic-auth user name and the listener name. It then
 * writes the page and commits the response, advancing the document-id key first and clearing that
 * context in finally, even when writing fails.
 */
package com.ralreza.server.listener.http;

import com.ralreza.server.listener.error.ErrorManager;
import com.ralreza.server.listener.error.Template;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;
import org.mortbay.util.B64Code;
import org.mortbay.util.ByteArrayISO8859Writer;
import org.mortbay.util.StringUtil;

public final class ErrorHandler extends AbstractHttpHandler
{
   private static final long serialVersionUID = 1L;

   /**
    * Per-thread switch that is true on each thread until code on that thread sets it false, which
    * suppresses this handler's output there until it is set back.
    */
   public static final ThreadLocal<Boolean> HANDLE = ThreadLocal.withInitial(() -> true);

   private static final int NOT_FOUND = 404;
   private static final String STR_NOT_FOUND = String.valueOf(NOT_FOUND);

   private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
   private static final DocIdentificationManager DOC_ID_MGR = DocIdentificationManager.getInstance();

   private HttpListenerPolicy _listenerPolicy = null;

   public ErrorHandler(HttpListenerPolicy inPolicy)
   {
      this._listenerPolicy = inPolicy;
   }

   @Override
   public final void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
           throws IOException
   {
      // With the flag false, nothing is written and the response stays as the caller left it.
      if(HANDLE.get())
      {
         doHandle(pathInContext, request, response);
      }
   }


   @SuppressWarnings("cast")
   private final void doHandle(String pathInContext, HttpRequest request, HttpResponse response)
           throws IOException
   {
      // Read before anything is written, so they reflect what the earlier handling set.
      int iStatus = response.getStatus();
      String sReason = response.getReason();

      DOC_ID_MGR.advanceKey();

      // Buffering the whole page lets the exact byte count go out as Content-Length before
      // anything reaches the client. The starting capacity is two kilobytes as BinaryDataUnit
      // counts them.
      try(ByteArrayISO8859Writer out = new ByteArrayISO8859Writer((int) BinaryDataUnit.KILOBYTES.toBytes(2L)))
      {
         String sMessage;

         // Only 404 gets its own message; every other status shares the unexpected-error text.
         if(iStatus == NOT_FOUND)
         {
            if(LOG.isInfoEnabled())
            {
               String sInfo = HttpUtil.formatHttpRequest(request, _listenerPolicy.getReferenceName(), "", pathInContext);
               LOG.info("ERRHAND_RECEIVED_NOT_FOUND", sInfo);
            }

            sMessage = ResourceBundleWrapper.LOGGING.getString("ERRHAND_NOT_FOUND");
         }
         else
         {
            if(LOG.isInfoEnabled())
            {
               String sInfo = HttpUtil.formatHttpRequest(request, _listenerPolicy.getReferenceName(), "", pathInContext);
               LOG.info("ERRHAND_RECEIVED_UNEXPECTED", sInfo);
            }

            sMessage = ResourceBundleWrapper.LOGGING.getString("ERRHAND_UNEXPECTED");
         }

         ErrorManager oManager = ErrorManager.getInstance();
         Template template = null;

         if(_listenerPolicy != null)
         {
            template = oManager.getTemplate(_listenerPolicy.getErrorTemplateName());
         }

         // Used when no policy is set or the named template is not found.
         if(template == null)
         {
            template = oManager.getDefaultTemplate();
         }

         String sUser = null;
         String sUserPassword = request.getField("Authorization");

         // Only Basic credentials carry a user name; another scheme, such as a Bearer token, names none,
         // and nor does a Basic value that is no Base64 or whose decoded text has no colon.
         if(sUserPassword != null && sUserPassword.regionMatches(true, 0, "Basic ", 0, 6))
         {
            // The prefix check puts a space at index 5, so this keeps the text after "Basic ",
            // which may be in any letter case.
            sUserPassword = sUserPassword.substring(sUserPassword.indexOf(' ') + 1);
            try
            {
               sUserPassword = B64Code.decode(sUserPassword, StringUtil.__ISO_8859_1);
            }
            catch(IllegalArgumentException e)
            {
               sUserPassword = "";
            }
            // Keeps only the text before the first colon, so a decoded "user:pw" yields "user" and
            // the password is dropped.
            sUser = sUserPassword.indexOf(':') < 0 ? null : sUserPassword.substring(0, sUserPassword.indexOf(':'));

            // The name comes from the request and is placed into the page, so it is escaped when
            // the template's type is HTML, XML or unknown.
            if(sUser != null && isMarkup(template.getContentType()))
            {
               sUser = escapeMarkup(sUser);
            }
         }

         String sData = template.applyFormat(String.valueOf(iStatus), sMessage, sUser, _listenerPolicy.getReferenceName());

         response.setContentType(template.getContentType());

         if(LOG.isFineEnabled())
         {
            LOG.fine("ERRHAND_LOG", HttpUtil.formatResponseMessageForHttp(iStatus, sReason, response, sData));
         }

         out.write(sData);
         out.flush();

         // Flushing first makes size() count every byte, and ISO-8859-1 writes one byte per
         // character.
         response.setContentLength(out.size());
         out.writeTo(response.getOutputStream());
         response.commit();
      }
      finally
      {
         DocIdentificationManager.clearContext();
      }
   }

   /**
    * A null type counts as markup, so escaping applies when the type is unknown. Matching is by
    * substring on the lowercased type, so "text/HTML; charset=x" and "application/xhtml+xml" both
    * qualify.
    */
   private static boolean isMarkup(String contentType)
   {
      if(contentType == null)
      {
         return true;
      }

      String sType = contentType.toLowerCase();
      return sType.contains("html") || sType.contains("xml");
   }

   private static String escapeMarkup(String text)
   {
      // Sixteen spare chars leave room for a few entity expansions; for example, "a<b" becomes
      // "a&lt;b".
      StringBuilder buffer = new StringBuilder(text.length() + 16);

      for(int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);

         switch(c)
         {
            case '&':
               buffer.append("&amp;");
               break;
            case '<':
               buffer.append("&lt;");
               break;
            case '>':
               buffer.append("&gt;");
               break;
            case '"':
               buffer.append("&quot;");
               break;
            case '\'':
               buffer.append("&#39;");
               break;
            default:
               buffer.append(c);
         }
      }

      return buffer.toString();
   }
}
