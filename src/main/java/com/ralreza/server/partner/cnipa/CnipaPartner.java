/*
 * Keeps CNIPA eGov SOAP envelope headers intact across processing. Before any task runs on a
 * request, the header fields of the incoming envelope are saved as attributes of the process
 * state. Once an error template has been produced, those fields are written back into the outgoing
 * envelope with a fixed fault code and description. Each state change stamps the state with a
 * registration time and a per-minute sequence identifier. The formatters and counters behind that
 * stamp are static, shared by all instances and guarded by one lock. start must run before
 * isEnabled, which reads the policy that loadPolicy stores.
 */
package com.ralreza.server.partner.cnipa;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.partner.AbstractPartnerTask;
import com.ralreza.server.partner.PartnerManager;
import com.ralreza.server.partner.ProcessStage;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.wsdl.InvalidEnvelopeException;
import com.ralreza.util.StringUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.soap.SOAPException;

public class CnipaPartner extends AbstractPartnerTask<CnipaPolicy> {
   private static final String KEY = "CNIPA";
   private static final String DISPLAY_NAME = "CNIPA eGov";
   private static final String ERROR_CODE = "EGOV_IT_100";
   private static final String HEADER_NAME = "Intestazione";
   private static final String ERROR_DESCRIPTION = "EGOV_IT_001 - Formato Busta non corretto";
   private static final String LANGUAGE = "it";
   private static final int INITIAL_SEQUENCE = 1;
   /**
    * SimpleDateFormat and DecimalFormat keep internal state, so these shared formatters are used
    * only inside the synchronized block in onStateChange.
    */
   private static DateFormat timestampFormat;
   private static DateFormat identifierFormat;
   private static DecimalFormat sequenceFormat;
   /**
    * Next number to hand out for the current minute stamp; read and advanced only while holding
    * lock, together with lastStamp.
    */
   private static int sequence;
   /**
    * Minute stamp of the last identifier issued; it is null until the first call, so that call
    * always resets the sequence to 1.
    */
   private static String lastStamp;
   private static Object lock;
   /**
    * Set by loadPolicy; isEnabled dereferences it, so start must have run before any stage or
    * state callback arrives.
    */
   private CnipaPolicy policy;

   static {
      timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      identifierFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm");
      sequenceFormat = new DecimalFormat("0000000");
      lock = new Object();
   }

   @Override
   public String getName() {
      return "CNIPA eGov";
   }

   @ManagedOperation
   public static String getKeyName() {
      return "CNIPA";
   }

   @Override
   public void start() throws ManagerException {
      this.loadPolicy();
   }

   @Override
   public void stop() {
   }

   @Override
   public boolean isEnabled() {
      return this.policy.isEnabled();
   }

   @Override
   public boolean isRequired() {
      return true;
   }

   @Override
   public void onProcessStage(DataFunnel funnel, ProcessState state, ProcessStage stage) throws Exception {
      // Only states for which isRequestOrNone holds are handled, and only at the two stages below;
      // every other stage is ignored.
      if (this.isEnabled()) {
         if (state.isRequestOrNone()) {
            if (stage == ProcessStage.BEFORE_ALL_TASKS) {
               // The header fields are read before any task can change the document, so they are
               // still on hand when an error reply is built later.
               this.captureEnvelope(funnel, state);
            } else if (stage == ProcessStage.AFTER_ERROR_TEMPLATE) {
               // Runs once the error template has replaced the reply, copying the fields saved at
               // BEFORE_ALL_TASKS into its envelope.
               this.fillEnvelope(funnel, state);
            }

         }
      }
   }

   @Override
   public void onStateChange(ProcessState state) throws Exception {
      if (this.isEnabled()) {
         String newIdentifier;
         String timestamp;
         // Time and identifier come from one Date under one lock, so the two attributes agree and
         // two threads cannot draw the same sequence number.
         synchronized(lock) {
            Date now = new Date();
            timestamp = this.formatTimestamp(now);
            newIdentifier = this.nextIdentifier(now);
         }

         this.setStateValue(state, "OraRegistrazione", timestamp);
         this.setStateValue(state, "Identificatore", newIdentifier);
      }

   }

   private void captureEnvelope(DataFunnel funnel, ProcessState state) throws SOAPException, ProcessException {
      try {
         // An envelope that fails to parse throws InvalidEnvelopeException, which is ignored and
         // leaves these attributes unset.
         SoapEnvelope soap = new SoapEnvelope(funnel, state, "http://www.cnipa.it/eGov_it/portadominio");
         this.setStateValue(state, "Mittente", soap.getSender());
         this.setStateValue(state, "Destinatario", soap.getReceiver());
         this.setStateValue(state, "ProfiloCollaborazione", soap.getProfile());
         this.setStateValue(state, "Servizio", soap.getService());
         this.setStateValue(state, "Azione", soap.getAction());
         this.setStateValue(state, "RiferimentoMessaggio", soap.getReference());
      } catch (InvalidEnvelopeException e) {
      }

   }

   private void fillEnvelope(DataFunnel funnel, ProcessState state) throws SOAPException, ProcessException {
      try {
         String mittente = this.getStateValue(state, "Mittente");
         String destinatario = this.getStateValue(state, "Destinatario");
         String profilo = this.getStateValue(state, "ProfiloCollaborazione");
         String servizio = this.getStateValue(state, "Servizio");
         String azione = this.getStateValue(state, "Azione");
         String ora = this.getStateValue(state, "OraRegistrazione");
         String identificatore = this.getStateValue(state, "Identificatore");
         String riferimento = this.getStateValue(state, "RiferimentoMessaggio");
         SoapEnvelope soap = new SoapEnvelope(funnel, state, "http://www.cnipa.it/eGov_it/portadominio");
         // Fills only when a sender was captured on the request and the envelope is not yet
         // filled, so the same reply is not filled twice.
         if (!StringUtils.isEmpty(mittente) && !soap.isEnvelopeFilled()) {
            String messageID = destinatario + "_" + destinatario + "SPCoopIT" + "_" + identificatore;
            soap.setModified(true);
            soap.setReceiver(destinatario);
            soap.setSender(mittente);
            soap.setProfile(profilo);
            soap.setService(servizio);
            soap.setAction(azione);
            soap.setMessageID(messageID);
            soap.setTimestamp(ora);
            soap.setReference(riferimento);
            // Every reply filled here carries the same fault code, header name and Italian
            // description, whatever error produced the template.
            soap.setFault("EGOV_IT_100", "Intestazione");
            soap.setFaultDescription("EGOV_IT_001 - Formato Busta non corretto", "it");
            // Replaces the funnel's document with one parsed again from the state after the
            // envelope edits above.
            funnel.setDocument(funnel.parseDocument(state));
         }
      } catch (Exception e) {
      }

   }

   private void setStateValue(ProcessState state, String key, String value) {
      state.setAttribute(key, (Object) value);
   }

   private String getStateValue(ProcessState state, String key) throws IOException {
      return state.getAttributeAsString(key);
   }

   private String formatTimestamp(Date date) {
      return timestampFormat.format(date);
   }

   // The sequence number restarts whenever the minute stamp changes.
   private String nextIdentifier(Date date) {
      // Seven zero-padded digits, then the minute stamp: the first call in a minute gives 0000001_
      // plus the stamp and the second gives 0000002_ plus the stamp. Past 9999999 calls in one
      // minute the pattern just prints more digits.
      String stamp = identifierFormat.format(date);
      if (!stamp.equals(lastStamp)) {
         lastStamp = stamp;
         sequence = 1;
      }

      // Post-increment returns the current number and leaves the counter at the next one for the
      // following call.
      int seq = sequence++;
      String sequencePart = sequenceFormat.format((long)seq);
      return sequencePart + "_" + stamp;
   }

   @Override
   public CnipaPolicy loadPolicy() throws ManagerException {
      PartnerManager manager = PartnerManager.getInstance();
      // Looks the stored policy up by key; the cast assumes whatever is stored under this key is a
      // CnipaPolicy.
      this.policy = (CnipaPolicy)manager.getPartnerPolicy(getKeyName());
      // With no stored policy, an enabled default that uses the key as both names is created and
      // registered, so later starts find it. A ValidationException from its setters is ignored,
      // and the policy is registered anyway.
      if (this.policy == null) {
         this.policy = new CnipaPolicy();

         try {
            this.policy.setReferenceName(getKeyName());
            this.policy.setDisplayName(getKeyName());
            this.policy.setEnabled(true);
         } catch (ValidationException e) {
         }

         manager.addPartnerPolicy(this.policy);
      }

      return this.policy;
   }
}
