/*
 * Checks a captured SOAP message against the "message" assertions of the profile document at
 * basicProfile10Path, using WSDL parsed from the project. validate parses the WSDL and hands off
 * to analyzeMessages. analyzeMessages reads the message bytes from the funnel and uses
 * ProcessState to pair successive calls: the first message in a state is stored and checked as the
 * request, and a later one is checked as its response. runValidation builds the analyzer
 * configuration, context and report, wraps the texts and header dumps in message entries and
 * passes them to the validator, which records results in a WSIReport. A failed assertion or any
 * WSIException reaches the caller as a ProcessException.
 */
package com.ralreza.server.wsi;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.belronor.WSIException;
import org.belronor.test.analyzer.AnalyzerContext;
import org.belronor.test.analyzer.CandidateInfo;
import org.belronor.test.analyzer.ServiceReference;
import org.belronor.test.analyzer.config.AnalyzerConfig;
import org.belronor.test.analyzer.config.WSDLReference;
import org.belronor.test.analyzer.config.impl.WSDLElementImpl;
import org.belronor.test.analyzer.config.impl.WSDLReferenceImpl;
import org.belronor.test.log.impl.MessageEntryImpl;
import org.belronor.test.profile.ProfileArtifact;
import org.belronor.test.profile.validator.impl.message.MessageValidatorReplacement;
import org.belronor.test.report.Report;
import org.belronor.test.report.ReportArtifact;
import org.belronor.test.report.ReportContext;
import org.belronor.test.report.impl.EntryImpl;
import org.belronor.test.util.ArtifactType;
import org.belronor.test.util.EntryType;
import org.belronor.util.Utils;

/**
 * Relies on documentFactory, profileAssertions and basicProfile10Path inherited from
 * BaseWsiAnalyzer, so those must be ready once the superclass constructor returns.
 */
public class WsiMessageAnalyzer extends BaseWsiAnalyzer {
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
    
    public WsiMessageAnalyzer() throws WSIException {
	super();
    }
    
    public static void validate(DataFunnel funnel, ProcessState state, FSWsdlProjectNode project) throws ProcessException {
	ParsedWsdlDocument doc = null;
	Map<String, byte[]> wsdlMap = new HashMap<>();
	
	try {
	    // buildDocument receives the empty wsdlMap and the same map later goes to the validator as
	    // its WSDL documents, so both steps must share this instance.
	    doc = WsiValidator.buildDocument(project, wsdlMap);
	    
	    // A fresh analyzer is built for every call, and its constructor's WSIException is handled
	    // by the catch below; the project's disabled set lists assertions the validator skips.
	    WSIReport report = (new WsiMessageAnalyzer()).analyzeMessages(funnel, state, doc, wsdlMap, project.disabledWsiSet());
	    
	    // Any failed assertion fails the whole step, and the failure text is both logged and
	    // carried in the exception message.
	    if (!report.passed()) {
		String report_output = report.getFailuresString();
		
		LOG.severe("WSI_MA_MESSAGE_FAILURE", report_output);
		String s = ResourceBundleWrapper.LOGGING.getString("WSI_MA_MESSAGE_FAILURE", report_output);
		throw new ProcessException(s);
	    }
	    return;
	} catch (WSIException e) {
	    // Catches every WSIException raised below, including a funnel read failure and a WSDL with
	    // no ports, and turns it into one generic message; the exception detail is logged only at
	    // fine level.
	    LOG.warning("WSI_MA_WSIEXCEPTION");
	    
	    if (LOG.isFineEnabled()) {
		LOG.fine("Exception " + e);
	    }
	    String s = ResourceBundleWrapper.LOGGING.getString("WSI_MA_WSIEXCEPTION");
	    throw new ProcessException(s);
	}
    }
    
    private WSIReport analyzeMessages(DataFunnel funnel, ProcessState state, ParsedWsdlDocument wsdlDoc, Map<String, byte[]> wsdlMap, Set<String> disabledAssertions) throws WSIException {
	byte[] message = null;
	
	try {
	    message = funnel.getBytes();
	} catch (DataFunnelExportException e) {
	    throw new WSIException(ResourceBundleWrapper.LOGGING.getString("WSI_MA_FUNNEL_EXCEPTION"), e);
	}
	
	// This state value links two calls: it is null on the first message and holds the stored
	// request bytes afterwards.
	byte[] priorRequest = (byte[]) state.getStateValue(ProcessStateKey.WSI_MESSAGE_ANALYZER_REQUEST);
	
	String requestString = null;
	String requestHeaders = null;
	String respString = null;
	String respHeaders = null;
	
	// First call: the message is stored as the request and respString stays null, so only the
	// request is validated; a second call in the same state treats its own message as the response
	// to the stored one.
	if (priorRequest == null) {
	    state.putState(ProcessStateKey.WSI_MESSAGE_ANALYZER_REQUEST, message);
	    requestString = new String(message);
	    requestHeaders = requestHeadersText(state);
	} else {
	    requestString = new String(priorRequest);
	    requestHeaders = requestHeadersText(state);
	    respString = new String(message);
	    respHeaders = responseHeadersText(state);
	}
	
	WSIReport report = new WSIReport();
	// Left null, so findWsdlReference asks WsiValidator.collectElements for elements with a null
	// service name.
	String serviceName = null;
	
	String sender = "Forum";
	String receiver = state.getClientHost() + ":" + state.getStatusCode();
	
	// isFault is passed as false here, so runValidation validates either the request or the
	// response, never both.
	runValidation(serviceName, requestString, requestHeaders, respString, respHeaders, sender, receiver, false, wsdlDoc, wsdlMap, report, disabledAssertions);
	
	return report;
    }
    
    void runValidation(String serviceName, String requestString, String requestHeaders, String respString, String respHeaders, String sender, String receiver, boolean isFault, ParsedWsdlDocument wsdlDoc, Map<String, byte[]> map, WSIReport report,
	    Set<String> disabledAssertions) throws WSIException {
        
        MessageValidatorReplacement validator = new MessageValidatorReplacement();
        validator.setWSDLDocs(map);
        validator.setDisabledAssertions(disabledAssertions);
        
        AnalyzerConfig config = documentFactory.newAnalyzerConfig();
        
        config.setDescription("unnamed config");
        config.setVerboseOption(false);
        // The assertions document is the one profileAssertions was loaded from, so the "message"
        // artifact fetched below matches this config.
        config.setTestAssertionsDocumentLocation(basicProfile10Path);
        
        // With no WSDL document the config gets no WSDL reference and the context no candidate
        // info.
        if (wsdlDoc != null) {
            config.setWSDLReference(findWsdlReference(serviceName, wsdlDoc));
        }
        
        ServiceReference service = new ServiceReference(config);
        AnalyzerContext context = new AnalyzerContext(service);
        
        if (wsdlDoc != null) {
            context.setCandidateInfo(new CandidateInfo(service, wsdlDoc));
        }
        
        ProfileArtifact profileArtifact = profileAssertions.getArtifact("message");
        Report rpt = documentFactory.newReport();
        
        rpt.setReportContext(new ReportContext("no title", profileAssertions, this));
        
        // ArtifactReporter connects the library Report to the caller's WSIReport, which is how
        // validator results end up in the report returned by analyzeMessages.
        ArtifactReporter reporter = new ArtifactReporter(rpt, report);
        ReportArtifact reportArtifact = reporter.createArtifact();
        
        reportArtifact.setType(ArtifactType.ARTIFACT_TYPE_DESCRIPTION);
        reporter.setCurrentArtifact(reportArtifact);
        // init must run before either validate call below, since it gives the validator its
        // context, artifact and reporter.
        validator.init(context, profileArtifact, reportArtifact, wsdlDoc, reporter);
        
        // The request's XML declaration sets its encoding, defaulting to UTF-8 when none is
        // declared; the same value labels the empty response entry when there is no response.
        String encoding = Utils.getXMLEncoding(requestString);
        
        if ("".equals(encoding)) {
            encoding = "UTF-8";
        }
        MessageEntryImpl requestMessageEntry = buildRequestEntry(requestString, requestHeaders, sender, receiver, encoding);
        MessageEntryImpl responseMessageEntry = buildResponseEntry(respString, respHeaders, sender, receiver, encoding);
        
        EntryImpl entry = new EntryImpl();
        
        entry.setEntryType(EntryType.ENTRY_TYPE_REQUEST);
        entry.setEntryDetail(requestMessageEntry);
        
        // now validate the request and responses
        MessageEntryContext messageEntryContext = new MessageEntryContext(entry, requestMessageEntry, responseMessageEntry, context);
        
        // Choice of entry: isFault false with no response validates only the request entry;
        // isFault false with a response validates only the response entry, with the request still
        // in the context; isFault true validates both in that order.
        if (isFault || respString == null) {
            validator.validate(messageEntryContext);
        }
        
        if (isFault || respString != null) {
            entry = new EntryImpl();
            
            entry.setEntryType(EntryType.ENTRY_TYPE_RESPONSE);
            entry.setEntryDetail(responseMessageEntry);
            
            messageEntryContext = new MessageEntryContext(entry, requestMessageEntry, responseMessageEntry, context);
            validator.validate(messageEntryContext);
        }
    }
    
    private MessageEntryImpl buildResponseEntry(String respString, String respHeaders, String sender, String receiver, String encoding) {
	MessageEntryImpl responseMessageEntry = new MessageEntryImpl();
	// With no response a placeholder entry holding an empty message is built, so the
	// MessageEntryContext always receives a non-null response entry.
	if (respString == null) {
	    responseMessageEntry.setMessage("");
	    responseMessageEntry.setEncoding(encoding);
	} else {
	    responseMessageEntry.setBOM(0);
	    responseMessageEntry.setConversationId("");
	    responseMessageEntry.setElementLocation(new ElementLocation(0, 0, null, "message"));
	    responseMessageEntry.setHTTPHeaders(respHeaders);
	    responseMessageEntry.setId("");
	    // The response encoding comes from its own XML declaration and does not reuse the
	    // request's.
	    String respEncoding = Utils.getXMLEncoding(respString);
	    if ("".equals(respEncoding)) {
		respEncoding = "UTF-8";
	    }
	    responseMessageEntry.setMessage(respString);
	    responseMessageEntry.setEncoding(respEncoding);
	    responseMessageEntry.setReceiverHostAndPort(receiver);
	    responseMessageEntry.setSenderHostAndPort(sender);
	    responseMessageEntry.setTimestamp("");
	    responseMessageEntry.setType("response");
        }
	return responseMessageEntry;
    }
    
    private MessageEntryImpl buildRequestEntry(String requestString, String requestHeaders, String sender, String receiver, String encoding) {
	MessageEntryImpl requestMessageEntry = new MessageEntryImpl();
	requestMessageEntry.setBOM(0);
	requestMessageEntry.setConversationId("");
	requestMessageEntry.setElementLocation(new ElementLocation(0, 0, null, "message"));
	requestMessageEntry.setHTTPHeaders(requestHeaders);
	requestMessageEntry.setId("");
	requestMessageEntry.setMessage(requestString);
	requestMessageEntry.setEncoding(encoding);
	// Sender and receiver are swapped relative to the response entry: the request is recorded as
	// going from the client ("host:status") to "Forum", and the response from "Forum" back to the
	// client.
	requestMessageEntry.setReceiverHostAndPort(sender);
	requestMessageEntry.setSenderHostAndPort(receiver);
	requestMessageEntry.setTimestamp("");
	requestMessageEntry.setType("request");
	return requestMessageEntry;
    }
    
    private WSDLReference findWsdlReference(String serviceName, ParsedWsdlDocument wsdlDoc) throws WSIException {
	WSDLReference resolvedWsdl = null;
	
	ArrayList<WSDLElementImpl> ports = WsiValidator.collectElements(wsdlDoc, serviceName);
	WSDLElementImpl port;
	// With several ports only the first is used, after a warning; with none a WSIException is
	// thrown, which validate turns into a ProcessException.
	if (ports.size() > 1) {
	    LOG.warning("WSI_MA_MULTIPLE_PORTS");
	    port = ports.get(0);
	    resolvedWsdl = new WSDLReferenceImpl(port, wsdlDoc.getLocation(), null);
	} else {
	    if (ports.size() == 0) {
		LOG.warning("WSI_MA_NO_PORTS");
		String s = ResourceBundleWrapper.LOGGING.getString("WSI_MA_NO_PORTS");
		throw new WSIException(s);
	    }
	    port = ports.get(0);
	    resolvedWsdl = new WSDLReferenceImpl(port, wsdlDoc.getLocation(), null);
	}
	
	return resolvedWsdl;
    }
    
    /**
     * Rebuilds request headers as text from the servlet request; with no request in the state an
     * empty string is returned.
     */
    private String requestHeadersText(ProcessState state) {
        HttpServletRequest request = state.getRequest();
        
        if (request == null) {
            return "";
        }
        
        StringBuilder headers = new StringBuilder();
        
        // First line is method, servlet path and protocol, each followed by a space, for example
        // "POST /svc HTTP/1.1 " and then a newline.
        headers.append(request.getMethod());
        headers.append(" ");
        headers.append(request.getServletPath());
        headers.append(" ");
        headers.append(request.getProtocol());
        headers.append(" ");
        headers.append("\n");
        
        Enumeration<String> requestHeaders = request.getHeaderNames();
        String headerName;
        Enumeration<String> headerVals;
        
        // Each header becomes one "Name: v1, v2" line, with repeated values joined by a comma and
        // a space.
        while(requestHeaders.hasMoreElements()) {
            headerName = requestHeaders.nextElement();
            headers.append(headerName);
            headers.append(": ");
            
            headerVals = request.getHeaders(headerName);
            
            while (headerVals.hasMoreElements()) {
                headers.append(headerVals.nextElement());
                
                if (headerVals.hasMoreElements()) {
                    headers.append(", ");
                }
            }
            headers.append("\n");
        }
        
        return headers.toString();
    }
    
    /**
     * Rebuilds response headers from the state's HttpURLConnection, returning an empty string when
     * there is no connection.
     */
    private String responseHeadersText(ProcessState state) {
        HttpURLConnection connection = state.getConnection();
        
        if (connection == null) {
            return "";
        }
        
        StringBuilder headers = new StringBuilder();
        
        // Header field 0 of an HttpURLConnection is the status line, so it is written first as the
        // opening line.
        headers.append(connection.getHeaderField(0));
        headers.append("\n");
        
        Map<String, List<String>> responseHeaders = connection.getHeaderFields();
        Iterator<Map.Entry<String, List<String>>> it = responseHeaders.entrySet().iterator();
        
        while (it.hasNext()) {
            Map.Entry<String, List<String>> kv = it.next();
            String header = kv.getKey();
            
            // getHeaderFields files the status line under a null key; skipping null and empty keys
            // stops it from appearing a second time as a header.
            if (header == null || "".equals(header)) {
                continue;
            }
            
            List<String> vals = kv.getValue();
            headers.append(header);
            headers.append(": ");
            
            Iterator<String> val_it = vals.iterator();
            
            while (val_it.hasNext()) {
                String v = val_it.next();
                
                headers.append(v);
                
                if (val_it.hasNext()) {
                    headers.append(", ");
                }
            }
            headers.append("\n");
        }
        return headers.toString();
    }
}
