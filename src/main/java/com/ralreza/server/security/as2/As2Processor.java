/*
 * Runs both ends of an AS2 exchange over a listener pipeline that passes message bytes through a
 * DataFunnel and per-request data through a ProcessState. On the sending side, the request leg
 * signs and encrypts the funnel bytes, writes the AS2 request headers and stores a SenderInfo
 * under AS2_SENDER_INFO. The response leg reads that SenderInfo back, parses the returned MDN,
 * checks its disposition and compares its MIC. On the receiving side, the request leg decrypts,
 * verifies and decompresses the body, computes a MIC and writes the plain payload back to the
 * funnel. It then answers at once with an MDN, or in proxy mode stores a SenderInfo under
 * AS2_RECEIVER_INFO for the response leg. Asynchronous MDNs go into two static queues guarded by
 * queueLock and are posted by one daemon thread, which the singleton starts when it is built.
 */
package com.ralreza.server.security.as2;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.task.As2;
import com.ralreza.server.security.SslUtils;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.StringUtils;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.MultiMap;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.sun.mail.dsn.DispositionNotification;
import com.sun.mail.dsn.MultipartReport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.MailcapCommandMap;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.bouncycastle.mail.smime.SMIMECompressed;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.encoders.Base64;
import org.openas2.DispositionException;
import org.openas2.OpenAS2Exception;
import org.openas2.lib.util.IOUtil;
import org.openas2.message.AS2Message;
import org.openas2.message.AS2MessageMDN;
import org.openas2.message.DataHistoryItem;
import org.openas2.message.Message;
import org.openas2.message.MessageMDN;
import org.openas2.params.MessageParameters;
import org.openas2.params.ParameterParser;
import org.openas2.partner.Partnership;
import org.openas2.util.ByteArrayDataSource;
import org.openas2.util.DateUtil;
import org.openas2.util.DispositionOptions;
import org.openas2.util.DispositionType;

/**
 * AS2 security processor handling encryption, signing, MDN generation and
 * parsing, and asynchronous MDN delivery for outbound and inbound transmissions.
 */
public final class As2Processor {


	/**
	 * Agent name that createMdn joins with the local IP and port into the Reporting-UA value of
	 * every MDN built here, giving the form name@ip:port.
	 */
	private static final String reportingAgent = "Sentry";

	// Supported digest algorithm names
	private static final String DIGEST_MD5_NAME = "md5"; //$NON-NLS-1$
	/**
	 * Only md5 and sha1 are recognised by the digest helpers; any other name makes them throw
	 * NoSuchAlgorithmException.
	 */
	private static final String DIGEST_SHA1_NAME = "sha1"; //$NON-NLS-1$
	/**
	 * Used to sign outbound messages and compute their MIC. It is also the MIC algorithm when the
	 * partner's Disposition-Notification-Options name none.
	 */
	private static final String DEFAULT_DIGEST = DIGEST_SHA1_NAME;

	// Supported cipher algorithm names
	private static final String DES_EDE_NAME = "3des"; //$NON-NLS-1$
	/**
	 * Names that getCipherOid maps to CMS cipher OIDs; encryptPart always passes
	 * DEFAULT_CIPHER_NAME, so outbound data is always triple-DES enveloped.
	 */
	private static final String RC2_NAME = "rc2"; //$NON-NLS-1$
	private static final String AES128_NAME = "aes128"; //$NON-NLS-1$
	private static final String AES192_NAME = "aes192"; //$NON-NLS-1$
	private static final String AES256_NAME = "aes256"; //$NON-NLS-1$
	private static final String DEFAULT_CIPHER_NAME = DES_EDE_NAME;

	// Disposition error identifiers
	private static final String ERROR_UNEXPECTED_PROCESSING = "unexpected-processing-error"; //$NON-NLS-1$
	/**
	 * These become the last field of an error disposition built by throwDispositionError or
	 * throwDispositionWithCause. The receiver reads that field to learn why processing failed.
	 */
	private static final String ERROR_DECRYPTION_FAILED = "decryption-failed"; //$NON-NLS-1$
	private static final String ERROR_INTEGRITY_FAILED = "integrity-check-failed"; //$NON-NLS-1$
	private static final String ERROR_INSUFFICIENT_SECURITY = "insufficient-message-security"; //$NON-NLS-1$

	// AS2 protocol header names
	private static final String HEADER_AS2_TO = "AS2-To"; //$NON-NLS-1$
	/**
	 * AS2-From and AS2-To are read from inbound headers to fill the partnership IDs, and written
	 * from the partnership on outbound requests.
	 */
	private static final String HEADER_AS2_FROM = "AS2-From"; //$NON-NLS-1$
	private static final String HEADER_AS2_VERSION = "AS2-Version"; //$NON-NLS-1$
	private static final String HEADER_SUBJECT = "Subject"; //$NON-NLS-1$
	private static final String HEADER_MESSAGE_ID = "Message-ID"; //$NON-NLS-1$
	private static final String HEADER_MIME_VERSION = "Mime-Version"; //$NON-NLS-1$
	private static final String HEADER_DISPOSITION_OPTIONS = "Disposition-Notification-Options"; //$NON-NLS-1$
	private static final String HEADER_DISPOSITION_TO = "Disposition-Notification-To"; //$NON-NLS-1$
	private static final String HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding"; //$NON-NLS-1$
	private static final String HEADER_RECIPIENT_ADDRESS = "Recipient-Address"; //$NON-NLS-1$
	private static final String HEADER_RECEIPT_OPTION = "Receipt-delivery-option"; //$NON-NLS-1$

	// Transfer encoding
	private static final String ENCODING_8BIT = "8bit"; //$NON-NLS-1$

	// Disposition types
	private static final String DISPOSITION_AUTOMATIC_ACTION = "automatic-action"; //$NON-NLS-1$
	/**
	 * These fields combine into a disposition of automatic-action / MDN-sent-automatically;
	 * processed. The error form appends DISPOSITION_ERROR and a modifier such as
	 * decryption-failed.
	 */
	private static final String DISPOSITION_MDN_SENT_AUTO = "MDN-sent-automatically"; //$NON-NLS-1$
	private static final String DISPOSITION_PROCESSED = "processed"; //$NON-NLS-1$
	private static final String DISPOSITION_FAILED = "failed"; //$NON-NLS-1$
	private static final String DISPOSITION_ERROR = "error"; //$NON-NLS-1$

	/** Singleton instance holder (lazy initialization). */
	private static class InstanceHolder
	{
		/**
		 * JVM class initialisation runs this once, on the first getInstance call. That guarantees
		 * a single constructor run, and so a single async sender thread.
		 */
		public static final As2Processor instance = new As2Processor();
	}

	// -- Async MDN retry configuration --
	private static final long RETRY_INTERVAL_SECONDS = TimeUnit.MINUTES.toSeconds(1);
	/**
	 * A failing task is retried while its count is below 3. Counts go 0, 1, 2, 3, so one MDN gets
	 * at most four POST attempts, each retry at least one interval after the last failure.
	 */
	private static final int MAX_RETRIES = 3;
	/**
	 * Counts pending plus deferred tasks; the task the sender thread is posting at that moment is
	 * in neither list and is not counted.
	 */
	private static final int MAX_QUEUE_SIZE = 100;

	// Mailcap handler registration flag
	private static boolean mailcapRegistered = false;
	/**
	 * Newly queued MDNs, taken first-in first-out and always before any deferred task.
	 */
	private static LinkedList<AsyncMdnTask> pendingMdns = new LinkedList<AsyncMdnTask>();
	/**
	 * Failed tasks awaiting a retry. Only the sender thread appends here, each time with its
	 * current time plus one interval, so checking only the head finds the earliest due task.
	 */
	private static LinkedList<AsyncMdnTask> deferredMdns = new LinkedList<AsyncMdnTask>();
	/**
	 * Assigned once in the constructor; nothing in this class calls requestStop on it.
	 */
	private static AsyncMdnSender asyncSender;
	/**
	 * Guards both queues and stopRequested, and is the monitor for the sender's wait and
	 * queueAsyncMdn's notifyAll.
	 */
	private static Object queueLock = new Object();
	private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

	/**
	 * Starts the background sender before any MDN can be queued, and registers the S/MIME mail
	 * handlers before any part is parsed. Both happen exactly once, because only InstanceHolder
	 * calls this constructor.
	 */
	private As2Processor()
	{
		asyncSender = new AsyncMdnSender();
		asyncSender.start();
		registerMailcapHandlers();
	}

	/**
	 * Gets the singleton instance.
	 * @return the singleton instance
	 */
	public static As2Processor getInstance()
	{
		// The first call triggers InstanceHolder's initialisation and with it the constructor's
		// side effects.
		return InstanceHolder.instance;
	}

	/**
	 * Registers mailcap handlers for S/MIME content types once.
	 */
	private static void registerMailcapHandlers()
	{
		// The flag is set only after the default map has been replaced, so a second call leaves
		// the map untouched.
		if( mailcapRegistered )
		{
			return;
		}

		// Adding these entries lets JavaMail hand S/MIME content types to the BouncyCastle
		// handlers. getContent on a multipart/signed part then yields the MimeMultipart that
		// verifyPart casts to.
		MailcapCommandMap defaultCommandMap = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
		defaultCommandMap.addMailcap("application/pkcs7-signature;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.pkcs7_signature"); //$NON-NLS-1$
		defaultCommandMap.addMailcap("application/pkcs7-mime;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.pkcs7_mime"); //$NON-NLS-1$
		defaultCommandMap.addMailcap("application/x-pkcs7-signature;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.x_pkcs7_signature"); //$NON-NLS-1$
		defaultCommandMap.addMailcap("application/x-pkcs7-mime;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.x_pkcs7_mime"); //$NON-NLS-1$
		defaultCommandMap.addMailcap("multipart/signed;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.multipart_signed"); //$NON-NLS-1$
		// Sets the updated map back as the process-wide default, so every later DataHandler lookup
		// in the JVM sees the S/MIME handlers.
		CommandMap.setDefaultCommandMap(defaultCommandMap);

		mailcapRegistered = true;
	}

	
	/**
	 * Processes the sending side: the outbound message on the request leg
	 * and the returned MDN on the response leg.
	 */
	public void process( As2 pwm, DataFunnel dataFunnel, ProcessState state )
		throws SecurityProcessingException
	{
		// The request leg must run first on the same state: it stores the SenderInfo that the
		// response leg reads. If it is missing, the NullPointerException that follows is wrapped
		// in a SecurityProcessingException.
		if (state.isRequestOrNone())
		{
			sendMessage(pwm, dataFunnel, state);
		}
		else
		{
			processMdnResponse(pwm, dataFunnel, state);
		}
	}

	/**
	 * Processes an inbound AS2 message and sends an MDN response.
	 * @param pwm the As2 configuration
	 * @param dataFunnel the data funnel (input/output data)
	 * @param state the process state
	 */
	public void receive( As2 pwm, DataFunnel dataFunnel, ProcessState state )
	{
		FSVirtualDirectoryNode virtualDirectory = state.getVirtualDirectoryNode();
		// Without a virtual directory node the message is treated as proxied: the MDN is deferred
		// to the response leg instead of being sent at once.
		boolean proxyMode = virtualDirectory != null ? virtualDirectory.isProxyMode() : true;

		// The response leg does anything only when a proxied request stored AS2_RECEIVER_INFO;
		// otherwise sendReceiveMdn returns without touching the response.
		if (state.isRequestOrNone())
		{
			receiveMessage(pwm, dataFunnel, state, proxyMode);
		}
		else
		{
			sendReceiveMdn(pwm, dataFunnel, state);
		}
	}

	
	/**
	 * Sends an outbound AS2 message.
	 * Signs and encrypts the data, puts it into the funnel and sets the request headers.
	 */
	private static void sendMessage(As2 as, DataFunnel funnel, ProcessState state) throws SecurityProcessingException
	{
		// Build the internal message object from the funnel data
		AS2Message msg = new AS2Message();
		// Every outbound message gets this same filename attribute; the funnel supplies no name of
		// its own.
		String filename = "file.ext"; //$NON-NLS-1$
		msg.setAttribute("filename", filename);

		try
		{
			// Null when the state has no remote policy. Then no as2_url partnership attribute and
			// no destination attributes are set below.
			URL connectUrl = getRemoteUrl(state);

			// Set up partnership and message body from funnel
			prepareOutgoingMessage(msg, connectUrl, as, funnel, state);
			if (logger.isFineEnabled())
			{
				String text = msg.getLogMsg().trim();
				// The library's log text can be the literal "[null]", which is logged as a dash
				// instead.
				logger.fine("AS2_SENDING", ("[null]".equals(text) ? "-" : text));
			}


			// Apply encryption and signing
			MimeBodyPart securedPart = applySecurity(msg, as);
			// applySecurity leaves the message data untouched, so the secured part's content type
			// must be copied here for setMdnHeaders to send it as Content-Type.
			msg.setContentType(securedPart.getContentType());

			// Must follow prepareOutgoingMessage, which sets the partnership attributes and
			// message ID, and the content-type copy above. setMdnHeaders reads both.
			setMdnHeaders(msg, state);

			// Record the target address on the message
			if (connectUrl != null)
			{
				msg.setAttribute("destination_ip", connectUrl.getHost());
				msg.setAttribute("destination_port",
						Integer.toString(connectUrl.getPort()));
			}

			// Calculate the MIC (Message Integrity Code) for the MDN request
			boolean checkContentTransferEncoding = (msg.getHistory().getItems().size() > 1);
			// applySecurity adds one history item per signing or encryption step, and the count
			// picks whether headers are hashed. The MIC is taken over msg.getData(), the part as
			// it was before signing and encryption, since applySecurity never replaces it. The
			// partner's MDN must echo this value.
			String mic = calculateMic(msg.getData(), DEFAULT_DIGEST, checkContentTransferEncoding);
			
			// Write the final outbound message data into the funnel
			try (InputStream securedData = securedPart.getInputStream())
			{
				try (ByteArrayOutputStream bytes = new ByteArrayOutputStream())
				{
					StreamUtils.copy(securedData, bytes);
					funnel.setBytes(bytes.toByteArray());
				}
			}

			// Save sender info for MDN processing on the response leg
			state.putState(ProcessStateKey.AS2_SENDER_INFO, new SenderInfo(msg, mic));
		}
		catch (Exception e)
		{
			// Every failure, including DispositionException from missing keys or certificates,
			// reaches the caller as a SecurityProcessingException; no MDN is involved on the
			// sending side.
			throw new SecurityProcessingException(e);
		}
	}

	
	/**
	 * Processes an MDN response for a previously sent message.
	 * Validates the MIC and disposition.
	 */
	private static void processMdnResponse(As2 as, DataFunnel funnel,
			ProcessState state) throws SecurityProcessingException
	{
		// Stored by sendMessage on the request leg of the same state.
		SenderInfo senderInfo = (SenderInfo)state.getStateValue(ProcessStateKey.AS2_SENDER_INFO);

		try
		{
			boolean requestedMdn = senderInfo.isRequestingMdn();
			boolean asyncMdn = senderInfo.isAsyncRequested();

			// Only a synchronous MDN arrives in this response. When the sender asked for an async
			// MDN or none at all, the response passes through untouched.
			if (requestedMdn && !asyncMdn)
			{
				handleMdn(senderInfo, as, funnel, state);
			}
		}
		catch (Exception e)
		{
			throw new SecurityProcessingException(e);
		}
	}

	/**
	 * Processes a received (inbound) AS2 message.
	 * Decrypts, verifies, decompresses, and sends an MDN response.
	 */
	private static void receiveMessage(As2 as, DataFunnel funnel, ProcessState state,
			boolean proxyTransfer)
	{
		// Parse transmission headers into the internal message object
		AS2Message msg = new AS2Message();
		HttpServletRequest request = state.getRequest();
		String localIp = request.getLocalAddr();
		String localPort = Integer.toString(request.getLocalPort());
		MultiMap headers = state.getRequestHeaders();
		// Stays empty when no MDN is requested or when a failure happens before the MIC is
		// computed; an error MDN then reports an empty Received-Content-MIC.
		String mic = "";

		// createMdn later joins these local values into Reporting-UA.
		msg.setAttribute("destination_ip", localIp);
		msg.setAttribute("destination_port", localPort);

		// Every request header is copied onto the message. The MimeBodyPart built below then gets
		// the real Content-Type, and the MDN request checks can see the partner's
		// Disposition-Notification headers.
		for (String name : headers.keys())
		{
			msg.setHeader(name, headers.get(name));
		}

		try
		{
			// Each stage turns its own failure into a DispositionException with a specific
			// modifier. The outer catch turns that into an error MDN, so the sender always gets a
			// disposition when it asked for one.
			try
			{
				// Read the message body from the funnel
				byte[] data = funnel.getBytes();
				if (logger.isFineEnabled())
				{
					String text = msg.getLogMsg().trim();
					logger.fine("AS2_RECEIVED", ("[null]".equals(text) ? "-" : text));
				}
				// Header lines and raw body are parsed together, so content-type detection in the
				// security steps works on the received part.
				msg.setData(new MimeBodyPart(msg.getHeaders(), data));
			}
			catch (Exception e)
			{
				throwDispositionWithCause(e, ERROR_UNEXPECTED_PROCESSING, "AS2_PARSE_FAILED"); //$NON-NLS-1$
			}

			// Set sender/receiver IDs on the partnership
			Partnership partnership = msg.getPartnership();
			// Partnership IDs come from the message headers, not from the configuration; a
			// mismatch with the configured IDs is only logged below.
			String senderId = msg.getHeader(HEADER_AS2_FROM);
			String receiverId = msg.getHeader(HEADER_AS2_TO);
			partnership.setSenderID("as2_id", senderId);
			partnership.setReceiverID("as2_id", receiverId);

			// Warn about identity mismatches (non-fatal)
			if (logger.isWarningEnabled())
			{
				// Receiver ID differs from the local ID
				if (!as.getLocalId().equals(receiverId))
				{
					// Mismatched IDs are logged and processing continues; they never produce an
					// error disposition.
					logger.warning("AS2_TO_MISMATCH", new Object[] { as.getLocalId(),
							receiverId });
				}
				// Sender ID differs from the remote ID
				if (!as.getRemoteId().equals(senderId))
				{
					logger.warning("AS2_FROM_MISMATCH", new Object[] { as.getRemoteId(),
							senderId });
				}
			}

			// Decrypt, verify, decompress, and compute MIC
			String digest = processInboundSecurity(as, msg);

			// For signed messages the MIC is taken before decompression, over the content that was
			// signed, with the signer's own algorithm. Compressed-then-signed data is thus hashed
			// in compressed form.
			if (msg.isRequestingMDN() && (digest != null))
			{
				mic = computeReceivedMic(msg, digest);
			}

			decompressMessage(as, msg);

			// Unsigned messages are hashed after decompression. A null digest makes
			// computeReceivedMic use the algorithm from Disposition-Notification-Options, or sha1
			// when none is named.
			if (msg.isRequestingMDN() && (digest == null))
			{
				mic = computeReceivedMic(msg, digest);
			}

			// Write processed message data back to the funnel
			try
			{
				// After this the funnel holds the fully unwrapped payload instead of the S/MIME
				// envelope the partner sent.
				byte[] processedData = IOUtil.toBytes(msg.getData().getInputStream());
				funnel.setBytes(processedData);
				if (logger.isFineEnabled())
				{
					// Logs the whole payload decoded with the platform default charset; it runs
					// only when fine logging is enabled.
					logger.fine("AS2_CONTENT", new String(processedData));
				}

				// FTP delivery runs after the funnel is updated. An FTP failure still produces an
				// error MDN, but the funnel already holds the payload.
				if (as.isFtp())
				{
					sendViaFtp(as, msg);
				}
			}
			catch (Exception e)
			{
				throwDispositionWithCause(e, ERROR_UNEXPECTED_PROCESSING, "AS2_FTP_FAILED"); //$NON-NLS-1$
			}

			// Build and send the success MDN (unless proxy transfer)
			try
			{
				// Bundles the message and its MIC for the MDN, whether it is sent now or on the
				// response leg.
				SenderInfo senderInfo = new SenderInfo(msg, mic);

				// In proxy mode the next hop receives the unwrapped payload. The decrypted part's
				// own headers replace the incoming request headers, so outer AS2 and S/MIME
				// headers don't describe data that is no longer there.
				if (proxyTransfer)
				{
					// Proxy mode: store MDN info for delivery on the response leg
					MimeBodyPart data = msg.getData();
					Enumeration allHeaders = data.getAllHeaders();
					MultiMap replaceHeaders = new MultiMap();
					while (allHeaders.hasMoreElements())
					{
						javax.mail.Header headerObj = (javax.mail.Header)allHeaders.nextElement();
						replaceHeaders.add(headerObj.getName(), headerObj.getValue());
					}
					state.setRequestHeaders(replaceHeaders);
					state.setContentTypeHeader(data.getContentType());
					// sendReceiveMdn picks this up on the response leg and builds the MDN there,
					// once the forwarded request's outcome is known.
					state.putState(ProcessStateKey.AS2_RECEIVER_INFO, senderInfo);
				}
				else
				{
					sendSuccessMdn(as, funnel, state, senderInfo);
				}
			}
			catch (Exception e)
			{
				throwDispositionWithCause(e, ERROR_UNEXPECTED_PROCESSING, "AS2_PARSE_FAILED"); //$NON-NLS-1$
			}
		}
		catch (DispositionException de)
		{
			if (logger.isFineEnabled())
			{
				logger.warning("AS2_FAILED", de.getText(), de);
			}

			if (proxyTransfer)
			{
				// Proxied messages that fail here are marked async on the state before the error
				// MDN is dispatched.
				state.setAsync(true);
			}

			// Built from whatever the message held when the failure occurred, so the error MDN can
			// still echo the original Message-ID and partner IDs.
			SenderInfo senderInfo = new SenderInfo(msg, mic);
			dispatchMdn(as, funnel, state, senderInfo, de.getDisposition(), de.getText());
		}
	}

	/**
	 * Sends the MDN response for a received message on the response leg.
	 * Handles both success and error cases.
	 */
	private static void sendReceiveMdn(As2 as, DataFunnel funnel, ProcessState state)
	{
		SenderInfo senderInfo = (SenderInfo)state.getStateValue(ProcessStateKey.AS2_RECEIVER_INFO);
		// Absent when the request leg was not proxied, or when it failed and already dispatched an
		// error MDN; the response is then left as it is.
		if (senderInfo == null)
		{
			return;
		}

		// A failure further down the pipeline after a proxied receive is reported to the partner
		// as unexpected-processing-error.
		if (state.isErrorPhase())
		{
			DispositionType failureDisp = new DispositionType(DISPOSITION_AUTOMATIC_ACTION,
					DISPOSITION_MDN_SENT_AUTO, DISPOSITION_PROCESSED, DISPOSITION_ERROR,
					ERROR_UNEXPECTED_PROCESSING);

			// Forces status 200 so the error MDN goes back as an ordinary response body rather
			// than alongside an HTTP error status.
			state.setHttpStatus(200);

			dispatchMdn(as, funnel, state, senderInfo, failureDisp,
					ResourceBundleWrapper.LOGGING.getString("AS2_SERVER_ERROR"));
		}
		else
		{
			sendSuccessMdn(as, funnel, state, senderInfo);
		}
	}

	/**
	 * Sends a success MDN to the message sender.
	 * @param as the As2 configuration
	 * @param funnel the data funnel
	 * @param state the process state
	 * @param senderInfo the sender information from the received message
	 */
	private static void sendSuccessMdn(As2 as, DataFunnel funnel, ProcessState state,
			SenderInfo senderInfo)
	{
		// The success disposition has no error fields, only the processed type.
		DispositionType disposition = new DispositionType(DISPOSITION_AUTOMATIC_ACTION,
				DISPOSITION_MDN_SENT_AUTO, DISPOSITION_PROCESSED);

		String text = ResourceBundleWrapper.LOGGING.getString("AS2_SUCCEEDED");
		dispatchMdn(as, funnel, state, senderInfo, disposition, text);
	}

	/**
	 * Sends an MDN if requested, otherwise clears the response data.
	 * @param as the As2 configuration
	 * @param funnel the data funnel
	 * @param state the process state
	 * @param senderInfo the sender information
	 * @param disposition the disposition type
	 * @param text the disposition text / MDN error message
	 */
	private static void dispatchMdn(As2 as, DataFunnel funnel, ProcessState state,
			SenderInfo senderInfo, DispositionType disposition, String text)
	{
		// Stays false when no MDN was requested or when building or sending it threw; both cases
		// fall through to clearing the response.
		boolean mdnSent = false;

		if (senderInfo.isRequestingMdn())
		{
			try
			{
				// Failures are only logged. An MDN problem never replaces the message outcome with
				// a different error.
				sendMdn(as, funnel, state, senderInfo, disposition, text);
				mdnSent = true;
			}
			catch (Exception e)
			{
				if (logger.isWarningEnabled())
				{
					logger.warning("AS2_SEND_MDN_FAILED", e); //$NON-NLS-1$
				}
			}
		}
		else
		{
			if (logger.isFineEnabled())
			{
				logger.fine("AS2_NO_MDN_REQUESTED"); //$NON-NLS-1$
			}
		}

		// Clear response data if MDN was not sent
		if (!mdnSent)
		{
			// On the receiving side the funnel still holds the payload written by receiveMessage.
			// Clearing it, and the response headers and content type, keeps that payload out of
			// the HTTP response.
			funnel.setBytes(new byte[0]);
			state.setResponseHeaders(new MultiMap());
			state.setContentType(null);
		}
	}

	// ==================== Decryption / Verification ====================

	/** Decrypts and verifies the message body. Returns signature digest, or null. */
	private static String processInboundSecurity(As2 as, Message msg)
			throws DispositionException
	{
		// Stays null unless a signature is found and unwrapped.
		String signatureDigest = null;

		// Decrypt if encrypted
		if (isEncryptedData(msg.getData()))
		{
			// Encrypted data with decryption switched off is rejected as decryption-failed rather
			// than passed on still encrypted.
			if (!as.isDecrypt())
			{
				throwDisposition(ERROR_DECRYPTION_FAILED, "AS2_NO_DEC"); //$NON-NLS-1$
			}
			// One alias names both the private key and the certificate chain. The chain's first
			// certificate selects which recipient entry in the envelope is decrypted.
			String certAndKey = as.getDecryptKeyPair();
			PrivateKey key = getPrivateKey(certAndKey);
			X509Certificate cert = getKeyPairCertificate(certAndKey);
			try
			{
				decryptMessage(msg, cert, key);
			}
			catch (Exception e)
			{
				throwDispositionWithCause(e, ERROR_DECRYPTION_FAILED, "AS2_DECRYPT_FAILED"); //$NON-NLS-1$
			}
		}
		else if (as.isDecrypt())
		{
			// When decryption is configured, plaintext is refused as
			// insufficient-message-security, so the partner cannot skip encryption.
			throwDisposition(ERROR_INSUFFICIENT_SECURITY, "AS2_NO_ENC"); //$NON-NLS-1$
		}

		// Verify signature if signed
		if (isSignedData(msg.getData()))
		{
			X509Certificate verifyCert = null;
			// The verify certificate is loaded only when verification is on. Otherwise the
			// signature is still unwrapped and its digest name still read, but nothing is checked.
			if (as.isVerify())
			{
				verifyCert = getPartnerCertificate(as.getVerifyCert());
			}
			try
			{
				// MessageWrapper lets verifyPart replace msg's data with the signed content, so
				// decompression and the MIC work on the inner part.
				signatureDigest = verifyPart(new MessageWrapper(msg), as.isVerify(),
						verifyCert);
			}
			catch (Exception e)
			{
				throwDispositionWithCause(e, ERROR_INTEGRITY_FAILED,
						"AS2_VERIFY_FAILED"); //$NON-NLS-1$
			}
		}
		else if (as.isVerify())
		{
			// A verifying configuration refuses unsigned data, just as a decrypting one refuses
			// plaintext above.
			throwDisposition(ERROR_INSUFFICIENT_SECURITY, "AS2_NO_SIG"); //$NON-NLS-1$
		}

		return signatureDigest;
	}

	/** Decompresses the message body if it is compressed. */
	private static void decompressMessage(As2 as, Message msg)
			throws DispositionException
	{
		// Uncompressed data passes through unchanged, so a partner may compress or not.
		if (isCompressedData(msg.getData()))
		{
			try
			{
				decompress(msg);
			}
			catch (Exception e)
			{
				throwDispositionWithCause(e, ERROR_UNEXPECTED_PROCESSING,
						"AS2_DECOMPRESS_FAILED"); //$NON-NLS-1$
			}
		}
	}

	// ==================== MDN Handling ====================

	/** Sends an MDN response either synchronously or asynchronously. */
	private static void sendMdn(As2 as, DataFunnel funnel, ProcessState state,
			SenderInfo senderInfo, DispositionType disposition, String text)
			throws MessagingException, OpenAS2Exception, IOException
	{
		// createMdn also attaches the MDN to the original message through setMDN.
		MessageMDN mdn = createMdn(as, senderInfo.getMessage(), disposition, text,
				senderInfo.getDigest());

		// An async request means the HTTP response carries no MDN at all. The response is emptied
		// even when async delivery is not allowed, so the partner then gets no MDN by either
		// route.
		if (senderInfo.isAsyncRequested())
		{
			// Clear data for async delivery (MDN is sent via separate HTTP POST)
			funnel.setBytes(new byte[0]);
			state.setResponseHeaders(new MultiMap());
			state.setContentType(null);

			if (as.isAllowAsynchronousMdn())
			{
				// Queued rather than posted here, so the inbound request is not held up by the
				// partner's MDN endpoint; the queue may drop it when full.
				queueAsyncMdn(mdn, senderInfo.getAsyncUrl(), disposition);
			}
			else
			{
				if (logger.isWarningEnabled())
				{
					logger.warning("AS2_ASYNC_NOT_ALLOWED"); //$NON-NLS-1$
				}
			}
		}
		else
		{
			// Synchronous: set MDN as response data
			byte[] mdnData = IOUtil.toBytes(mdn.getData().getInputStream());
			// The MDN's MIME headers become the response headers, replacing whatever the request
			// set. Content-Type is set separately below because the listener tracks it apart from
			// the header map.
			Enumeration allHeaders = mdn.getHeaders().getAllHeaders();

			MultiMap replaceHeaders = new MultiMap();
			while (allHeaders.hasMoreElements())
			{
				javax.mail.Header header = (javax.mail.Header)allHeaders.nextElement();
				replaceHeaders.add(header.getName(), header.getValue());
			}

			state.setResponseHeaders(replaceHeaders);
			state.setContentType(mdn.getHeader("Content-Type"));
			funnel.setBytes(mdnData);

			if (logger.isFineEnabled())
			{
				logger.fine("AS2_SENDING_SYNC_MDN", disposition.toString()); //$NON-NLS-1$
			}
		}
	}

	// ==================== Async MDN ====================

	/** Background sender that delivers queued async MDN messages. */
	private static final class AsyncMdnSender extends Thread
	{
		/**
		 * Read and written only while holding queueLock.
		 */
		private boolean stopRequested;

		private AsyncMdnSender()
		{
			super("AS2 SendAsyncMDN Thread"); //$NON-NLS-1$
			// A daemon thread does not keep the JVM running at shutdown, so queued MDNs may be
			// lost then.
			setDaemon(true);
		}

		/**
		 * Sets the flag without notifying the lock, so a thread in wait notices it only when the
		 * wait times out, up to one retry interval later.
		 */
		public void requestStop()
		{
			synchronized ( queueLock )
			{
				stopRequested = true;
			}
		}

		@Override
		public void run()
		{
			// One minute, giving 60000 ms; used both as the idle wait and as the delay before each
			// retry.
			long retryIntervalMillis = TimeUnit.SECONDS
					.toMillis( RETRY_INTERVAL_SECONDS );

			while (true)
			{
				// Taken before locking; a deferred task is due once its retry time is at or before
				// this moment.
				long now = System.currentTimeMillis();
				AsyncMdnTask next = null;

				// Dequeue next MDN to send
				synchronized ( queueLock )
				{
					if( stopRequested )
					{
						return;
					}

					// Fresh MDNs always win. Deferred retries run only while no new MDN is
					// pending.
					if( !pendingMdns.isEmpty() )
					{
						next = pendingMdns.removeFirst();
					}
					else
					{
						// Only the head is examined; a head that is not yet due blocks the rest,
						// which were queued later.
						AsyncMdnTask deferred = deferredMdns.peek();
						if( deferred != null
								&& deferred.getNextRetryTime() <= now )
						{
							next = deferredMdns.removeFirst();
						}
					}
				}

				// Wait if nothing to send
				if (next == null)
				{
					// queueAsyncMdn's notifyAll ends this wait early. A deferred task becoming due
					// does not, so a retry can start up to one extra interval after its due time.
					synchronized ( queueLock )
					{
						try
						{
							// An interrupt is swallowed; only stopRequested ends the loop.
							queueLock.wait( retryIntervalMillis );
						}
						catch( InterruptedException ie )
						{
							// Ignore
						}
					}
					continue;
				}

				// Attempt delivery
				if (!sendAsyncMdn( next ))
				{
					// Worked example: a first failure sets the count to 1 and the due time to now
					// + 60000 ms. After the fourth failed attempt the count is 3, which is not
					// below MAX_RETRIES, so the task is dropped without a log entry.
					int retries = next.getRetryCount();
					if( retries < MAX_RETRIES )
					{
						long retryTime = System.currentTimeMillis();
						next.setRetryCount( retries + 1 );
						next.setNextRetryTime( retryTime + retryIntervalMillis );

						synchronized ( queueLock )
						{
							// Appended outside the delivery call but under the lock, so
							// queueAsyncMdn's capacity check sees it again.
							deferredMdns.add( next );
						}
					}
				}
			}
		}
	}

	/**
	 * Sends a single async MDN.
	 * @param task the queued MDN task
	 * @return false if delivery failed and the MDN may be retried
	 */
	private static boolean sendAsyncMdn(AsyncMdnTask task)
	{
		DispositionType disposition = task.getType();
		// Starts true, so an exception thrown by postMdn counts as sent and is not retried; only a
		// false return schedules a retry.
		boolean sent = true;

		// Paired with clearContext in the finally block, so the context set up for this delivery
		// does not carry over to the next task handled by the thread.
		DocIdentificationManager.getInstance().advanceKey();
		if (logger.isFineEnabled())
		{
			logger.fine("AS2_SENDING_ASYNC_MDN", disposition.toString()); //$NON-NLS-1$
		}

		try
		{
			sent = postMdn(task);
		}
		catch (Exception e)
		{
			if (logger.isWarningEnabled())
			{
				logger.warning("AS2_SEND_MDN_FAILED", e);
			}
		}
		finally
		{
			DocIdentificationManager.clearContext();
		}
		
		return sent;
	}

	/**
	 * HTTP POST the MDN to the sender's async MDN URL.
	 * @param task the MDN task
	 * @return true if successfully sent
	 */
	private static boolean postMdn(AsyncMdnTask task)
			throws MessagingException, MalformedURLException
	{
		MessageMDN mdn = task.getMdn();
		boolean retry = true;
		// Header enumeration and URL parsing happen before the try. A malformed URL propagates to
		// sendAsyncMdn instead of being treated as retryable.
		Enumeration allHeaders = mdn.getHeaders().getAllHeaders();
		URL url = new URL(task.getUrl());

		try
		{
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// SSL settings are applied before any request property is set or the connection is
			// opened for output.
			SslUtils.applySslSettingsToUrl(conn, null);
			// Asks the partner's server not to keep the connection alive; the connection is
			// disconnected after each MDN anyway.
			conn.setRequestProperty("Connection", "close, TE"); //$NON-NLS-1$
			conn.setRequestProperty("User-Agent", ResourceBundleWrapper.LOGGING.getString("WA_USER_AGENT_VALUE")); //$NON-NLS-1$

			while (allHeaders.hasMoreElements())
			{
				javax.mail.Header header = (javax.mail.Header)allHeaders.nextElement();
				String value = header.getValue();

				// Header values are sent without tabs and line breaks
				value = value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
				// MDN headers can be folded across lines. Tabs and line breaks become spaces,
				// since a request property value must be a single line.
				conn.setRequestProperty(header.getName(), value);
			}

			// Any IOException, during setup or while writing, is treated as a failed delivery and
			// so as retryable.
			retry = !writeMdnToConnection(mdn, conn);
		}
		catch (IOException ioe)
		{
			retry = true;
		}

		return !retry;
	}


	/**
	 * Streams the MDN body first, then reads the status. Any code at or below 204, such as 200 or
	 * 202, counts as delivered; 404 or 500 returns false so the caller retries.
	 */
	private static boolean writeMdnToConnection(MessageMDN mdn, HttpURLConnection conn)
			throws IOException, MessagingException
	{
		try
		{
			try (InputStream mdnData = mdn.getData().getInputStream())
			{
				try (OutputStream connOut = conn.getOutputStream())
				{
					StreamUtils.copy(mdnData, connOut);
				}
			}

			if (conn.getResponseCode() <= 204)
			{
				return true;
			}
			else
			{

				if (logger.isWarningEnabled())
				{
					logger.warning("AS2_SEND_MDN_FAILED"); //$NON-NLS-1$
				}
				return false;
			}
		}
		finally
		{
			// Always runs, even when writing throws, so each attempt releases its connection.
			conn.disconnect();
		}
	}

	// ==================== MDN Construction ====================

	private static MessageMDN createMdn(As2 as, AS2Message msg,
			DispositionType disposition, String text, String digest)
			throws MessagingException, OpenAS2Exception
	{
		// The MDN's AS2-From and AS2-To, read back a few lines below to fill its partnership, are
		// the ones this constructor derives from the original message.
		AS2MessageMDN mdn = new AS2MessageMDN(msg, true);

		Partnership mdnPartnership = mdn.getPartnership();
		// A fixed US locale keeps day and month names in English whatever the server's default
		// locale is.
		mdn.setHeader("Date", DateUtil.formatDate("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US));
		mdn.setHeader(HEADER_AS2_VERSION, "1.1"); //$NON-NLS-1$
		mdn.setHeader(HEADER_MIME_VERSION, "1.0"); //$NON-NLS-1$
		mdnPartnership.setSenderID("as2_id", mdn.getHeader(HEADER_AS2_FROM));
		mdnPartnership.setReceiverID("as2_id", mdn.getHeader(HEADER_AS2_TO));
		mdn.setHeader(HEADER_SUBJECT,
				ResourceBundleWrapper.LOGGING.getString("AS2_MDN_SUBJECT")); //$NON-NLS-1$
		// The text may hold parameter references, which are resolved against the original message
		// before it is stored.
		mdn.setText(ParameterParser.parse(text, new MessageParameters(msg)));

		// Set by receiveMessage for inbound messages, so they name the local endpoint that
		// received the data.
		String remoteIp = msg.getAttribute("destination_ip");
		String remotePort = msg.getAttribute("destination_port");

		mdn.setAttribute("REPORTING_UA",
				reportingAgent + "@" + remoteIp + ":" + remotePort); //$NON-NLS-1$ //$NON-NLS-2$
		// The rfc822 prefix is the address-type field of the notification. The original recipient
		// comes from the AS2-To header; the final one comes from the partnership ID that
		// receiveMessage set from that same header.
		mdn.setAttribute("ORIGINAL_RECIPIENT",
				"rfc822; " + msg.getHeader(HEADER_AS2_TO)); //$NON-NLS-1$
		mdn.setAttribute("FINAL_RECIPIENT",
				"rfc822; " + msg.getPartnership().getReceiverID("as2_id")); //$NON-NLS-1$
		mdn.setAttribute("ORIGINAL_MESSAGE_ID",
				msg.getHeader(HEADER_MESSAGE_ID));
		mdn.setAttribute("DISPOSITION", disposition.toString());

		DispositionOptions dispositionOptions = new DispositionOptions(
				msg.getHeader(HEADER_DISPOSITION_OPTIONS));
		// The MIC algorithm the partner requested is used only to sign this MDN; the MIC attribute
		// itself is the string computed on receipt.
		String micAlg = getMicAlgorithm(dispositionOptions);
		mdn.setAttribute("MIC", digest);

		// The protocol option is passed on but not read by buildMdnReport.
		buildMdnReport(as, mdn, micAlg, dispositionOptions.getProtocol());
		// The MDN gets a fresh random ID, while Original-Message-ID above ties it to the message
		// it answers.
		mdn.setMessageID(createMessageId(msg));
		msg.setMDN(mdn);

		return mdn;
	}

	/**
	 * Builds the MDN multipart/report with disposition-notification body part,
	 * optionally signs it, and sets it as the MDN data.
	 */
	private static void buildMdnReport(As2 as, MessageMDN mdn, String algorithm,
			String protocol) throws MessagingException, DispositionException
	{
		// The trailing CRLF ends the human-readable part.
		String plainText = mdn.getText() + "\r\n"; //$NON-NLS-1$

		DispositionNotification notification = new DispositionNotification();
		InternetHeaders notificationHeaders = new InternetHeaders();
		// parseMdnReport reads back these same header names, so a change here needs a matching
		// change there.
		notificationHeaders.setHeader("Reporting-UA", //$NON-NLS-1$
				mdn.getAttribute("REPORTING_UA"));
		notificationHeaders.setHeader("Original-Recipient", //$NON-NLS-1$
				mdn.getAttribute("ORIGINAL_RECIPIENT"));
		notificationHeaders.setHeader("Final-Recipient", //$NON-NLS-1$
				mdn.getAttribute("FINAL_RECIPIENT"));
		notificationHeaders.setHeader("Original-Message-ID", //$NON-NLS-1$
				mdn.getAttribute("ORIGINAL_MESSAGE_ID"));
		notificationHeaders.setHeader("Disposition", //$NON-NLS-1$
				mdn.getAttribute("DISPOSITION"));
		notificationHeaders.setHeader("Received-Content-MIC", //$NON-NLS-1$
				mdn.getAttribute("MIC"));
		notification.setNotifications(notificationHeaders);

		// A MultipartReport holds the text part at index 0 and the notification at index 1. Both
		// get explicit content types below.
		MultipartReport multipart = new MultipartReport(plainText, notification);
		multipart.getTextBodyPart().setHeader("Content-Type", "text/plain"); //$NON-NLS-1$
		multipart.getBodyPart(1).setHeader("Content-Type", "message/disposition-notification"); //$NON-NLS-1$

		MimeBodyPart part = new MimeBodyPart();
		part.setContent(multipart, multipart.getContentType());
		// The Content-Type header, with its boundary parameter, is also set explicitly so it
		// matches the multipart before signPart reads the part.
		part.setHeader("Content-Type", multipart.getContentType());

		// The MDN is signed with the same key pair as outbound messages. A failure becomes an
		// unexpected-processing-error disposition, which dispatchMdn logs, leaving the response
		// cleared.
		if (as.isSign())
		{
			String keyAndCert = as.getSignKeyPair();
			PrivateKey key = getPrivateKey(keyAndCert);
			X509Certificate cert = getKeyPairCertificate(keyAndCert);

			try
			{
				part = signPart(part, cert, key, algorithm);
			}
			catch (Exception e)
			{
				throwDispositionWithCause(e, ERROR_UNEXPECTED_PROCESSING, "AS2_SIGN_FAILED"); //$NON-NLS-1$
			}
		}
		
		mdn.setData(part);
		// The MDN header follows the final part: multipart/signed when signed, multipart/report
		// otherwise.
		mdn.setHeader("Content-Type", mdn.getData().getContentType());
	}
	
	// ==================== Outgoing Message Building ====================

	/**
	 * Builds the outgoing AS2 message from the funnel data
	 * and sets up the partnership from the As2 configuration.
	 */
	private static void prepareOutgoingMessage(Message msg, URL connectUrl, As2 as,
			DataFunnel funnel, ProcessState state) throws DataFunnelExportException,
			MessagingException, OpenAS2Exception
	{
		// Read message body from funnel
		byte[] messageData = funnel.getBytes();

		// Build MIME body part
		MimeBodyPart mimeBody = new MimeBodyPart();

		// 8bit means the payload is carried as-is, without base64 or quoted-printable encoding.
		String encoding = ENCODING_8BIT;
		Partnership partnership = msg.getPartnership();

		// A fixed local address for Disposition-Notification-To, not the remote URL.
		String mdnTo = "as2@localhost";
		// Requests an optional signed receipt and lists sha1 before md5 as acceptable MIC
		// algorithms.
		String mdnOptions = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional,sha1,md5";
		
		// Set partnership IDs and URL
		 partnership.setSenderID("as2_id", as.getLocalId());
		 partnership.setReceiverID("as2_id", as.getRemoteId());
		 if (connectUrl != null)
		 {
		 partnership.setAttribute("as2_url", connectUrl.toString());
		 }
		 partnership.setAttribute("as2_mdn_to", mdnTo);
		 partnership.setAttribute("as2_mdn_options", mdnOptions);

		 // The listener's content type is used when known; otherwise the payload is labelled as
		 // opaque binary.
		 String contentType = state.getContentType();
		 if (contentType == null)
		 {
		 contentType = "application/octet-stream";
		 }

		 ByteArrayDataSource compressedData = new ByteArrayDataSource(messageData, contentType, null);
		 mimeBody.setDataHandler(new DataHandler(compressedData));

		// Set encoding header
		mimeBody.setHeader(HEADER_CONTENT_TRANSFER_ENCODING, encoding);
		// Set explicitly in addition to the data source type, so the header is present for signing
		// and hashing.
		mimeBody.setHeader("Content-Type", contentType);

		msg.setData(mimeBody);
		// The ID is random and not derived from the message; setMdnHeaders sends it as Message-ID.
		msg.setMessageID(createMessageId(msg));
	}

	/**
	 * Resolves the remote URL from the remote policy.
	 * @param state the process state
	 * @return the parsed URL, or null
	 */
	private static URL getRemoteUrl(ProcessState state) throws MalformedURLException
	{	
		// The cast assumes an HTTP remote policy; a null policy yields a null URL.
		HttpRemotePolicy remotePolicy = (HttpRemotePolicy)state.getRemotePolicy();
		String remotePath = state.getContextAndServletPath();
		if (remotePolicy != null)
		{
			// The context and servlet path let the policy build the target URL for this request.
			return remotePolicy.getRemoteURL(remotePath, state);
		}
		return null;
	}

	/**
	 * Sets the AS2 request headers from the message and its partnership.
	 * @param msg the outbound message
	 * @param state the process state whose request headers will be updated
	 */
	private static void setMdnHeaders(Message msg, ProcessState state)
	{
		// Reads the partnership attributes set by prepareOutgoingMessage, so those must already be
		// present.
		Partnership partnership = msg.getPartnership();
		String mdnTo = partnership.getAttribute("as2_mdn_to");
		String mdnOptions = partnership.getAttribute("as2_mdn_options");
		String contentDisposition = msg.getContentDisposition();
		MultiMap headers = state.getRequestHeaders();

		// replace rather than add, so headers carried over from the incoming request are
		// overwritten instead of duplicated.
		headers.replace("Date",
				DateUtil.formatDate("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US));
		headers.replace(HEADER_MESSAGE_ID, msg.getMessageID());
		headers.replace("MIME-Version", "1.0"); //$NON-NLS-1$
		// The secured part's type, copied onto the message in sendMessage after applySecurity.
		headers.replace("Content-Type", msg.getContentType());
		headers.replace(HEADER_AS2_VERSION, "1.1"); //$NON-NLS-1$
		headers.replace(HEADER_RECIPIENT_ADDRESS,
				partnership.getAttribute("as2_url"));
		headers.replace(HEADER_AS2_TO, partnership.getReceiverID("as2_id"));
		headers.replace(HEADER_AS2_FROM, partnership.getSenderID("as2_id"));

		// Each optional header is written only when its value exists, so a null never becomes a
		// header.
		if (mdnTo != null)
		{
			headers.replace(HEADER_DISPOSITION_TO, mdnTo);
		}
		if (mdnOptions != null)
		{
			headers.replace(HEADER_DISPOSITION_OPTIONS, mdnOptions);
		}
		if (contentDisposition != null)
		{
			headers.replace("Content-Disposition", contentDisposition);
		}
	}
	
	// ==================== Outbound Message Encryption Logic ====================

	/** Applies signing and encryption based on the As2 configuration. */
	private static MimeBodyPart applySecurity(Message msg, As2 as)
			throws DispositionException, NoSuchAlgorithmException, NoSuchProviderException,
			SMIMEException, MessagingException, CertificateEncodingException, CMSException,
			OperatorCreationException
	{
		// Starts from the plain part. When neither flag is set, that part is returned unchanged
		// and no history item is added.
		MimeBodyPart data = msg.getData();
		boolean encrypt = as.isEncrypt();
		boolean sign = as.isSign();

		if (encrypt || sign)
		{
			// Sign the data first, then encrypt if requested.
			if (sign)
			{
				String signKeyAndCert = as.getSignKeyPair();
				PrivateKey signKey = getPrivateKey(signKeyAndCert);
				X509Certificate signCert = getKeyPairCertificate(signKeyAndCert);
				// Signing always uses sha1. The signed result is then the input to encryption, so
				// the signature ends up inside the envelope.
				data = signPart(data, signCert, signKey, DEFAULT_DIGEST);
				// Each step adds one history item. sendMessage counts them to decide whether the
				// MIC hashes the part with its headers.
				msg.getHistory().getItems().add(new DataHistoryItem(data.getContentType()));
			}

			if (encrypt)
			{
				// The partner's certificate, found by alias in the PKI store, is the sole
				// recipient of the envelope.
				X509Certificate encryptCert = getPartnerCertificate(as
						.getEncryptCert());
				data = encryptPart(data, encryptCert);
				msg.getHistory().getItems().add(new DataHistoryItem(data.getContentType()));
			}
		}

		// The secured part is only returned, never stored on the message, so msg.getData() still
		// holds the unsecured body for the MIC.
		return data;
	}

	/**
	 * S/MIME encrypt a MIME part for the specified recipient.
	 * @param part the MIME part to encrypt
	 * @param cert the recipient certificate
	 * @return the encrypted MimeBodyPart
	 */
	private static MimeBodyPart encryptPart(MimeBodyPart part, X509Certificate cert)
			throws NoSuchAlgorithmException, SMIMEException, CertificateEncodingException,
			CMSException
	{
		// Always triple DES, since DEFAULT_CIPHER_NAME is fixed.
		ASN1ObjectIdentifier cipherAlgorithm = getCipherOid(DEFAULT_CIPHER_NAME);
		SMIMEEnvelopedGenerator encrypter = new SMIMEEnvelopedGenerator();
		JceKeyTransRecipientInfoGenerator recipientInfoGen = new JceKeyTransRecipientInfoGenerator(
				cert);

		JceCMSContentEncryptorBuilder envBuilder = new JceCMSContentEncryptorBuilder(
				cipherAlgorithm);
		encrypter.addRecipientInfoGenerator(recipientInfoGen);
		// The recipient info wraps the content key for the certificate's public key; the part is
		// then enveloped with the built encryptor.
		return encrypter.generate(part, envBuilder.build());
	}
	
	// ==================== Inbound Message Encryption Logic ====================

	/** Returns true if the content type is S/MIME EnvelopedData. */
	private static boolean isEncryptedData(MimeBodyPart part) throws DispositionException
	{
		boolean isEncrypted = false;

		try
		{
			ContentType contentType = new ContentType(part.getContentType());
			// The base type is lowercased and the smime-type parameter is compared ignoring case,
			// so header casing never matters.
			if ("application/pkcs7-mime".equals(contentType.getBaseType() //$NON-NLS-1$
					.toLowerCase()))
			{
				isEncrypted = "enveloped-data".equalsIgnoreCase(contentType //$NON-NLS-1$
						.getParameter("smime-type")); //$NON-NLS-1$
			}
		}
		catch (MessagingException e)
		{
			// A content type that cannot be parsed is an error disposition, not false.
			throwDispositionWithCause(e, ERROR_UNEXPECTED_PROCESSING, "AS2_PARSE_FAILED"); //$NON-NLS-1$
		}
		return isEncrypted;
	}
	
	/** Decrypt an S/MIME enveloped message and replace the MIME body. */
	private static void decryptMessage(Message msg, X509Certificate cert, PrivateKey key)
			throws GeneralSecurityException, MessagingException, CMSException,
			SMIMEException, OpenAS2Exception
	{
		SMIMEEnveloped encrypted = new SMIMEEnveloped(msg.getData());
		// Selects this certificate's entry among the envelope's recipients. No entry means the
		// partner encrypted for another certificate, which is reported as a certificate mismatch.
		JceKeyTransRecipientId certId = new JceKeyTransRecipientId(cert);
		RecipientInformation recipientInfo = encrypted.getRecipientInfos().get(certId);
		if (recipientInfo == null)
		{
			throw new GeneralSecurityException(
					ResourceBundleWrapper.LOGGING.getString("AS2_CERT_MISMATCH"));
		}

		if (logger.isFineEnabled())
		{
			logger.fine("AS2_DECRYPTING", new Object[] {
					recipientInfo.getKeyEncryptionAlgOID(), encrypted.getEncryptionAlgOID() });
		}
		// The recovered content is parsed into a new part that replaces the envelope on the
		// message.
		MimeBodyPart decryptedData = SMIMEUtil
				.toMimeBodyPart(recipientInfo.getContent(new JceKeyTransEnvelopedRecipient(key)));
		msg.setData(decryptedData);
	}

		// ==================== Sign Logic ====================

	/** Returns true if the content type is multipart/signed. */
	private static boolean isSignedData(MimeBodyPart part) throws DispositionException
	{
		boolean isSigned = false;
		try
		{
			ContentType contentType = new ContentType(part.getContentType());
			// Only the base type is checked; protocol and micalg parameters are ignored here.
			isSigned = "multipart/signed".equals(contentType.getBaseType()
					.toLowerCase());
		}
		catch (MessagingException e)
		{
			throwDispositionWithCause(e, ERROR_UNEXPECTED_PROCESSING, "AS2_PARSE_FAILED"); //$NON-NLS-1$
		}
		return isSigned;
	}

	/**
	 * S/MIME sign a MIME part.
	 * @param part the MIME part to sign
	 * @param cert the signer's certificate
	 * @param key the signer's private key
	 * @param algorithm the digest algorithm name (e.g. sha1, md5)
	 * @return the signed MimeBodyPart
	 */
	private static MimeBodyPart signPart(MimeBodyPart part, X509Certificate cert,
			PrivateKey key, String algorithm) throws NoSuchAlgorithmException, SMIMEException,
			MessagingException, CertificateEncodingException, OperatorCreationException
	{
		// Only md5 and sha1 map to a signature algorithm; any other name throws before anything is
		// built.
		String signatureAlgorithm = getSignatureAlgorithm(algorithm);
		// The binary transfer encoding leaves the signed content as-is, matching the binary mode
		// that verifyPart uses when reading.
		SMIMESignedGenerator signer = new SMIMESignedGenerator("binary");
		JcaSimpleSignerInfoGeneratorBuilder digCalcProvider = new JcaSimpleSignerInfoGeneratorBuilder();
		List<Certificate> certs = new ArrayList<Certificate>();
		JcaCertStore certStore;

		// The store holds only the signer's own certificate, so only that certificate is embedded
		// in the signature.
		certs.add(cert);
		certStore = new JcaCertStore(certs);
		
		signer.addSignerInfoGenerator(digCalcProvider.build(signatureAlgorithm, key, cert));
		signer.addCertificates(certStore);
		
		// Produces a multipart/signed with the content and a detached signature, wrapped in a new
		// body part below.
		MimeMultipart signedMultipart = signer.generate(part);
		MimeBodyPart signedBodyPart = new MimeBodyPart();

		signedBodyPart.setContent(signedMultipart);
		signedBodyPart.setHeader("Content-Type",
				signedMultipart.getContentType());

		return signedBodyPart;
	}

	/** Verify an S/MIME signed part and return the digest algorithm used. */
	private static String verifyPart(MessagePart messagePart, boolean verify,
			X509Certificate cert) throws IOException, MessagingException, CMSException,
			NoSuchAlgorithmException, OpenAS2Exception, OperatorCreationException
	{
		// The cast depends on the multipart/signed mail handler registered at startup.
		MimeMultipart signedContent = (MimeMultipart)messagePart.getPart().getContent();
		SMIMESigned signedData = new SMIMESigned(signedContent, "binary");
		Collection signers = signedData.getSignerInfos().getSigners();
		JcaSimpleSignerInfoVerifierBuilder verifierBuilder = new JcaSimpleSignerInfoVerifierBuilder();
		String algorithm = null;

		// The content is swapped in before any check. When verification then throws, the wrapped
		// message or MDN already holds the inner part.
		messagePart.setPart(signedData.getContent());

		// With verification off, an empty signer list is accepted and null is returned as the
		// algorithm.
		if (verify && signers.isEmpty())
		{
			throwDisposition(ERROR_INTEGRITY_FAILED, "AS2_VERIFY_FAILED"); //$NON-NLS-1$
		}

		for (SignerInformation signer : (Iterable<SignerInformation>)signers)
		{
			String digestAlg = signer.getDigestAlgOID();
			// When several signers exist, the last one's algorithm wins. An unknown digest OID
			// throws even when verification is off.
			algorithm = getDigestNameFromOid(digestAlg);
			if (verify)
			{
				if (logger.isFineEnabled())
				{
					logger.fine("AS2_VERIFYING", new Object[] { signer.getEncryptionAlgOID(),
							digestAlg });
				}
				// Every signer is checked against the one configured partner certificate; any
				// failure rejects the whole part.
				if (!signer.verify(verifierBuilder.build(cert)))
				{
					throwDisposition(ERROR_INTEGRITY_FAILED, "AS2_VERIFY_FAILED"); //$NON-NLS-1$
				}
			}
		}
		return algorithm;
	}

	// ==================== Data Compression Logic ====================

	/** Returns true if the content type is S/MIME CompressedData. */
	private static boolean isCompressedData(MimeBodyPart part) throws DispositionException
	{
		boolean compressed = false;

		try
		{
			ContentType contentType = new ContentType(part.getContentType());
			// Same type test as isEncryptedData, but with the compressed-data smime-type.
			if ("application/pkcs7-mime".equals(contentType.getBaseType() //$NON-NLS-1$
					.toLowerCase()))
			{
				compressed = "compressed-data".equalsIgnoreCase(contentType.getParameter( //$NON-NLS-1$
						"smime-type")); //$NON-NLS-1$
			}
		}
		catch (MessagingException e)
		{
			throwDispositionWithCause(e, ERROR_UNEXPECTED_PROCESSING, "AS2_PARSE_FAILED"); //$NON-NLS-1$
		}
		return compressed;
	}

	/** Decompress S/MIME compressed data and replace the MIME body. */
	private static void decompress(Message msg) throws MessagingException, CMSException,
			SMIMEException, OpenAS2Exception
	{
		MimeBodyPart data = msg.getData();
		SMIMECompressed compressed = new SMIMECompressed(data);
		ZlibExpanderProvider zlibExpanderProvider = new ZlibExpanderProvider();

		if (logger.isFineEnabled())
		{
			logger.fine("AS2_DECOMPRESSING");
		}
		// Zlib is the expander used; the inflated content replaces the compressed part.
		msg.setData(SMIMEUtil.toMimeBodyPart(compressed.getContent(zlibExpanderProvider)));
	}
	
	// ==================== Compute MIC Logic ====================

	/**
	 * Computes the MIC for a received message using the digest algorithm
	 * from the disposition options unless one is given.
	 * @param msg the received message
	 * @param forceDigest if non-null, overrides the disposition options digest algorithm
	 * @return the computed MIC string
	 */
	private static String computeReceivedMic(AS2Message msg, String forceDigest)
			throws DispositionException
	{
		String mic = "";
		try
		{
			DispositionOptions dispositionOptions = new DispositionOptions(
					msg.getHeader(HEADER_DISPOSITION_OPTIONS));

			// The whole part with its headers is hashed only if the message
			// history has more than one entry.
			boolean checkContentTransferEncoding = (msg.getHistory()
					.getItems().size() > 1);

			// Use the signature's digest algorithm when present
			String algorithm = (null != forceDigest) ? forceDigest
					: getMicAlgorithm(dispositionOptions);
			// Example: an unsigned message whose options request md5 is hashed with md5. A signed
			// message uses the signer's algorithm whatever the options say.
			mic = calculateMic(msg.getData(), algorithm, checkContentTransferEncoding);
		}
		catch (Exception e)
		{
			// Any failure, including an unknown algorithm name, becomes an
			// unexpected-processing-error disposition.
			throwDispositionWithCause(e, ERROR_UNEXPECTED_PROCESSING, "AS2_DIGEST_FAILED"); //$NON-NLS-1$
		}
		return mic;
	}

	/**
	 * Calculates the Message Integrity Check (MIC) for a MIME body part.
	 * @param part the MIME part to hash
	 * @param digestAlgorithm the digest algorithm to use
	 * @param checkContentTransferEncoding whether to hash the whole part with
	 *            its headers rather than only its content
	 * @return the MIC string (base64-encoded digest + algorithm name)
	 */
	private static String calculateMic(MimeBodyPart part, String digestAlgorithm,
			boolean checkContentTransferEncoding) throws NoSuchAlgorithmException,
			MessagingException, IOException
	{
		// Passes the algorithm's OID form to MessageDigest, so a registered provider must map that
		// OID.
		MessageDigest digester = MessageDigest.getInstance(getDigestOid(digestAlgorithm));

		try (ByteArrayOutputStream partBytes = new ByteArrayOutputStream())
		{
			if (checkContentTransferEncoding)
			{
				// writeTo includes the part's headers and its transfer-encoded body; the else
				// branch hashes only the decoded content.
				part.writeTo(partBytes);
			}
			else
			{
				try (InputStream inputStream = part.getInputStream())
				{
					StreamUtils.copy(inputStream, partBytes);
				}
			}

			// Create a digest input stream and calc MIC
			InputStream skippedStream = skipLeadingCrlf(partBytes.toByteArray());
			// Leading CRLF pairs are skipped before hashing, so blank lines at the start don't
			// change the MIC.
			DigestInputStream dis = new DigestInputStream(skippedStream, digester);
			byte[] bytes = new byte[(int)(BinaryDataUnit.KILOBYTES.toBytes(4))];

			// Reading to end of stream is what feeds the digest; the bytes read are discarded.
			while (dis.read(bytes) >= 0)
			{
			}

			byte[] messageDigest = (dis.getMessageDigest()).digest();
			String mic = new String(Base64.encode(messageDigest));
			StringBuilder micStrb = new StringBuilder(mic);
			// Example: a sha1 digest is 20 bytes, which is 28 base64 characters, so the result is
			// those characters followed by ", sha1".
			micStrb.append(", ").append(digestAlgorithm);
			return micStrb.toString();
		}
	}

	// ==================== MIC Helpers ====================

	private static String getMicAlgorithm(DispositionOptions dispositionOptions)
	{
		// A null micalg from the options falls back to sha1.
		String micAlgorithm = dispositionOptions.getMicalg();
		if (micAlgorithm == null)
		{
			micAlgorithm = DEFAULT_DIGEST;
		}
		return micAlgorithm;
	}

	/**
	 * Skip any CRLF characters at the beginning of a byte array. Returns an
	 * input stream positioned after the leading CRLFs.
	 * @param bytes the buffer to check for leading CRLF characters
	 * @return an InputStream starting after any leading CRLF sequences
	 */
	private static InputStream skipLeadingCrlf(byte[] bytes)
	{
		ByteArrayInputStream byteInput = new ByteArrayInputStream(bytes);
		int size = bytes.length;

		// Looks at bytes in pairs from the start. For CR LF CR LF A B it skips four bytes and the
		// stream starts at A. For LF CR LF the first pair is not CRLF, so nothing is skipped.
		// Arrays shorter than two bytes are returned whole.
		for (int i = 0; i < (size - 1); i += 2)
		{
			String str = new String(bytes, i, 2);
			if (str.equals("\r\n")) //$NON-NLS-1$
			{
				byteInput.read();
				byteInput.read();
			}
			else
			{
				break;
			}
		}
		return byteInput;
	}

	
	// ==================== FTP Delivery Logic ====================

	/** Reads incoming data and sends to a remote FTP server as binary. */
	private static void sendViaFtp(As2 as, AS2Message msg) throws MessagingException,
			IOException
	{
		String filename = msg.getData().getFileName();
		if (filename != null)
		{
			// Keeps only the text after the last slash or backslash. For dir/sub\a.txt the name
			// becomes a.txt.
			filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
		}
		// A missing, empty or dots-only name (such as . or ..) is replaced by a random UUID.
		if (filename == null || filename.isEmpty() || filename.matches("\\.+")) //$NON-NLS-1$
		{
			filename = UUID.randomUUID().toString();
		}
		// URL-special characters are percent-encoded; the FTP connection decodes them again.
		String urlFilename = URLEncoder.encode(filename, "UTF-8").replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		StringBuilder urlStrb = new StringBuilder();

		if (logger.isFineEnabled())
		{
			logger.fine("AS2_FILENAME", filename);
		}

		// The user name and, when set, the password go into the URL's user-info, ahead of the
		// host.
		urlStrb.append("ftp://").append(as.getFtpUsername()); //$NON-NLS-1$
		if (!StringUtils.isEmpty(as.getFtpPassword()))
		{
			urlStrb.append(":").append(as.getFtpPassword()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		urlStrb.append("@").append(as.getFtpAddress()); //$NON-NLS-1$

		String path;
		String configPath = as.getFtpPath();

		// With no configured path the file goes to the root; otherwise the path is trimmed and
		// given leading and trailing slashes. For example, in/data becomes /in/data/.
		if (configPath == null)
		{
			path = "/"; //$NON-NLS-1$
		}
		else
		{
			path = configPath.trim();
			// both ends should have a / to delimit the preceding host portion
			// and final filename.
			if (!path.startsWith("/")) //$NON-NLS-1$
			{
				path = "/" + path; //$NON-NLS-1$
			}
			if (!path.endsWith("/")) //$NON-NLS-1$
			{
				path += "/"; //$NON-NLS-1$
			}
		}
		// The type=i suffix asks the FTP URL handler for binary (image) transfer.
		urlStrb.append(path).append(urlFilename).append(";type=i"); //$NON-NLS-1$

		URL url = new URL(urlStrb.toString());
		// Opening the output stream starts the upload; the payload is streamed from the decoded
		// message data.
		URLConnection urlConn = url.openConnection();

		try (InputStream inputStream = msg.getData().getInputStream())
		{
			try (OutputStream outputStream = urlConn.getOutputStream())
			{
				StreamUtils.copy(inputStream, outputStream);
			}
		}
	}

	// ==================== Disposition Error Helpers ====================

	/** Throws a DispositionException with the specified disposition modifier. */
	private static void throwDisposition(String dispositionModifier,
			String errorMessageResource) throws DispositionException
	{
		// The modifier is the caller's; the text is looked up in the logging resource bundle.
		throwDispositionError(dispositionModifier,
				ResourceBundleWrapper.LOGGING.getString(errorMessageResource));
	}

	/** Throws a DispositionException with unexpected-processing-error modifier. */
	private static void throwDispositionWithArgs(String errorMessageResource,
			Object[] msgArgs) throws DispositionException
	{
		// Always reports unexpected-processing-error, with the message arguments filled into the
		// resource text.
		throwDispositionError(ERROR_UNEXPECTED_PROCESSING, ResourceBundleWrapper.LOGGING.getString(
				errorMessageResource, msgArgs));
	}

	private static void throwDispositionError(String dispositionModifier, String text)
			throws DispositionException
	{
		// Every error disposition here shares the automatic-action / MDN-sent-automatically;
		// processed / error prefix and differs only in the modifier.
		throw new DispositionException(new DispositionType(DISPOSITION_AUTOMATIC_ACTION,
				DISPOSITION_MDN_SENT_AUTO, DISPOSITION_PROCESSED, DISPOSITION_ERROR,
				dispositionModifier), text);
	}

	/** Throws a DispositionException, preserving the original exception. */
	private static void throwDispositionWithCause(Exception original,
			String dispositionModifier, String errorMessageResource)
			throws DispositionException
	{
		// Same disposition shape as throwDispositionError; the cause is kept for logging.
		throw new DispositionException(new DispositionType(DISPOSITION_AUTOMATIC_ACTION,
				DISPOSITION_MDN_SENT_AUTO, DISPOSITION_PROCESSED, DISPOSITION_ERROR,
				dispositionModifier), ResourceBundleWrapper.LOGGING.getString(errorMessageResource),
				original);
	}

	
	// ==================== Algorithm / OID Helpers ====================

	/**
	 * Maps a digest algorithm name to its S/MIME OID.
	 * @param algorithmName the algorithm name (md5, sha1)
	 * @return the S/MIME OID string
	 */
	private static String getDigestOid(String algorithmName)
			throws NoSuchAlgorithmException
	{
		// null and unknown names both throw, so callers never get a null OID.
		if (algorithmName == null)
		{
			throw new NoSuchAlgorithmException(ResourceBundleWrapper.LOGGING.getString(
					"AS2_UNKNOWN_ALGORITHM", "null"));
		}
		if (algorithmName.equalsIgnoreCase(DIGEST_MD5_NAME))
		{
			return SMIMESignedGenerator.DIGEST_MD5;
		}
		else if (algorithmName.equalsIgnoreCase(DIGEST_SHA1_NAME))
		{
			return SMIMESignedGenerator.DIGEST_SHA1;
		}
		else
		{
			throw new NoSuchAlgorithmException(ResourceBundleWrapper.LOGGING.getString(
					"AS2_UNKNOWN_ALGORITHM", algorithmName));
		}
	}

	/** Returns the JCE signature algorithm for a digest (e.g. "SHA1withRSA"). */
	private static String getSignatureAlgorithm(String algorithmName)
			throws NoSuchAlgorithmException
	{
		// The JCE names pair the digest with RSA, so only RSA signing keys are handled.
		if (algorithmName == null)
		{
			throw new NoSuchAlgorithmException(ResourceBundleWrapper.LOGGING.getString(
					"AS2_UNKNOWN_ALGORITHM", "null"));
		}
		if (algorithmName.equalsIgnoreCase(DIGEST_MD5_NAME))
		{
			return "MD5withRSA";
		}
		else if (algorithmName.equalsIgnoreCase(DIGEST_SHA1_NAME))
		{
			return "SHA1withRSA";
		}
		else
		{
			throw new NoSuchAlgorithmException(ResourceBundleWrapper.LOGGING.getString(
					"AS2_UNKNOWN_ALGORITHM", algorithmName));
		}
	}

	/** Maps a digest OID back to its algorithm name (md5, sha1). */
	private static String getDigestNameFromOid(String digestOid)
			throws NoSuchAlgorithmException
	{
		// Inverse of getDigestOid, comparing OIDs exactly.
		if (digestOid == null)
		{
			throw new NoSuchAlgorithmException(ResourceBundleWrapper.LOGGING.getString(
					"AS2_UNKNOWN_ALGORITHM", "null"));
		}
		if (digestOid.equals(SMIMESignedGenerator.DIGEST_MD5))
		{
			return DIGEST_MD5_NAME;
		}
		else if (digestOid.equals(SMIMESignedGenerator.DIGEST_SHA1))
		{
			return DIGEST_SHA1_NAME;
		}
		else
		{
			throw new NoSuchAlgorithmException(ResourceBundleWrapper.LOGGING.getString(
					"AS2_UNKNOWN_ALGORITHM", digestOid));
		}
	}

	/** Maps a cipher name to its S/MIME OID. */
	private static ASN1ObjectIdentifier getCipherOid(String cipherName)
			throws NoSuchAlgorithmException
	{
		// Names are compared ignoring case, so AES128 and aes128 both map.
		if (cipherName == null)
		{
			throw new NoSuchAlgorithmException(ResourceBundleWrapper.LOGGING.getString(
					"AS2_UNKNOWN_ALGORITHM", "null"));
		}
		if (cipherName.equalsIgnoreCase(DES_EDE_NAME))
		{
			return CMSAlgorithm.DES_EDE3_CBC;
		}
		else if (cipherName.equalsIgnoreCase(RC2_NAME))
		{
			return CMSAlgorithm.RC2_CBC;
		}
		else if (cipherName.equalsIgnoreCase(AES128_NAME))
		{
			return CMSAlgorithm.AES128_CBC;
		}
		else if (cipherName.equalsIgnoreCase(AES192_NAME))
		{
			return CMSAlgorithm.AES192_CBC;
		}
		else if (cipherName.equalsIgnoreCase(AES256_NAME))
		{
			return CMSAlgorithm.AES256_CBC;
		}
		else
		{
			throw new NoSuchAlgorithmException(ResourceBundleWrapper.LOGGING.getString(
					"AS2_UNKNOWN_ALGORITHM", cipherName));
		}
	}

	// ==================== PKI Helpers ====================

	private static PKIManager getPkiManager() throws DispositionException
	{
		// A missing PKI manager is logged as severe and becomes an error disposition.
		PKIManager provider = PKIManager.getInstance();
		if (provider == null)
		{
			logger.severe("AS2_NO_PKI");
			throwDisposition(ERROR_UNEXPECTED_PROCESSING, "AS2_NO_PKI");
		}
		return provider;
	}

	private static PrivateKey getPrivateKey(String alias) throws DispositionException
	{
		// When the alias has no key, the warning and the disposition text both name the alias.
		PrivateKey key = getPkiManager().getPrivateKey(alias);
		if (key == null)
		{
			Object[] msgArgs = { alias };
			logger.warning("AS2_NO_KEY", msgArgs);
			throwDispositionWithArgs("AS2_NO_KEY", msgArgs);
		}
		return key;
	}

	private static X509Certificate getKeyPairCertificate(String alias)
			throws DispositionException
	{
		Certificate[] certList = getPkiManager().getCertificateChain(alias);
		if (certList == null)
		{
			Object[] msgArgs = { alias };
			logger.warning("AS2_NO_CERT", msgArgs);
			throwDispositionWithArgs("AS2_NO_CERT", msgArgs);
		}
		// The first certificate in the chain is taken as the one belonging to the private key.
		return (X509Certificate)certList[0];
	}

	private static X509Certificate getPartnerCertificate(String alias)
			throws DispositionException
	{
		Certificate cert = getPkiManager().getCertificate(alias);
		if (cert == null)
		{
			Object[] msgArgs = { alias };
			logger.warning("AS2_NO_CERT", msgArgs);
			throwDispositionWithArgs("AS2_NO_CERT", msgArgs);
		}
		// The cast assumes the stored partner certificate is X.509.
		return (X509Certificate)cert;
	}


	private static String createMessageId(Message msg)
	{
		final StringBuilder messageId = new StringBuilder();
		// Two random UUIDs inside angle brackets follow Message-ID syntax; the message argument
		// does not affect the result.
		messageId.append("<").append(UUID.randomUUID().toString()).append("@").append(UUID.randomUUID().toString()).append(">");
		return messageId.toString();
	}
	
	private static void queueAsyncMdn(MessageMDN mdn, String asyncMDNUrl, DispositionType disposition)
	{
		AsyncMdnTask task = new AsyncMdnTask(mdn, asyncMDNUrl, disposition);
		synchronized ( queueLock )
		{
			// New MDNs are turned away, with a warning, once 100 tasks are pending or deferred.
			if( pendingMdns.size() + deferredMdns.size() < MAX_QUEUE_SIZE )
			{
				pendingMdns.add(task);
				// Wakes the sender thread if it is waiting for work.
				queueLock.notifyAll();
			}
			else
			{
				logger.warning("AS2_QUEUE_OVERLOW"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * One queued MDN with its target URL. Only the sender thread changes the retry fields.
	 */
	private static final class AsyncMdnTask
	{
		private final MessageMDN mdn;
		private final String url;
		private final DispositionType type;
		private long nextRetryTime;
		private int retryCount;

		private AsyncMdnTask(MessageMDN mdn, String url, DispositionType type)
		{
			this.mdn = mdn;
			this.url = url;
			this.type = type;
			// A zero retry time would be due at once, but new tasks go to the pending queue, which
			// ignores retry times.
			this.nextRetryTime = 0;
			this.retryCount = 0;
		}
		
		public MessageMDN getMdn()
		{
			return mdn;
		}
		
		public String getUrl()
		{
			return url;
		}
		
		public DispositionType getType()
		{
			return type;
		}
		
		public long getNextRetryTime()
		{
			return nextRetryTime;
		}
		
		public void setNextRetryTime(long nextRetryTime)
		{
			this.nextRetryTime = nextRetryTime;
		}
		
		public int getRetryCount()
		{
			return retryCount;
		}
		
		public void setRetryCount(int retryCount)
		{
			this.retryCount = retryCount;
		}
	}

	// ==================== Helper Classes ====================

	/** Immutable snapshot of sender information carried via state. */
	private static final class SenderInfo
	{
		/**
		 * MDN flags and the async URL are captured when the object is built. The message itself is
		 * held by reference.
		 */
		private final boolean requestingMdn;
		private final boolean asyncRequested;
		private final String asyncUrl;
		private final String digest;
		private final AS2Message message;

		/**
		 * For outbound messages the digest is the full MIC string from sendMessage; for inbound
		 * ones it is the received MIC.
		 */
		private SenderInfo(AS2Message msg, String digest)
		{
			this.requestingMdn = msg.isRequestingMDN();
			this.asyncRequested = msg.isRequestingAsynchMDN();
			this.asyncUrl = msg.getAsyncMDNurl();
			this.digest = digest;
			this.message = msg;
		}

		public boolean isRequestingMdn()
		{
			return requestingMdn;
		}

		public boolean isAsyncRequested()
		{
			return asyncRequested;
		}

		public String getAsyncUrl()
		{
			return asyncUrl;
		}

		public String getDigest()
		{
			return digest;
		}

		public AS2Message getMessage()
		{
			return message;
		}
	}

	/**
	 * Lets verifyPart unwrap signed content the same way for an inbound message and for a returned
	 * MDN.
	 */
	private interface MessagePart
	{
		public MimeBodyPart getPart();

		public void setPart(MimeBodyPart part) throws OpenAS2Exception;
	}

	/**
	 * Reads and replaces the message body, so verification changes the message itself.
	 */
	private static final class MessageWrapper implements MessagePart
	{
		private final Message message;

		private MessageWrapper(Message msg)
		{
			this.message = msg;
		}

		@Override
		public MimeBodyPart getPart()
		{
			return message.getData();
		}
		
		@Override
		public void setPart(MimeBodyPart part) throws OpenAS2Exception
		{
			message.setData(part);
		}
	}

	/**
	 * Same as MessageWrapper but for an MDN's data; setPart here cannot fail.
	 */
	private static final class MdnWrapper implements MessagePart
	{
		private final MessageMDN mdn;

		private MdnWrapper(MessageMDN mdn)
		{
			this.mdn = mdn;
		}

		@Override
		public MimeBodyPart getPart()
		{
			return mdn.getData();
		}

		@Override
		public void setPart(MimeBodyPart part)
		{
			mdn.setData(part);
		}
	}

	/**
	 * Rebuilds the synchronous MDN from the response headers and funnel bytes, then checks its
	 * disposition and MIC against what sendMessage recorded.
	 */
	private static void handleMdn(SenderInfo senderInfo, As2 as, DataFunnel funnel,
			ProcessState state) throws OpenAS2Exception, IOException,
			SecurityProcessingException, MessagingException, DataFunnelExportException
	{
		AS2Message msg = senderInfo.getMessage();
		String digest = senderInfo.getDigest();
		final MessageMDN mdn = new AS2MessageMDN(msg, false);
		
		Partnership mdnPartnership = mdn.getPartnership();
		InternetHeaders mdnHeaders = mdn.getHeaders();
		// Response headers become MDN headers. A repeated key is added as an extra value rather
		// than overwriting the first.
		Iterator<String[]> headerIterator = state.getResponseHeaders().flatIterator();
		while (headerIterator.hasNext())
		{
			String[] p = headerIterator.next();
			String key = p[0];
			if (key != null)
			{
				String value = p[1];
				if (mdnHeaders.getHeader(key) == null)
				{
					mdnHeaders.setHeader(key, value);
				}
				else
				{
					mdnHeaders.addHeader(key, value);
				}
			}
		}
		// The response body from the funnel is parsed together with those headers as the MDN's
		// MIME part.
		mdn.setData(new javax.mail.internet.MimeBodyPart(mdnHeaders, funnel.getBytes()));

		mdnPartnership.setSenderID("as2_id", mdn.getHeader(HEADER_AS2_FROM));
		mdnPartnership.setReceiverID("as2_id", mdn.getHeader(HEADER_AS2_TO));

		// Verifies and unwraps a signed MDN, then fills the text, DISPOSITION and MIC attributes
		// from the report.
		parseMdnReport(mdn, as);

		String attibutResponseDisposition = mdn.getAttribute("DISPOSITION");
		String attibutResponseMic = mdn.getAttribute("MIC");
		if (logger.isFineEnabled())
		{
			logger.fine("AS2_RECEIVED_MDN", attibutResponseDisposition);
		}

		try
		{
			// validate throws for any disposition that is not plain success. Warnings are logged
			// and accepted; other errors are rethrown carrying the MDN's text.
			DispositionType disposition = new DispositionType(attibutResponseDisposition);
			disposition.validate();
		}
		catch (DispositionException de)
		{
			if ((de.getDisposition() != null) && de.getDisposition().isWarning())
			{
				if (logger.isWarningEnabled())
				{
					logger.warning("AS2_RECEIVED_MDN_WARNING", mdn.getText());
				}
			}
			else
			{
				de.setText(mdn.getText());
				throw de;
			}
		}

		// Spaces are removed before comparing, so abc=, sha1 matches abc=,sha1. A missing MIC
		// fails the comparison.
		if ((attibutResponseMic != null)
			&& attibutResponseMic.replaceAll(" ", "").equals(
				digest.replaceAll(" ", "")))
		{
			// On a match the MDN is consumed here: body, headers and content type are cleared so
			// it is not passed on.
			funnel.setBytes(new byte[0]);
			state.setResponseHeaders(new MultiMap());
			state.setContentType(null);
		}
		else
		{
			// A mismatch fails the transfer and reports both the expected and the received MIC.
			throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString(
				"AS2_MIC_MISMATCH", new Object[] { digest, attibutResponseMic }));
		}
	}

	private static void parseMdnReport(MessageMDN mdn, As2 as) throws SecurityProcessingException,
			DispositionException, MessagingException, IOException
	{	
		MimeBodyPart mimeBody = mdn.getData();
		X509Certificate verifyCert = null;

		// When the MDN is signed, the signature is checked only if verification is configured;
		// otherwise it is unwrapped without a check.
		if (isSignedData(mimeBody))
		{
			if (as.isVerify())
			{
				verifyCert = getPartnerCertificate(as.getVerifyCert());
			}
			try
			{
				verifyPart(new MdnWrapper(mdn), as.isVerify(), verifyCert);
			}
			catch (Exception e)
			{
				// MDN verification failures become SecurityProcessingException rather than a
				// disposition, since no MDN is sent in reply to an MDN.
				throw new SecurityProcessingException(e);
			}
	
			// Re-read because verifyPart replaced the MDN's data with the signed content.
			mimeBody = mdn.getData();
		}
		
		MimeMultipart report = new MimeMultipart(mimeBody.getDataHandler().getDataSource());
		ContentType contentType = new ContentType(report.getContentType());

		// A body that is not multipart/report leaves the text and attributes unset; handleMdn then
		// works with null values.
		if (contentType.getBaseType().equalsIgnoreCase("multipart/report"))
		{
			int count = report.getCount();
			for (int i = 0; i < count; i++)
			{
				MimeBodyPart part = (MimeBodyPart)report.getBodyPart(i);

				// Parts are matched by type, not by position, so order within the report does not
				// matter.
				if (part.isMimeType("text/plain"))
				{
					mdn.setText(part.getContent().toString());
				}
				else if (part.isMimeType("message/disposition-notification"))
				{
					// The notification body is itself a block of header lines. getHeader with ", "
					// joins repeated fields into one value.
					InternetHeaders mdnInetHeaders = new InternetHeaders(part.getInputStream());

					mdn.setAttribute("REPORTING_UA",
							mdnInetHeaders.getHeader("Reporting-UA", ", "));
					mdn.setAttribute("ORIGINAL_RECIPIENT",
							mdnInetHeaders.getHeader("Original-Recipient", ", "));
					mdn.setAttribute("FINAL_RECIPIENT",
							mdnInetHeaders.getHeader("Final-Recipient", ", "));
					mdn.setAttribute("ORIGINAL_MESSAGE_ID",
							mdnInetHeaders.getHeader("Original-Message-ID", ", "));
					mdn.setAttribute("DISPOSITION",
							mdnInetHeaders.getHeader("Disposition", ", "));
					mdn.setAttribute("MIC",
							mdnInetHeaders.getHeader("Received-Content-MIC", ", "));
				}
			}
		}
	}

}
