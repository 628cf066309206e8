/*
 * Wraps the DOM of the SOAP message in a DataFunnel to read and write the fields of its eGov
 * header. The constructor checks the envelope and picks the eGov header addressed to the given
 * actor. Getters walk down from that header through text and path, while the setters, setFault and
 * setFaultDescription edit the shared DOM in place. Writers do nothing until setModified(true) has
 * been called. The first write to a message without a matching header creates the SOAP Header and
 * the eGov header. Elements are matched by local name and namespace, never by prefix.
 */
package com.ralreza.server.partner.cnipa;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.wsdl.InvalidEnvelopeException;

import javax.xml.soap.SOAPException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The eGov header (the "Intestazione" of the SPCoop envelope) of the SOAP message in a funnel:
 * reads its fields, and writes them and an exception into it once marked modified.
 */
public class SoapEnvelope {
   /** Namespace of the eGov envelope elements. */
   private static final String EGOV_NS = "http://www.cnipa.it/schemas/2003/eGovIT/Busta1_0/";
   /**
    * Prefix given to every eGov element this class creates; found elements are matched by
    * namespace, so their own prefix may differ.
    */
   private static final String EGOV_PREFIX = "eGov_IT:";
   private static final String HEADER = "Intestazione";
   private static final String MESSAGE_HEADER = "IntestazioneMessaggio";
   private static final String PARTY = "IdentificativoParte";
   private static final String MESSAGE = "Messaggio";

   private final Document document;
   private final Element envelope;
   private final String actor;
   /**
    * The eGov header for the actor; it stays null until the constructor finds one or path(true,
    * ...) creates one, and every read and write then starts from it.
    */
   private Element header;
   /**
    * Gate for every writer; it starts false, so writes before setModified(true) are silently
    * dropped.
    */
   private boolean modified;

   /**
    * Finds the eGov header meant for an actor in the SOAP message of a funnel.
    *
    * @param funnel The funnel holding the SOAP message
    * @param state  The state of the request
    * @param actor  The actor the eGov header is addressed to
    * @throws InvalidEnvelopeException if the message is not a SOAP envelope
    * @throws ProcessException if the message cannot be read
    * @throws SOAPException if the envelope has no SOAP namespace
    */
   public SoapEnvelope(DataFunnel funnel, ProcessState state, String actor)
         throws InvalidEnvelopeException, ProcessException, SOAPException {
      try {
         // A funnel export failure is rethrown as ProcessException; a null document falls through
         // to the InvalidEnvelopeException below.
         this.document = funnel.getDocument();
      } catch (DataFunnelExportException e) {
         throw new ProcessException(e);
      }
      this.actor = actor;
      this.envelope = this.document == null ? null : this.document.getDocumentElement();
      // Only the local name is checked, so an Envelope in any namespace passes. It must have some
      // namespace, which then serves as the SOAP namespace for Header, Body, Fault and the actor
      // attribute.
      if (this.envelope == null || !"Envelope".equals(this.envelope.getLocalName())) {
         throw new InvalidEnvelopeException(HEADER);
      }
      if (this.envelope.getNamespaceURI() == null) {
         throw new SOAPException("Envelope without namespace");
      }
      Element soapHeader = child(this.envelope, this.envelope.getNamespaceURI(), "Header");
      if (soapHeader != null) {
         for (Node n = soapHeader.getFirstChild(); n != null; n = n.getNextSibling()) {
            // The first eGov header wins if its SOAP actor attribute is absent or equals the given
            // actor; getAttributeNS returns an empty string when the attribute is absent. Later
            // headers are ignored, and if none matches, header stays null.
            if (n instanceof Element && HEADER.equals(n.getLocalName()) && EGOV_NS.equals(n.getNamespaceURI())) {
               String target = ((Element) n).getAttributeNS(this.envelope.getNamespaceURI(), "actor");
               if (target.isEmpty() || target.equals(actor)) {
                  this.header = (Element) n;
                  break;
               }
            }
         }
      }
   }

   public String getSender() {
      return text(MESSAGE_HEADER, "Mittente", PARTY);
   }

   public String getReceiver() {
      return text(MESSAGE_HEADER, "Destinatario", PARTY);
   }

   public String getProfile() {
      return text(MESSAGE_HEADER, "ProfiloCollaborazione");
   }

   public String getService() {
      return text(MESSAGE_HEADER, "Servizio");
   }

   public String getAction() {
      return text(MESSAGE_HEADER, "Azione");
   }

   public String getReference() {
      return text(MESSAGE_HEADER, MESSAGE, "RiferimentoMessaggio");
   }

   /**
    * Tells whether the message already carries an eGov header with a sender.
    *
    * @return true if the header names a sender
    */
   public boolean isEnvelopeFilled() {
      // Relies on text returning an empty string, never null, when the header or the sender
      // element is missing.
      return !getSender().isEmpty();
   }

   /**
    * Allows or forbids the setters to change the message.
    *
    * @param modified true to let the setters write
    */
   public void setModified(boolean modified) {
      this.modified = modified;
   }

   public void setSender(String sender) {
      set(sender, MESSAGE_HEADER, "Mittente", PARTY);
   }

   public void setReceiver(String receiver) {
      set(receiver, MESSAGE_HEADER, "Destinatario", PARTY);
   }

   public void setProfile(String profile) {
      set(profile, MESSAGE_HEADER, "ProfiloCollaborazione");
   }

   public void setService(String service) {
      set(service, MESSAGE_HEADER, "Servizio");
   }

   public void setAction(String action) {
      set(action, MESSAGE_HEADER, "Azione");
   }

   public void setMessageID(String messageID) {
      set(messageID, MESSAGE_HEADER, MESSAGE, "Identificatore");
   }

   public void setTimestamp(String timestamp) {
      set(timestamp, MESSAGE_HEADER, MESSAGE, "OraRegistrazione");
   }

   public void setReference(String reference) {
      set(reference, MESSAGE_HEADER, MESSAGE, "RiferimentoMessaggio");
   }

   /**
    * Adds an exception to the exception list of the eGov header.
    *
    * @param code     The exception code, e.g. EGOV_IT_100
    * @param position The part of the envelope at fault
    */
   public void setFault(String code, String position) {
      if (modified) {
         Element exception = document.createElementNS(EGOV_NS, EGOV_PREFIX + "Eccezione");
         exception.setAttribute("contestoCodifica", "ErroreIntestazione");
         exception.setAttribute("codiceEccezione", code);
         exception.setAttribute("rilevanza", "GRAVE");
         exception.setAttribute("posizione", position);
         // path(true, ...) creates the eGov header and ListaEccezioni when they are absent. Each
         // call appends one more Eccezione, so two calls with the same code give two entries.
         path(true, "ListaEccezioni").appendChild(exception);
      }
   }

   /**
    * Sets the fault string of the SOAP fault in the body, creating the fault if there is none.
    *
    * @param description The fault description
    * @param language    The language of the description
    */
   public void setFaultDescription(String description, String language) {
      if (modified) {
         String soapNs = envelope.getNamespaceURI();
         String prefix = envelope.getPrefix() == null ? "" : envelope.getPrefix() + ":";
         // Body and Fault are found or created in the envelope's own namespace and with its
         // prefix. An existing Fault keeps its faultcode; only a newly created one gets the Client
         // code.
         Element body = child(envelope, soapNs, "Body");
         if (body == null) {
            body = (Element) envelope.appendChild(document.createElementNS(soapNs, prefix + "Body"));
         }
         Element fault = child(body, soapNs, "Fault");
         if (fault == null) {
            fault = (Element) body.appendChild(document.createElementNS(soapNs, prefix + "Fault"));
            // faultcode and faultstring are created without a namespace, which is why child is
            // given a null namespace to find faultstring.
            Element faultCode = (Element) fault.appendChild(document.createElement("faultcode"));
            faultCode.setTextContent(prefix + "Client");
         }
         Element faultString = child(fault, null, "faultstring");
         if (faultString == null) {
            faultString = (Element) fault.appendChild(document.createElement("faultstring"));
         }
         // The language and text replace whatever an existing faultstring held, so the last call
         // wins.
         faultString.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", language);
         faultString.setTextContent(description);
      }
   }

   private String text(String... names) {
      Element element = header == null ? null : path(false, names);
      // A missing header or element reads as an empty string, and the text is trimmed, so
      // surrounding whitespace in the message is dropped.
      return element == null ? "" : element.getTextContent().trim();
   }

   private void set(String value, String... names) {
      // A null value is skipped rather than clearing the element, so an existing value stays in
      // place.
      if (modified && value != null) {
         path(true, names).setTextContent(value);
      }
   }

   /**
    * Walks from the eGov header down the named eGov elements.
    *
    * @param create true to create the header and the missing elements
    * @param names  the local names of the elements, top down
    * @return the last element, or null if one is missing and create is false
    */
   private Element path(boolean create, String... names) {
      // With create false and no header, nothing is built, which keeps the getters from changing
      // the message.
      if (header == null) {
         if (!create) {
            return null;
         }
         String soapNs = envelope.getNamespaceURI();
         String prefix = envelope.getPrefix() == null ? "" : envelope.getPrefix() + ":";
         Element soapHeader = child(envelope, soapNs, "Header");
         if (soapHeader == null) {
            soapHeader = document.createElementNS(soapNs, prefix + "Header");
            // The SOAP Header must come before the Body, so a created Header is inserted as the
            // envelope's first child.
            envelope.insertBefore(soapHeader, envelope.getFirstChild());
         }
         header = document.createElementNS(EGOV_NS, EGOV_PREFIX + HEADER);
         // a namespaced attribute needs a prefix even when the envelope uses a default namespace
         String attrPrefix = prefix.isEmpty() ? "SOAP-ENV:" : prefix;
         header.setAttributeNS(soapNs, attrPrefix + "actor", actor);
         // The created header names this instance's actor, so the constructor matching rule would
         // find it again for the same actor.
         header.setAttributeNS(soapNs, attrPrefix + "mustUnderstand", "1");
         soapHeader.appendChild(header);
      }
      Element current = header;
      // For example, the names IntestazioneMessaggio, Messaggio, Identificatore walk header →
      // IntestazioneMessaggio → Messaggio → Identificatore. With create true, each missing step is
      // appended at the end of its parent; with create false, the walk returns null at the first
      // missing step.
      for (String name : names) {
         Element next = child(current, EGOV_NS, name);
         if (next == null) {
            if (!create) {
               return null;
            }
            next = (Element) current.appendChild(document.createElementNS(EGOV_NS, EGOV_PREFIX + name));
         }
         current = next;
      }
      return current;
   }

   private static Element child(Element parent, String namespace, String localName) {
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
         if (n instanceof Element) {
            // Elements built with createElement have no local name, so the node name stands in for
            // it. A null namespace matches a child in any namespace or in none.
            String name = n.getLocalName() == null ? n.getNodeName() : n.getLocalName();
            if (localName.equals(name) && (namespace == null || namespace.equals(n.getNamespaceURI()))) {
               return (Element) n;
            }
         }
      }
      return null;
   }
}
