/*
 * Runs as a timer task that builds one named report and emails it each time it fires. It looks the
 * policy up again on every run, so edits and removals take effect at the next run. It then checks,
 * in order, that reporting is enabled, that a delivery format is set, that there is at least one
 * recipient and that the database policy is enabled, and it logs and stops at the first failed
 * check. Recipients combine the policy's literal addresses with the email addresses of listed
 * users. The report query runs against the moment of execution, its results become attachments,
 * and AlertDispatcher sends the email.
 */
package com.ralreza.server.reporting;

import com.ralreza.server.alert.AlertAttachment;
import com.ralreza.server.alert.AlertDispatcher;
import com.ralreza.server.alert.EmailAlert;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.reporting.dbadapter.ReportQueryBuilder;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public final class ReportEmailTask
      extends TimerTask
{
   private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
   /**
    * Only the name is kept, so each run works with whatever policy holds that name at that time.
    */
   private final String m_reportName;

   /**
    * Creates a timer task for the given report.
    * @param reportName  The name of the report.
    */
   ReportEmailTask(String reportName)
   {
      m_reportName = reportName;
   }

   @Override
   public final void run()
   {
      try
      {
         // This single timestamp drives the query, the date range and the email body, so all three
         // agree.
         Date now = new Date(); // the date at which this action execute.

         ReportingManager reportingManager = ReportingManager.getInstance();
         ReportingPolicy reportingPolicy = reportingManager.getReportingPolicy(m_reportName);
         if (reportingPolicy == null)
         {
            // The policy was removed after scheduling; the task exits without logging.
            return;
         }

         if (!reportingManager.isReportingEnabled())
         {
            LOGGER.warning("RM_REPORT_NOT_SENT", reportingPolicy.getDisplayName());
            return;
         }

         if (reportingPolicy.getDeliveryFormatSet().isEmpty())
         {
            LOGGER.warning("RM_UNK_DELIVERY_FORMAT", reportingPolicy.getDisplayName());
            return;
         }

         // Get list of emails to be sent.
         List<String> emailList = new ArrayList<>(reportingPolicy.getEmailList());
         // getUserEmails resolves user names, and users with no policy or no email address add
         // nothing.
         emailList.addAll(getUserEmails(reportingPolicy.getUserList()));

         if (emailList.isEmpty())
         {
            LOGGER.warning("RM_NO_EMAIL_ADDRESS_EMAIL_NOT_SENT", reportingPolicy.getDisplayName());
            return;
         }

         DatabasePolicy policy = reportingManager.getDatabasePolicy();
         // A missing policy and a disabled one are treated alike; the configured policy name is
         // read only for the error message.
         if (policy == null || !policy.isEnabled())
         {
            String name = reportingManager.getReportingConfig().getDatabasePolicy();
            LOGGER.error("RM_DB_DISABLE_REPORT_NOT_SENT",
                  new String[]{reportingPolicy.getDisplayName(), name});
            return;
         }

         ReportingInfo ri = reportingPolicy.getReportingInfo();

         List<AlertAttachment> dataList = reportingPolicy.getEmailAttachment(
               ReportQueryBuilder.buildReportQuery(now, policy, ri));
         Map<String,String> paramMap = ri.getDisplayParameterMap();

         // These are positional arguments for both the RM_EMAIL_BODY and RM_NODATA messages:
         // display name, system name, run time, window start and end derived from now, then the
         // parameter lines.
         Object[] params = new Object[]
                                      {
               reportingPolicy.getDisplayName(), SystemUtil.getSystemName(),
               now, new Date(ri.getFromDate(now)),
               new Date(ri.getToDate(now)), toDisplayString(paramMap)
                                      };

         String emailBody = ResourceBundleWrapper.LOGGING.getString("RM_EMAIL_BODY", params);

         // With no data the email is still sent, but it carries the no-data body and an empty
         // attachment list.
         if (dataList.isEmpty())
         {
            LOGGER.warning("RM_NO_DATA_NO_EMAIL_EMAIL_NOT_SENT", reportingPolicy.getDisplayName());
            emailBody = ResourceBundleWrapper.LOGGING.getString("RM_NODATA", params);
         }

         // All recipients are joined into one string, so a single EmailAlert carries every
         // address.
         String emails = StringUtils.join((Collection<String>) emailList);

         String subject = ResourceBundleWrapper.LOGGING.getString("RM_REPORT_EMAIL_SUBJECT",
               (reportingPolicy.getDisplayName()));

         LOGGER.info("RM_SENDING_REPORT", new String[]{emails, reportingPolicy.getDisplayName()});
         AlertDispatcher.getInstance().send(new EmailAlert(emails, subject, emailBody, dataList));
      }
      catch (Throwable t)
      {
         // Catching Throwable keeps an exception from ending the Timer's thread, which would stop
         // every other task scheduled on that Timer.
         LOGGER.severe("RM_EXECUTE_REPORT_EXCEPTION", m_reportName, t);
      }
   }

   /**
    * Keeps the order of nameList and silently skips unknown users and users whose email is null or
    * empty; an empty list gives an empty result.
    */
   static private final List<String> getUserEmails(List<String> nameList)
   {
      List<String> rv = new ArrayList<String>();

      for (String name : nameList)
      {
         UserPolicy userPolicy = AccessManager.getInstance().getUserPolicy(name);
         if (userPolicy != null)
         {
            String email = userPolicy.getEmail();
            if (!StringUtils.isEmpty((CharSequence) email))
            {
               rv.add(email);
            }
         }
      }

      return rv;
   }

   /**
    * The report's parameters for the e-mail body: one "name: value" line each, in the map's
    * order; empty for none.
    */
   private static String toDisplayString(Map<String, String> params)
   {
      StringBuilder sb = new StringBuilder();
      if (params != null)
      {
         for (Map.Entry<String, String> e : params.entrySet())
         {
            // A newline goes before every entry except the first, so there is no trailing newline;
            // for example, {a=1, b=null} gives "a: 1\nb: ".
            if (sb.length() > 0)
            {
               sb.append('\n');
            }
            sb.append(e.getKey()).append(": ").append(e.getValue() == null ? "" : e.getValue());
         }
      }
      return sb.toString();
   }
}
