/*
 * Converts values carried by a process message through one configured operation, such as Base64 or
 * hex coding, URL coding, case change, split, join, parent path, digest, signature, pseudonym,
 * encryption or decryption. It works on two kinds of value: header or document values chosen by
 * filters, and the text of XML nodes chosen by XPath. execute runs the filter pass first and the
 * XPath pass second, so the XPath pass parses whatever stream the filter pass left on the funnel.
 * Values flow through convert, which handles delimited multi-value text, into the convertValue
 * overloads, which dispatch on the operation for strings, byte arrays or whole streams. Encryption
 * writes an optional wrapped session key and the IV ahead of the cipher text, and decryption reads
 * them back in the same order through getDecryptionParams. The public static builders
 * getEncryptionParams and getDecryptionParams take policy, algorithms and key text as arguments
 * instead of reading the task's fields.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.UserPreferencesManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.KeyResolver;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.SoapEncryptor;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.server.security.pki.FSTrusted;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.HexCodec;
import com.ralreza.util.PathDecoder;
import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.xml.security.algorithms.JCEMapper;
import org.w3c.dom.Node;

@TaskLink(url = ConvertXmlNode.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/convertXMLNode.png")
public final class ConvertXmlNode extends AbstractTask
{
	static final SecureRandom SECURE_RANDOM = CryptoManager.getSecureRandom();

	/** IV length in bytes used by the GCM algorithms. */
	public static final int GCM_BLOCK_SIZE = 12;

	/** Authentication tag length in bits used by the GCM algorithms. */
	public static final int GCM_TAG_BIT_LENGTH = 128;

	/**
	 * Format string with two %s slots, filled in order with the task list reference name and the
	 * task's index.
	 */
	public static final String LINK_URL = "/showTaskConvertXmlNode.do?taskListReferenceName=%s&index=%s";

	/**
	 * The conversion applied to every selected value; toString returns a localized label looked up
	 * by the constant's name, so renaming a constant needs a matching resource key.
	 */
	public enum Operation
	{
		BASE64_ENCODE, BASE64_ENCODE_NO_WRAP, BASE64_DECODE, URL_ENCODE, URL_DECODE, ENCRYPT, DECRYPT, DIGEST, PSEUDONYM, HEX_BINARY_ENCODE, HEX_BINARY_DECODE, SPLIT, AGGREGATE, UPPERCASE, LOWERCASE, PARENT, SIGN;

		@Override
		public String toString()
		{
			return ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_OPERATION_CHOICE_" + name());
		}
	}

	/**
	 * Chooses how the binary results of encrypt, digest, sign and pseudonym become output and how
	 * decrypt reads its input: BASE64 and BASE64_NOWRAP decode alike, HEX uses hex digits, and
	 * NONE passes raw bytes through but cannot be decoded from text.
	 */
	public enum Encoder
	{
		BASE64, BASE64_NOWRAP, HEX, NONE;

		@Override
		public String toString()
		{
			return ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_ENCODER_CHOICE_" + name());
		}
	}

	/**
	 * Character set used to turn text into bytes before encoding, hashing or encryption, and to
	 * turn bytes back into text when a byte value takes a string path.
	 */
	public enum CharsetEncoding
	{
		UTF8_ENCODING("UTF-8"), 
		UTF16("UTF-16"), 
		UTF16_LE_ENCODING("UTF-16LE"), 
		ISO_8859_1("ISO-8859-1");  

		private String _encoding;

		private CharsetEncoding(String encoding)
		{
			this._encoding = encoding;
		}

		public String getEncoding()
		{
			return this._encoding;
		}
		
		/**
		 * Any name not listed, including UTF-8 and names in other letter case, gives
		 * UTF8_ENCODING, while a null name makes the string switch throw NullPointerException.
		 */
		public static CharsetEncoding getByEncoding(String encoding)
		{
			switch (encoding)
			{
			case "UTF-16LE":
				return UTF16_LE_ENCODING;
			case "UTF-16":
				return UTF16;
			case "ISO-8859-1":
				return ISO_8859_1;
			default:
				return UTF8_ENCODING;
			}
		}
	}

	static final int BUFFER_SIZE = (int) BinaryDataUnit.KILOBYTES.toBytes(8L);

	/**
	 * Defaults to BASE64_DECODE until setOperation is called.
	 */
	private Operation _operation = Operation.BASE64_DECODE;

	/**
	 * _paths holds the configured XPath objects, and setXPaths keeps _xpaths and _namespaces as
	 * parallel arrays of the same length, holding each entry's expression and namespace map.
	 */
	private XPath[] _paths = new XPath[0];
	private String[] _xpaths = new String[0];

	/**
	 * Stays null until setXPaths receives a non-null array; convertNodes checks for null and for a
	 * shorter array before indexing it.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String>[] _namespaces;

	private String _encryptionPolicy = "";
	private String _decryptionPolicy = "";
	/**
	 * Used only when no encryption or decryption policy is named; the setter accepts only names
	 * from the symmetric algorithm list.
	 */
	private String _encryptionAlgorithm = "AES-256";
	/**
	 * Key text handed to KeyResolver when no policy is named, for ENCRYPT, DECRYPT and PSEUDONYM.
	 */
	private String _symmetricKey = null;
	/**
	 * When true, encryption uses the configured key directly in ECB, or in CBC with the
	 * constant-IV preference, and no key-and-IV header is written to the output, so equal inputs
	 * give equal outputs.
	 */
	private boolean _repeatable = false;
	/**
	 * Used by DIGEST and also as the hash inside PSEUDONYM.
	 */
	private String _digestAlgorithm = "SHA-1";
	private String _signaturePolicy = "";
	private Encoder _encoder = Encoder.BASE64;
	/**
	 * Read as a regular expression by multi-value parsing, SPLIT and PARENT, but appended
	 * literally by aggregate; for example a delimiter written as backslash-bar splits on a bare
	 * bar yet joins with backslash-bar.
	 */
	private String _delimiter = ",";
	/**
	 * When true, each value is split on the delimiter and each part is converted separately, with
	 * the delimiters kept; it also stops byte values from taking the byte path in
	 * convertAttributes and stops whole-document streaming in getValue.
	 */
	private boolean _multipleValues = false;

	/**
	 * Filters naming the header or document values that convertAttributes converts; the
	 * constructor starts it as an empty list so the loops over it can run before any filters are
	 * set.
	 */
	private List<ConvertValueHeaderFilter> _headerFilters;
	private CharsetEncoding _charsetEncoder = CharsetEncoding.UTF8_ENCODING;

	public ConvertXmlNode()
	{
		setHeaderFilters(new ArrayList<ConvertValueHeaderFilter>());
	}

	public Operation getOperation()
	{
		return _operation;
	}

	public void setOperation(Operation operation)
	{
		this._operation = operation;
	}

	public Encoder getEncoder()
	{
		return _encoder;
	}

	public void setEncoder(Encoder encoder)
	{
		this._encoder = encoder;
	}

	public String getEncryptionAlgorithm()
	{
		return _encryptionAlgorithm;
	}

	/**
	 * Rejects any name outside SecurityPolicyManager's symmetric algorithm list and leaves the
	 * previous value in place.
	 */
	public void setEncryptionAlgorithm(String algorithm) throws ValidationException
	{
		if (SecurityPolicyManager.getSymmetricAlgorithms().contains(algorithm))
		{
			_encryptionAlgorithm = algorithm;
		}
		else
		{
			throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("SP_INVALID_ALGORITHM", algorithm));
		}
	}

	public String getSymmetricKey()
	{
		return _symmetricKey;
	}

	public void setSymmetricKey(String symmetricKey)
	{
		_symmetricKey = symmetricKey;
	}

	public boolean isRepeatable()
	{
		return _repeatable;
	}

	public void setRepeatable(boolean repeatable)
	{
		_repeatable = repeatable;
	}

	public String getDigestAlgorithm()
	{
		return _digestAlgorithm;
	}

	/**
	 * Same check against the digest algorithm list; on failure the field keeps its old value.
	 */
	public void setDigestAlgorithm(String algorithm) throws ValidationException
	{
		if (SecurityPolicyManager.getDigestAlgorithms().contains(algorithm))
		{
			_digestAlgorithm = algorithm;
		}
		else
		{
			throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("SP_INVALID_ALGORITHM", algorithm));
		}
	}

	@DependsOn(type = SignaturePolicy.class, methodName = "isSignMode")
	public String getSignaturePolicy()
	{
		return _signaturePolicy;
	}

	public void setSignaturePolicy(String policy)
	{
		_signaturePolicy = policy;
	}

	public boolean isMultipleValues()
	{
		return _multipleValues;
	}

	public void setMultipleValues(boolean multipleValues)
	{
		_multipleValues = multipleValues;
	}

	public String getDelimiter()
	{
		return _delimiter;
	}

	public void setDelimiter(String delimiter)
	{
		_delimiter = delimiter;
	}

	@DependsOn(type = EncryptionPolicy.class, methodName = "isEncryptMode")
	public String getEncryptionPolicy()
	{
		return _encryptionPolicy;
	}

	public void setEncryptionPolicy(String policy)
	{
		_encryptionPolicy = policy;
	}

	@DependsOn(type = DecryptionPolicy.class, methodName = "isDecryptMode")
	public String getDecryptionPolicy()
	{
		return _decryptionPolicy;
	}

	public void setDecryptionPolicy(String policy)
	{
		_decryptionPolicy = policy;
	}

	public List<ConvertValueHeaderFilter> getHeaderFilters()
	{
		return _headerFilters;
	}

	public void setHeaderFilters(List<ConvertValueHeaderFilter> filters)
	{
		_headerFilters = filters;
	}

	public XPath[] getXPaths()
	{
		return _paths;
	}

	/**
	 * A null array is ignored, leaving all three arrays as they were; otherwise expressions and
	 * namespace maps are copied out entry by entry, so a null XPath entry throws
	 * NullPointerException here.
	 */
	public void setXPaths(XPath[] paths)
	{
		if (paths != null)
		{
			this._paths = paths;
			_xpaths = new String[paths.length];
			_namespaces = new Map[paths.length];
			for (int i = 0; i < paths.length; i++)
			{
				XPath path = paths[i];
				_xpaths[i] = path.getXPath();
				_namespaces[i] = path.getNamespaces();
			}
		}
	}

	public String[] getXPathsArray()
	{
		return _xpaths;
	}

	public Map<String, String>[] getNamespacesArray()
	{
		return _namespaces;
	}

	/**
	 * Builds the labelled settings shown for the task: most labels are always present, with empty
	 * values for settings the operation does not use, while the algorithm and key lines appear
	 * only when no policy is named.
	 */
	@Override
	public Map<String, String> getDisplayParameterMap()
	{
		Map<String, String> displayParameterMap = super.getDisplayParameterMap();
		Operation operation = getOperation();
		String encryptionPolicy = "";
		String decryptionPolicy = "";
		String encryptionAlgorithm = "";
		String symmetricKeyMask = "";
		String repeatableText = "";
		String digestAlgorithm = "";
		String signaturePolicy = "";
		String encoderText = "";
		String delimiter = "";
		String multipleValuesText = "";
		boolean usesDelimiter = true;
		// Each case fills only the settings that its operation uses.
		switch (operation)
		{
		case ENCRYPT:
		case DECRYPT:
			encoderText = getEncoder().toString();
			repeatableText = LogUtils.yesNo(isRepeatable());
			if (operation == Operation.ENCRYPT)
			{
				encryptionPolicy = getEncryptionPolicy();
			}
			else
			{
				decryptionPolicy = getDecryptionPolicy();
			}
			// Only one of the two policies was filled above, so both empty means no policy is
			// named and the task's own algorithm and key apply; the key is shown as a fixed mask,
			// never as its text.
			if (StringUtils.isEmpty(encryptionPolicy) && StringUtils.isEmpty(decryptionPolicy))
			{
				encryptionAlgorithm = getEncryptionAlgorithm();
				symmetricKeyMask = "********";
			}
			break;
		case DIGEST:
			digestAlgorithm = getDigestAlgorithm();
			encoderText = getEncoder().toString();
			break;
		case SIGN:
			signaturePolicy = getSignaturePolicy();
			encoderText = getEncoder().toString();
			break;
		case PSEUDONYM:
			encryptionPolicy = getEncryptionPolicy();
			encoderText = getEncoder().toString();
			if (StringUtils.isEmpty(encryptionPolicy))
			{
				symmetricKeyMask = "********";
			}
			break;
		// These operations always show the delimiter and skip the multi-value line below, which
		// stays empty.
		case SPLIT:
		case AGGREGATE:
		case PARENT:
			delimiter = getDelimiter();
			usesDelimiter = false;
			break;
		default:
			break;
		}
		// For the other operations the delimiter is shown only when multi-value parsing is on; for
		// example multipleValues true with "," shows the flag and a comma.
		if (usesDelimiter)
		{
			boolean multipleValues = isMultipleValues();
			multipleValuesText = LogUtils.yesNo(multipleValues);
			if (multipleValues)
			{
				delimiter = getDelimiter();
			}
		}

		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"), ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE", Integer.valueOf(getOnError())));
		
		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_OPERATION"), operation.toString());
		
		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_ENCRYPTION_POLICY"), encryptionPolicy);
		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_DECRYPTION_POLICY"), decryptionPolicy);
		if (!StringUtils.isEmpty(symmetricKeyMask))
		{
			displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_ENCRYPTION_ALGORITHM"), encryptionAlgorithm);
			displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_SYMMETRIC_KEY"), symmetricKeyMask);
		}
		
		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_REPEATABLE"), repeatableText);
		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_DIGEST_ALGORITHM"), digestAlgorithm);
		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_SIGNATURE_POLICY"), signaturePolicy);
		
		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_ENCODER"), encoderText);
		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_CHARSET_ENCODER"), this.getCharsetEncoder().getEncoding());
		
		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_MULTI_VALUE"), multipleValuesText);
		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_DELIMITER"), delimiter);

		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_HEADER_FILTERS"), "");
		for (int i = 0; i < _headerFilters.size(); i++)
		{
			// Each filter adds its entries under a numbered prefix such as "1. ", so entries of
			// different filters get distinct keys.
			displayParameterMap.putAll(_headerFilters.get(i).getDisplayParameterMap(i + 1 + ". "));
		}

		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_ELEMENTS"), "");
		for (int i = 0; i < _paths.length; i++)
		{
			// Labels are numbered from 1; for example the second path gets "2." followed by the
			// localized element label.
			String elementLabel = (i + 1) + "." + ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_ELEMENT");
			displayParameterMap.putAll(_paths[i].getDisplayParameterMap(elementLabel));
		}

		return displayParameterMap;
	}

	/**
	 * PSEUDONYM counts as encrypt mode because it reads the encryption policy and symmetric key.
	 */
	public boolean isEncryptMode()
	{
		Operation operation = getOperation();
		return (Operation.ENCRYPT == operation || Operation.PSEUDONYM == operation);
	}

	public boolean isDecryptMode()
	{
		return (Operation.DECRYPT == getOperation());
	}

	public boolean isSignMode()
	{
		return (Operation.SIGN == getOperation());
	}

	/**
	 * The node pass parses the funnel after the filter pass may have replaced its stream, so for a
	 * streamed document the XPaths see the converted content.
	 */
	@Override
	public void execute(DataFunnel funnel, ProcessState processState) throws ProcessException
	{
		if (SYSTEM_LOG.isDebugEnabled())
		{
			SYSTEM_LOG.fine("TASK_CONVERT_VALUE_OPERATION", getOperation().toString());
		}

		convertAttributes(funnel, processState);
		convertNodes(funnel, processState);
	}

	/**
	 * For each enabled filter, reads the value, converts it according to its runtime type, and
	 * writes back any non-null result; a null result, from an empty value or from the streaming
	 * branch, leaves the header untouched.
	 */
	private void convertAttributes(DataFunnel funnel, ProcessState processState) throws ProcessException
	{
		for (ConvertValueHeaderFilter filter : _headerFilters)
		{
			if (filter.isEnabled())
			{
				final IdentifyHeaderCondition.ValueType valueType = filter.getFilterType();
				final String keyName = filter.getHeaderName();
				final Object value = getValue(valueType, keyName, funnel, processState);
				Object newValue = null;

				// Multi-valued headers arrive as String arrays: AGGREGATE joins them into one
				// string, and every other operation rewrites the non-empty entries of the same
				// array, which is then set back.
				if (value instanceof String[])
				{
					if (getOperation() == Operation.AGGREGATE)
					{
						newValue = aggregate((String[]) value);
					}
					else
					{
						// Each entry is converted in place
						String[] newValueArray = (String[]) value;
						newValue = value;
						for (int i = 0; i < newValueArray.length; i++)
						{
							String s = newValueArray[i];
							if (!StringUtils.isEmpty(s))
							{
								newValueArray[i] = convertToString(s, processState);
							}
						}
					}
				}
				else if (value instanceof byte[] && !isMultipleValues())
				{
					byte[] valueBytes = (byte[]) value;
					// An empty byte array is left as it is, since newValue stays null.
					if (valueBytes.length > 0)
					{
						newValue = convertValue(valueBytes, processState);
					}
				}
				else if (value instanceof DataFunnel)
				{
					// The funnel's stream is replaced, so there is no value to set
					convertValue((DataFunnel) value, processState);
				}
				else
				{
					// Any other value is turned into text by Identify and converted only if that
					// text is not empty.
					String s = Identify.convertObjectToString(valueType, keyName, value);
					if (!StringUtils.isEmpty(s))
					{
						newValue = convert(s, processState);
					}
				}

				if (newValue != null)
				{
					// The log string is supplied as a lambda, so it is only built if
					// ProtocolHeaderMapper calls it.
					ProtocolHeaderMapper.setValue(() -> ProtocolHeaderMapper.getLogString(valueType, keyName), valueType, keyName, newValue, funnel, processState);
				}
			}
		}
	}

	/**
	 * Returns the funnel itself for the DOCUMENT type only when ENCRYPT or DECRYPT runs in
	 * single-value, non-repeatable mode, so the whole body is streamed with its header; in every
	 * other case Identify supplies the value.
	 */
	private Object getValue(IdentifyHeaderCondition.ValueType valueType, String keyName, DataFunnel funnel, ProcessState processState) throws ProcessException
	{
		Operation operation = getOperation();
		Object value;
		if (valueType == IdentifyHeaderCondition.ValueType.DOCUMENT && funnel != null && (operation == Operation.ENCRYPT || operation == Operation.DECRYPT) && !isMultipleValues() && !isRepeatable())
		{
			// The whole document is encrypted or decrypted as a stream
			value = funnel;
		}
		else
		{
			value = Identify.getValueObject(valueType, keyName, funnel, processState);
		}
		return value;
	}

	public CharsetEncoding getCharsetEncoder()
	{
		return _charsetEncoder;
	}

	public void setCharsetEncoder(CharsetEncoding charsetEncoder)
	{
		this._charsetEncoder = charsetEncoder;
	}

	/**
	 * Parses the document once, and only if there are XPaths, applies each XPath in order to the
	 * same DOM, and stores the DOM back on the funnel only when some node changed, so a run that
	 * matches nothing leaves the original stream as it was.
	 */
	private void convertNodes(DataFunnel funnel, ProcessState processState) throws ProcessException
	{
		String[] xpaths = getXPathsArray();
		Map<String, String>[] namespaces = getNamespacesArray();
		Operation operation = getOperation();
		try
		{
			boolean updated = false;

			org.w3c.dom.Document document = null;
			if (xpaths.length > 0)
			{
				document = funnel.parseDocument(processState);
			}

			for (int i = 0; i < xpaths.length; i++)
			{
				// A null expression stops the whole task before later XPaths run; earlier changes
				// to the DOM are not stored, because setDocument has not yet been called.
				if (xpaths[i] == null)
				{
					throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("FSP_NULL_XPATH"));
				}
				// Namespace maps are optional per path; a missing or short array means the XPath
				// is evaluated without a prefix map.
				Map<String, String> namespace = null;
				if (namespaces != null && i < namespaces.length)
				{
					namespace = namespaces[i];
				}
				List<Node> nodes = XmlUtils.selectNodes(document, xpaths[i], namespace);
				int nodesSize = nodes.size();
				if (operation == Operation.SPLIT)
				{
					// Each split value after the first goes into a shallow copy of the element
					for (Node currentNode : nodes)
					{
						short nodeType = currentNode.getNodeType();
						String nodeText = XmlUtils.getNodeText(currentNode);
						Object newValue = convert(nodeText, processState);
						// Only element nodes are split; other node types, and values that do not
						// come back as an array, are left unchanged. Without multi-value mode
						// SPLIT returns an array, but with it convert joins the parts into a
						// string, so nothing is split.
						if (newValue instanceof String[] && nodeType == Node.ELEMENT_NODE)
						{
							String[] newValues = (String[]) newValue;
							int valueCount = newValues.length;
							Node parentNode = currentNode.getParentNode();
							Node sibling = currentNode.getNextSibling();
							// A single value needs no change, so updated is only set for two or
							// more parts; for example "a,b,c" with "," keeps a in the element and
							// adds two copies holding b and c.
							if (valueCount > 1)
							{
								XmlUtils.setNodeText(currentNode, newValues[0]);
								updated = true;
							}
							// Each copy is inserted before the original's old next sibling, or
							// appended when that sibling is null, so copies follow the original in
							// value order; cloneNode(false) copies the element and its attributes
							// but not its children.
							for (int j = 1; j < valueCount; j++)
							{
								Node newNode = currentNode.cloneNode(false);
								parentNode.insertBefore(newNode, sibling);
								XmlUtils.setNodeText(newNode, newValues[j]);
							}
						}
					}
				}
				else if (operation == Operation.AGGREGATE)
				{
					// The first node receives all values, the others are removed
					if (nodesSize > 1)
					{
						updated = true;
						Node firstNode = nodes.get(0);
						List<String> nodeValues = new ArrayList<>(nodesSize);
						for (Node currentNode : nodes)
						{
							nodeValues.add(XmlUtils.getNodeText(currentNode));
							if (currentNode != firstNode)
							{
								XmlUtils.removeNode(currentNode);
							}
						}
						XmlUtils.setNodeText(firstNode, aggregate(nodeValues.toArray(new String[0])));
					}
				}
				else
				{
					// Every matched node's text is replaced in place; empty texts pass through
					// convertToString unchanged.
					if (nodesSize > 0)
					{
						updated = true;
						for (Node currentNode : nodes)
						{
							String nodeText = XmlUtils.getNodeText(currentNode);
							nodeText = convertToString(nodeText, processState);
							XmlUtils.setNodeText(currentNode, nodeText);
						}
					}
				}
			}

			if (updated)
			{
				funnel.setDocument(document);
			}
		}
		catch (ProcessException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ProcessException(e);
		}
	}

	/**
	 * Converts a value and forces the result to text, which is needed wherever the result goes
	 * back into a string slot, such as a node text or an array entry; an empty input is returned
	 * unchanged.
	 */
	private String convertToString(String originalValue, ProcessState processState) throws ProcessException
	{
		String newValue = originalValue;
		if (!StringUtils.isEmpty(originalValue))
		{
			Object returnValue = convert(originalValue, processState);
			newValue = Identify.convertObjectToString(() -> "", returnValue);
		}
		return newValue;
	}

	/**
	 * Without multi-value mode, or when the delimiter does not occur, the whole value goes to
	 * convertValue and may come back as a non-string, such as a String array from SPLIT or bytes
	 * from encoder NONE. Otherwise each part between matches is converted to text and the matched
	 * delimiter text is copied between them, so UPPERCASE on "a;b" with ";" gives "A;B".
	 */
	private Object convert(String originalValue, ProcessState processState) throws ProcessException
	{
		Object converted = null;

		if (isMultipleValues())
		{
			// Convert each part between delimiters and keep the delimiters as they are
			Pattern pattern = Pattern.compile(getDelimiter());
			Matcher matcher = pattern.matcher(originalValue);
			boolean patternFound = matcher.find();
			if (patternFound)
			{
				StringBuilder builder = new StringBuilder();
				int start = 0;
				while (patternFound)
				{
					int delimEnd = matcher.end();
					int delimStart = matcher.start();
					String value = originalValue.substring(start, delimStart);
					value = convertValueToString(value, processState);
					builder.append(value);
					String delim = matcher.group();
					builder.append(delim);
					start = delimEnd;
					patternFound = matcher.find();
				}
				// The text after the last match is converted too, so a trailing delimiter adds an
				// empty part, which convertValueToString passes through unchanged.
				builder.append(convertValueToString(originalValue.substring(start), processState));
				converted = builder.toString();
			}
		}

		if (converted == null)
		{
			converted = convertValue(originalValue, processState);
		}

		return converted;
	}

	/**
	 * Like convertToString but without the multi-value step, so each delimited part is converted
	 * exactly once; empty parts are returned unchanged.
	 */
	private String convertValueToString(String originalValue, ProcessState processState) throws ProcessException
	{
		if (!StringUtils.isEmpty(originalValue))
		{
			Object converted = convertValue(originalValue, processState);
			return Identify.convertObjectToString(() -> "", converted);
		}
		return originalValue;
	}

	/**
	 * Dispatches the string form of a value to the chosen operation; the return type varies by
	 * operation, so callers either keep it as an object or pass it through convertObjectToString.
	 */
	private Object convertValue(String originalValue, ProcessState processState) throws ProcessException
	{
		Operation operation = getOperation();
		CharsetEncoding charsetEncoding = this.getCharsetEncoder();
		Object returnValue;
		switch (operation)
		{
		case ENCRYPT:
			returnValue = encrypt(originalValue, processState);
			break;
		case DECRYPT:
			returnValue = decrypt(originalValue);
			break;
		case DIGEST:
			returnValue = digest(originalValue);
			break;
		case SIGN:
			returnValue = sign(originalValue);
			break;
		case PSEUDONYM:
			returnValue = pseudonym(originalValue);
			break;
		case SPLIT:
			// The limit -1 keeps trailing empty parts; for example "a,,b," gives four entries: a,
			// an empty one, b and another empty one.
			returnValue = originalValue.split(getDelimiter(), -1);
			break;
		case AGGREGATE:
			// A single string has nothing to join; joining happens over arrays in
			// convertAttributes and over nodes in convertNodes.
			returnValue = originalValue;
			break;
		case PARENT:
			returnValue = parent(originalValue);
			break;
		case BASE64_DECODE:
			returnValue = Base64Codec.decodeLenient(originalValue, false);
			break;
		case URL_DECODE:
			returnValue = PathDecoder.decode(originalValue);
			break;
		// Text is first turned into bytes with the configured charset, so the same text gives
		// different Base64 under UTF-8 and UTF-16LE.
		case BASE64_ENCODE:
			returnValue = Base64Codec.encodeToString(StringUtils.getBytes(originalValue, charsetEncoding.getEncoding()));
			break;
		case BASE64_ENCODE_NO_WRAP:
			returnValue = Base64Codec.encodeChunked(StringUtils.getBytes(originalValue, charsetEncoding.getEncoding()), 0);
			break;
		case URL_ENCODE:
			// URL encoding always uses UTF-8, whatever charset is configured.
			returnValue = UrlEncoder.encodeUtf8(originalValue);
			break;
		case HEX_BINARY_DECODE:
			returnValue = HexCodec.decode(originalValue);
			break;
		case HEX_BINARY_ENCODE:
			returnValue = HexCodec.encode(StringUtils.getBytes(originalValue, charsetEncoding.getEncoding()));
			break;
		case UPPERCASE:
			returnValue = originalValue.toUpperCase();
			break;
		case LOWERCASE:
			returnValue = originalValue.toLowerCase();
			break;
		default:
			throw new IllegalArgumentException("Unknown operation");
		}

		return returnValue;
	}

	/**
	 * Operations that consume bytes work on them directly. DECRYPT reads raw cipher text only when
	 * the encoder is NONE; otherwise the bytes are charset text holding Base64 or hex. Every
	 * remaining operation works on the bytes decoded as text.
	 */
	private Object convertValue(byte[] originalValue, ProcessState processState) throws ProcessException
	{
		Operation operation = getOperation();
		Object returnValue;
		switch (operation)
		{
		case ENCRYPT:
			returnValue = encrypt(originalValue, processState);
			break;
		case DECRYPT:
			if (getEncoder() == Encoder.NONE)
			{
				returnValue = decrypt(originalValue);
			}
			else
			{
				returnValue = decrypt(StringUtils.newString(originalValue, _charsetEncoder.getEncoding()));
			}
			break;
		case DIGEST:
			returnValue = digest(originalValue);
			break;
		case SIGN:
			returnValue = sign(originalValue);
			break;
		case PSEUDONYM:
			returnValue = pseudonym(originalValue);
			break;
		case BASE64_ENCODE:
			returnValue = Base64Codec.encodeToString(originalValue);
			break;
		case BASE64_ENCODE_NO_WRAP:
			returnValue = Base64Codec.encodeChunked(originalValue, 0);
			break;
		case HEX_BINARY_ENCODE:
			returnValue = HexCodec.encode(originalValue);
			break;
		default:
			returnValue = convertValue(StringUtils.newString(originalValue, _charsetEncoder.getEncoding()), processState);
			break;
		}

		return returnValue;
	}

	/**
	 * Whole-stream conversion exists only for ENCRYPT and DECRYPT, the cases for which getValue
	 * hands over the funnel; any other operation throws UnsupportedOperationException.
	 */
	private void convertValue(DataFunnel funnel, ProcessState processState) throws ProcessException
	{
		Operation operation = getOperation();
		switch (operation)
		{
		case ENCRYPT:
			encrypt(funnel, processState);
			break;
		case DECRYPT:
			decrypt(funnel);
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static void checkPolicyNull(Object policy, String policyName) throws ProcessException
	{
		if (policy == null)
		{
			LogUtils.failProcess("FSP_POLICY_NOT_FOUND", policyName);
		}
	}

	/**
	 * A policy that accepts any algorithm gives no single algorithm from which to build the cipher
	 * or size the header, so it is refused with an error.
	 */
	private static void checkAllowAny(boolean allowAny) throws ProcessException
	{
		if (allowAny)
		{
			error("TASK_CONVERT_VALUE_NO_ALGORITHM");
		}
	}

	/**
	 * Repeatable mode is refused in FIPS mode and for any key algorithm that KeyResolver does not
	 * class as symmetric.
	 */
	private static void checkRepeatable(boolean repeatable, String encryptionAlgorithm) throws ProcessException
	{
		if (FipsManager.getInstance().isFipsMode() && repeatable)
		{
			error("TASK_CONVERT_VALUE_FIPS_NOT_REPEATABLE");
		}
		if (!KeyResolver.isSymmetricAlgorithm(encryptionAlgorithm) && repeatable)
		{
			error("TASK_CONVERT_VALUE_RSA_NOT_REPEATABLE");
		}
	}

	/**
	 * With a policy, PSEUDONYM needs the key wrapping algorithm to be exactly AES-256, matching
	 * the AES-256 used when no policy is named.
	 */
	private static void checkAes256(String keyWrappingAlgorithm) throws ProcessException
	{
		if (!"AES-256".equals(keyWrappingAlgorithm))
		{
			LogUtils.failProcess("TASK_CONVERT_VALUE_AES256", keyWrappingAlgorithm);
		}
	}

	/**
	 * Logs the message key and then throws, so callers never continue past it.
	 */
	private static void error(String messageKey) throws ProcessException
	{
		SYSTEM_LOG.error(messageKey);
		throw new ProcessException(ResourceBundleWrapper.LOGGING.getString(messageKey));
	}

	private Object encrypt(String text, ProcessState processState) throws ProcessException
	{
		return encrypt(StringUtils.getBytes(text, this.getCharsetEncoder().getEncoding()), processState);
	}

	/**
	 * Builds fresh settings per value and encrypts in one doFinal call. getDecryptionParams reads
	 * the two header fields in the same order they are written here, so reordering them breaks
	 * decryption of the result.
	 */
	private Object encrypt(byte[] data, ProcessState processState) throws ProcessException
	{
		try
		{
			CipherSettings settings = getEncryptionParams(processState);
			Cipher cipher = settings.createCipher();
			settings.initCipher(cipher);

			byte[] result = cipher.doFinal(data);

			boolean addHeader = !isRepeatable();
			if (addHeader)
			{
				// Header: encrypted key, then the IV, then the cipher text
				ByteArrayOutputStream encryptedOutputStream = new ByteArrayOutputStream();
				encryptedOutputStream.write(settings.getIv());
				encryptedOutputStream.write(cipher.getIV());
				encryptedOutputStream.write(result);
				result = encryptedOutputStream.toByteArray();
			}

			// The result is text for BASE64, BASE64_NOWRAP and HEX, and raw bytes for NONE.
			return encode(result);
		}
		catch (Exception e)
		{
			throw new ProcessException(e);
		}
	}

	/**
	 * Replaces the funnel's stream with a wrapped one instead of encrypting in memory, so the
	 * output length must be computed up front and set as the byte count.
	 */
	private void encrypt(DataFunnel funnel, ProcessState processState) throws ProcessException
	{
		try
		{
			CipherSettings settings = getEncryptionParams(processState);
			Cipher cipher = settings.createCipher();
			int blockSize = cipher.getBlockSize();
			boolean addHeader = !isRepeatable();
			long byteCount = funnel.getSize();

			byte[] header = null;
			long encryptedLength;
			// Example with 16-byte blocks: 20 input bytes give 20 / 16 * 16 + 16 = 32, and 32
			// bytes give 48, because a full padding block is added; under GCM, 20 bytes give 20 +
			// 128 / 8 = 36.
			if (blockSize > 0)
			{
				// Length after padding to the next full block; GCM adds its tag instead
				encryptedLength = settings.getTransformation().contains("/GCM/") ? byteCount + GCM_TAG_BIT_LENGTH / 8 : byteCount / blockSize * blockSize + blockSize;
			}
			else
			{
				// A cipher with no block size outputs as many bytes as the key size taken from the
				// settings.
				encryptedLength = settings.getKeySizeBytes();
			}
			if (addHeader)
			{
				// The header is built once here and handed to the stream; initCipher runs first so
				// that getIV returns the IV the cipher now uses.
				ByteArrayOutputStream encryptedOutputStream = new ByteArrayOutputStream();
				settings.initCipher(cipher);
				encryptedOutputStream.write(settings.getIv());
				encryptedOutputStream.write(cipher.getIV());
				header = encryptedOutputStream.toByteArray();
				encryptedLength += header.length;
			}

			// The wrapped stream starts at offset 0 and covers encryptedLength bytes, header
			// included, drawn from the funnel's current stream.
			InputStream dataStream = new DecryptedRangeStream(funnel.getStream(), 0L, encryptedLength, settings, header);

			setInputStream(funnel, dataStream, encryptedLength);
		}
		catch (Exception e)
		{
			throw new ProcessException(e);
		}
	}

	/**
	 * Stream and byte count are set together, so later readers of the funnel see a length that
	 * matches the new content.
	 */
	private static void setInputStream(DataFunnel funnel, InputStream inputStream, long byteCount)
	{
		funnel.setStream(inputStream);
		funnel.setByteCount(byteCount);
		if (SYSTEM_LOG.isDebugEnabled())
		{
			SYSTEM_LOG.debug("TASK_CONVERT_VALUE_CONVERTING_DOCUMENT");
		}
	}

	/**
	 * With no policy, the task's algorithm serves as both key and data algorithm, and its own key
	 * text is used. With a policy, the policy's key wrapping algorithm and key apply, and
	 * repeatable mode encrypts data directly with the key wrapping algorithm instead of the
	 * policy's data algorithm.
	 */
	private CipherSettings getEncryptionParams(ProcessState processState) throws ProcessException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException
	{
		SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
		String encryptionPolicyName = getEncryptionPolicy();
		boolean repeatable = isRepeatable();

		EncryptionPolicy policy;
		String encryptionAlgorithm;
		String keyAlgorithm;
		String symmetricKey;
		if (StringUtils.isEmpty(encryptionPolicyName))
		{
			policy = null;
			keyAlgorithm = encryptionAlgorithm = getEncryptionAlgorithm();

			symmetricKey = getSymmetricKey();
		}
		else
		{
			policy = securityPolicyManager.getEncryptionPolicy(encryptionPolicyName);
			checkPolicyNull(policy, encryptionPolicyName);
			keyAlgorithm = policy.getKeyWrappingAlgorithm();
			symmetricKey = policy.getSymmetricKey();
			encryptionAlgorithm = repeatable ? keyAlgorithm : policy.getAlgorithm();
		}

		return getEncryptionParams(policy, keyAlgorithm, encryptionAlgorithm, symmetricKey, repeatable, processState);
	}

	/**
	 * With no policy, or in repeatable mode, the configured key encrypts the data and the key part
	 * of the header is empty; otherwise a new session key for the data algorithm is generated per
	 * call and wrapped with the configured key. An IV is written when the mode is non-repeatable
	 * or the constant-IV preference is on.
	 */
	public static CipherSettings getEncryptionParams(EncryptionPolicy policy, String keyAlgorithm, String encryptionAlgorithm, String symmetricKey, boolean repeatable, ProcessState processState)
			throws ProcessException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException
	{
		boolean useConstantIv = isUseConstantIv();
		boolean writeIv = !repeatable || useConstantIv;
		checkRepeatable(repeatable, keyAlgorithm);
		String jceAlgorithm = getJceEncryptionAlgorithm(encryptionAlgorithm, repeatable, useConstantIv);
		Key configuredKey = KeyResolver.resolveKeyForAlgorithm(policy, keyAlgorithm, symmetricKey, processState);
		Key encryptionKey;
		byte[] encryptedKey;
		if (repeatable || policy == null)
		{
			encryptionKey = configuredKey;

			encryptedKey = new byte[0];
		}
		else
		{
			// A fresh session key is generated and wrapped with the configured key
			encryptionKey = generateKey(encryptionAlgorithm);

			encryptedKey = encryptKey(encryptionKey, keyAlgorithm, configuredKey);
		}
		return new CipherSettings(encryptionAlgorithm, jceAlgorithm, Cipher.ENCRYPT_MODE, encryptionKey, encryptedKey, writeIv, useConstantIv);
	}

	/**
	 * Reads the constant-IV flag from the shared user preferences on every call, so a change there
	 * affects the next conversion.
	 */
	private static boolean isUseConstantIv()
	{
		return UserPreferencesManager.getInstance().getUserPreferences("UserPreferences").isUseConstantIv();
	}

	/**
	 * Borrows a pooled key generator and random source from SoapEncryptor and returns both in
	 * finally, even when init or generation fails.
	 */
	static Key generateKey(String encryptionAlgorithm) throws ProcessException, NoSuchAlgorithmException
	{
		SoapEncryptor encryptor = SoapEncryptor.getInstance();
		String cipherUri = SecurityPolicyManager.getCipherUri(encryptionAlgorithm);
		int keySize = getKeySize(encryptionAlgorithm, true);

		KeyGenerator generator = null;
		SecureRandom secureRandom = null;
		try
		{
			generator = encryptor.borrowKeyGenerator(cipherUri);
			secureRandom = encryptor.borrowSecureRandom();
			generator.init(keySize, secureRandom);
			return generator.generateKey();
		}
		finally
		{
			encryptor.returnSecureRandom(secureRandom);
			encryptor.returnKeyGenerator(generator, cipherUri);
		}
	}

	/**
	 * Key length in bits comes from the cipher URI, and a length of 0 or less means the algorithm
	 * is unsupported. For 3DES, key generation uses 168 bits, while reading a wrapped key uses the
	 * mapped length.
	 */
	static int getKeySize(String encryptionAlgorithm, boolean generate) throws ProcessException
	{
		int keySize = JCEMapper.getKeyLengthFromURI(SecurityPolicyManager.getCipherUri(encryptionAlgorithm));
		if (keySize <= 0)
		{
			LogUtils.failProcess("EN_UNSUPPORTED_BLOCK_ALG", encryptionAlgorithm);
		}
		else if (generate && "3DES".equals(encryptionAlgorithm))
		{
			keySize = 168;
		}
		return keySize;
	}

	/**
	 * A symmetric key algorithm wraps the session key with the cipher's wrap mode; RSA instead
	 * encrypts the encoded key bytes, using OAEP parameters for RSA-OAEP and a borrowed random
	 * source that is returned in finally.
	 */
	private static byte[] encryptKey(Key key, String keyAlgorithm, Key configuredKey) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException
	{
		SoapEncryptor encryptor = SoapEncryptor.getInstance();
		String jceAlgorithm = getJceKeyWrappingAlgorithm(keyAlgorithm);
		Cipher cipher = Cipher.getInstance(jceAlgorithm);
		byte[] result;
		SecureRandom secureRandom = null;
		if (KeyResolver.isSymmetricAlgorithm(keyAlgorithm))
		{
			cipher.init(Cipher.WRAP_MODE, configuredKey);
			result = cipher.wrap(key);
		}
		else
		{
			try
			{
				secureRandom = encryptor.borrowSecureRandom();
				if ("RSA-OAEP".equals(keyAlgorithm))
				{
					cipher.init(Cipher.ENCRYPT_MODE, configuredKey, oaepParameters(), secureRandom);
				}
				else
				{
					cipher.init(Cipher.ENCRYPT_MODE, configuredKey, secureRandom);
				}
				result = cipher.doFinal(key.getEncoded());

			}
			finally
			{
				encryptor.returnSecureRandom(secureRandom);
			}
		}

		return result;
	}

	/**
	 * Reverses encryptKey with the same key algorithm: symmetric wrapping is unwrapped as a secret
	 * key named for the data algorithm, and RSA output bytes are taken as raw key material.
	 */
	private static Key decryptKey(byte[] encryptedKey, String keyAlgorithm, String encryptionAlgorithm, Key configuredKey)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
	{
		String jceAlgorithm = getJceKeyWrappingAlgorithm(keyAlgorithm);
		String jceKeyName = KeyResolver.toJceKeyAlgorithm(encryptionAlgorithm);
		Cipher cipher = Cipher.getInstance(jceAlgorithm);
		Key decryptedKey;
		if (KeyResolver.isSymmetricAlgorithm(keyAlgorithm))
		{
			cipher.init(Cipher.UNWRAP_MODE, configuredKey);

			decryptedKey = cipher.unwrap(encryptedKey, jceKeyName, Cipher.SECRET_KEY);
		}
		else
		{
			if ("RSA-OAEP".equals(keyAlgorithm))
			{
				cipher.init(Cipher.DECRYPT_MODE, configuredKey, oaepParameters());
			}
			else
			{
				cipher.init(Cipher.DECRYPT_MODE, configuredKey);
			}
			byte[] rsaKeyBytes = cipher.doFinal(encryptedKey);

			decryptedKey = new SecretKeySpec(rsaKeyBytes, jceKeyName);
		}
		return decryptedKey;
	}

	/** No explicit OAEP parameters; the provider's defaults apply. */
	static OAEPParameterSpec oaepParameters()
	{
		return null;
	}

	/**
	 * Needs a non-null policy, since the alias comes from it.
	 */
	static FSTrustedKeyPair getKeyPair(DecryptionPolicy policy) throws ProcessException
	{
		return getKeyPair(policy.getKeyPairAlias());
	}

	/**
	 * Looks up the active key pair for the alias; in FIPS mode only the first certificate of the
	 * chain is validated, and a null chain skips the check.
	 */
	private static FSTrustedKeyPair getKeyPair(String keyPairAlias) throws ProcessException
	{
		PKIManager pkiManager = PKIManager.getInstance();
		FSTrustedKeyPair fsKeyPair = pkiManager.getActiveFSTrustedKeyPair(keyPairAlias);
		if (fsKeyPair == null)
		{
			LogUtils.failProcess("EN_NO_KEY", keyPairAlias);
		}
		if (FipsManager.getInstance().isFipsMode())
		{
			// In FIPS mode the key pair's certificate must pass validation
			Certificate[] certificateChain = pkiManager.getCertificateChain(keyPairAlias);
			try
			{
				if (certificateChain != null)
				{
					PKIKeyStoreUtils.validateCertificate((X509Certificate) certificateChain[0]);
				}
			}
			catch (CertificateException e)
			{
				throw new ProcessException(e);
			}
		}
		return fsKeyPair;
	}

	/**
	 * NONE has no text form to decode, so it fails with a message, and both Base64 variants use
	 * the same decoder.
	 */
	private byte[] decode(String text) throws ProcessException
	{
		byte[] data;
		switch (getEncoder())
		{
		case HEX:
			data = HexCodec.decode(text);
			break;
		case NONE:
			throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_DECODE_FAILED"));
		default:
			data = Base64Codec.decode(text);
			break;
		}

		return data;
	}

	private Object encode(byte[] data)
	{
		Object returnValue;
		switch (getEncoder())
		{
		case HEX:
			returnValue = HexCodec.encode(data);
			break;
		case NONE:
			returnValue = data;
			break;
		case BASE64_NOWRAP:
			returnValue = Base64Codec.encodeChunked(data, 0);
			break;
		default:
			returnValue = Base64Codec.encodeToString(data);
			break;
		}

		return returnValue;
	}

	private byte[] decrypt(String encryptedBase64Text) throws ProcessException
	{
		return decrypt(decode(encryptedBase64Text));
	}

	/**
	 * Reads the key and IV from the front of the array through a stream, then decrypts the bytes
	 * after the header in one call; every failure becomes a ProcessException with the
	 * decrypt-failed message.
	 */
	private byte[] decrypt(byte[] encryptedData) throws ProcessException
	{
		try
		{
			CipherSettings settings = getDecryptionParams(new DecryptingInputStream(new ByteArrayInputStream(encryptedData)));

			Cipher cipher = settings.createCipher();
			int headerSize = settings.getHeaderSize();
			int byteCount = encryptedData.length - headerSize;

			settings.initCipher(cipher);

			byte[] output = cipher.doFinal(encryptedData, headerSize, byteCount);
			// Without padding, RSA output keeps leading zero bytes, which unpadRsa removes; the
			// transformation name is compared ignoring case.
			if (settings.getTransformation().equalsIgnoreCase("RSA/ECB/NOPADDING"))
			{
				output = unpadRsa(output);
			}

			return output;
		}
		catch (Exception e)
		{
			throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_DECRYPT_FAILED"), e);
		}
	}

	/**
	 * Reads only the header through a DecryptingInputStream to build the settings. Then the
	 * funnel's stream is replaced by one over a new funnel stream that starts after headerSize and
	 * covers the remaining size minus headerSize bytes. The header reader is closed in finally
	 * either way.
	 */
	private void decrypt(DataFunnel funnel) throws ProcessException
	{
		DecryptionStream decryptionStream = null;
		try
		{
			InputStream inputStream = funnel.getStream();
			decryptionStream = new DecryptingInputStream(inputStream);
			CipherSettings settings = getDecryptionParams(decryptionStream);
			int headerSize = settings.getHeaderSize();
			long byteCount = funnel.getSize() - headerSize;

			InputStream dataStream = new DecryptedRangeStream(funnel.getStream(), headerSize, byteCount, settings, null);

			setInputStream(funnel, dataStream, byteCount);

		}
		catch (Exception e)
		{
			throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_DECRYPT_FAILED"), e);
		}
		finally
		{
			if (decryptionStream != null)
			{
				decryptionStream.close();
			}
		}
	}

	/**
	 * Chooses algorithms and key source as the encrypting side does, and refuses policies that
	 * allow any key wrapping algorithm or, outside repeatable mode, any data algorithm.
	 */
	private CipherSettings getDecryptionParams(DecryptionStream decryptionStream) throws ProcessException, IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException
	{
		SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
		String decryptionPolicyName = getDecryptionPolicy();
		boolean repeatable = isRepeatable();

		DecryptionPolicy policy;
		String keyAlgorithm;
		String encryptionAlgorithm;
		String symmetricKey;
		if (StringUtils.isEmpty(decryptionPolicyName))
		{
			policy = null;
			keyAlgorithm = encryptionAlgorithm = getEncryptionAlgorithm();

			symmetricKey = getSymmetricKey();
		}
		else
		{
			policy = securityPolicyManager.getDecryptionPolicy(decryptionPolicyName);
			checkPolicyNull(policy, decryptionPolicyName);

			keyAlgorithm = policy.getKeyWrappingAlgorithm();
			checkAllowAny(policy.isAllowAnyKeyWrappingAlgorithm());

			symmetricKey = policy.getSymmetricKey();
			if (repeatable)
			{
				encryptionAlgorithm = keyAlgorithm;
			}
			else
			{
				encryptionAlgorithm = policy.getAlgorithm();
				checkAllowAny(policy.isAllowAnyAlgorithm());
			}
		}

		return getDecryptionParams(policy, keyAlgorithm, encryptionAlgorithm, symmetricKey, repeatable, decryptionStream);
	}

	/**
	 * Builds the decryption settings, reading the encrypted key and the IV from the stream when they are present.
	 */
	public static CipherSettings getDecryptionParams(DecryptionPolicy policy, String keyAlgorithm, String encryptionAlgorithm, String symmetricKey, boolean repeatable, DecryptionStream decryptionStream)
			throws ProcessException, IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException
	{

		// Reads the header in the order encrypt wrote it: first the wrapped key when a policy is
		// used outside repeatable mode, then the IV when not repeatable.
		boolean useConstantIv = isUseConstantIv();
		boolean readIv = !repeatable;
		checkRepeatable(repeatable, keyAlgorithm);
		String jceAlgorithm = getJceEncryptionAlgorithm(encryptionAlgorithm, repeatable, useConstantIv);
		FSTrustedKeyPair fsKeyPair = null;
		Key configuredKey;
		// A symmetric key algorithm takes its key from the key text; any other uses the policy's
		// key pair and so needs a non-null policy.
		if (KeyResolver.isSymmetricAlgorithm(keyAlgorithm))
		{
			fsKeyPair = null;
			configuredKey = KeyResolver.createSecretKey(symmetricKey, keyAlgorithm);
		}
		else
		{
			fsKeyPair = getKeyPair(policy);
			configuredKey = fsKeyPair.getPrivateKey();
		}

		Key decryptionKey;
		byte[] encryptedKey;
		if (repeatable || policy == null)
		{
			decryptionKey = configuredKey;
			encryptedKey = null;
		}
		else
		{
			int keySize = getKeySize(encryptionAlgorithm, false);
			// The wrapped key's length is derived rather than stored; for example a 256-bit data
			// key wrapped with a symmetric algorithm takes 32 + 8 = 40 bytes.
			int encryptedKeySize = getEncryptedKeySize(keySize, keyAlgorithm, fsKeyPair);
			encryptedKey = decryptionStream.readBytes(encryptedKeySize);
			decryptionKey = decryptKey(encryptedKey, keyAlgorithm, encryptionAlgorithm, configuredKey);
		}

		CipherSettings settings = new CipherSettings(encryptionAlgorithm, jceAlgorithm, Cipher.DECRYPT_MODE, decryptionKey, encryptedKey, readIv, useConstantIv);
		if (readIv)
		{
			Cipher cipher = settings.createCipher();

			// GCM algorithms read a 12-byte IV; others read one cipher block, such as 16 bytes for
			// AES.
			int ivSize = isGcmAlgorithm(encryptionAlgorithm) ? GCM_BLOCK_SIZE : cipher.getBlockSize();
			settings.setIv(decryptionStream.readBytes(ivSize));
		}
		return settings;
	}

	/**
	 * Adds 16 bytes to the key bytes for 3DES and 8 for other symmetric wrapping; for key pairs
	 * the length is the RSA modulus length, so a 2048-bit pair gives 256 bytes whatever the data
	 * key size.
	 */
	private static int getEncryptedKeySize(int keySize, String keyAlgorithm, FSTrusted fsKeyPair)
	{
		int size = (int) BinaryDataUnit.BITS.toBytes(keySize);
		if ("3DES".equals(keyAlgorithm))
		{
			size += 16;
		}
		else if (KeyResolver.isSymmetricAlgorithm(keyAlgorithm))
		{
			size += 8;
		}
		else
		{
			// With RSA the wrapped key is as long as the RSA modulus
			size = (int) BinaryDataUnit.BITS.toBytes(fsKeyPair.getKeySize());
		}
		return size;
	}

	/**
	 * Maps the algorithm to a JCE transformation; repeatable mode rewrites mode and padding, so
	 * AES becomes AES/ECB/PKCS5Padding, or AES/CBC/NoPadding with the constant-IV preference.
	 */
	private static String getJceEncryptionAlgorithm(String encryptionAlgorithm, boolean repeatable, boolean useConstantIv)
	{
		String algorithm;
		String padding;
		if (KeyResolver.isSymmetricAlgorithm(encryptionAlgorithm))
		{
			algorithm = getJceEncryptionAlgorithm(encryptionAlgorithm);
			padding = "PKCS5Padding";
		}
		else
		{
			algorithm = getJceKeyWrappingAlgorithm(encryptionAlgorithm);
			padding = "NoPadding";
		}
		if (repeatable)
		{
			algorithm = updateAlgorithm(algorithm, useConstantIv ? "CBC" : "ECB", useConstantIv ? "NoPadding" : padding);
		}
		return algorithm;
	}

	static String getJceEncryptionAlgorithm(String encryptionAlgorithm)
	{
		return JCEMapper.translateURItoJCEID(SecurityPolicyManager.getCipherUri(encryptionAlgorithm));
	}

	static String getJceKeyWrappingAlgorithm(String keyWrappingAlgorithm)
	{
		return JCEMapper.translateURItoJCEID(SecurityPolicyManager.getKeyWrapUri(keyWrappingAlgorithm));
	}

	/**
	 * Example: "AES/CBC/PKCS5Padding" with ECB and NoPadding gives "AES/ECB/NoPadding", and a bare
	 * "RSA" gives "RSA/ECB/NoPadding".
	 */
	static String updateAlgorithm(String transformation, String mode, String padding)
	{
		StringBuilder builder = new StringBuilder();

		// Keep only the algorithm name and replace mode and padding
		int slashIndex = transformation.indexOf('/');
		String algorithmName;
		if (slashIndex >= 0)
		{
			algorithmName = transformation.substring(0, slashIndex);
		}
		else
		{
			algorithmName = transformation;
		}
		builder.append(algorithmName);
		builder.append('/').append(mode).append('/').append(padding);
		return builder.toString();
	}

	/** Strips the leading zero bytes left by decryption without padding. */
	public static byte[] unpadRsa(byte[] data)
	{
		// Example: 0, 0, 5, 7 gives 5, 7; an all-zero array gives an empty one, and an array with
		// no leading zero is returned as the same object.
		int start = 0;
		while (start < data.length && data[start] == 0)
			start++;
		final byte[] result;
		if (start > 0)
		{
			result = Arrays.copyOfRange(data, start, data.length);
		}
		else
		{
			result = data;
		}
		return result;
	}

	private Object digest(String text) throws ProcessException
	{
		return digest(StringUtils.getBytes(text, this.getCharsetEncoder().getEncoding()));
	}

	/**
	 * The algorithm name goes straight to MessageDigest; an unknown name surfaces as a
	 * ProcessException.
	 */
	private Object digest(byte[] data) throws ProcessException
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance(getDigestAlgorithm());
			return encode(digest.digest(data));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new ProcessException(e);
		}
	}

	private Object sign(String text) throws ProcessException
	{
		return sign(StringUtils.getBytes(text, this.getCharsetEncoder().getEncoding()));
	}

	/**
	 * The policy is fetched and checked outside the try, so a missing policy is reported directly
	 * rather than wrapped. A symmetric policy computes a MAC with its Base64 key; otherwise the
	 * policy's key pair signs, and the task's encoder encodes the result.
	 */
	private Object sign(byte[] data) throws ProcessException
	{
		SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
		String signaturePolicyName = getSignaturePolicy();
		SignaturePolicy signaturePolicy = securityPolicyManager.getSignaturePolicy(signaturePolicyName);
		checkPolicyNull(signaturePolicy, signaturePolicyName);
		byte[] signed;
		try
		{
			String algorithm = getJceSignatureAlgorithm(signaturePolicy.getAlgorithm());
			if (signaturePolicy.isSymmetricKey())
			{
				Mac mac = Mac.getInstance(algorithm);
				byte[] keyBytes = Base64Codec.decode(signaturePolicy.getSymmetricKey());
				SecretKey secretKey = new SecretKeySpec(keyBytes, algorithm);
				mac.init(secretKey);
				signed = mac.doFinal(data);
			}
			else
			{
				FSTrustedKeyPair fsKeyPair = getKeyPair(signaturePolicy.getKeyPairAlias());
				PrivateKey privateKey = fsKeyPair.getPrivateKey();
				java.security.Signature signature = java.security.Signature.getInstance(algorithm);
				signature.initSign(privateKey);
				signature.update(data);
				signed = signature.sign();
			}
		}
		catch (Exception e)
		{
			throw new ProcessException(e);
		}
		return encode(signed);
	}

	private static String getJceSignatureAlgorithm(String algorithm)
	{
		return JCEMapper.translateURItoJCEID(SecurityPolicyManager.getSignatureUri(algorithm));
	}

	private Object pseudonym(String text) throws ProcessException
	{
		return pseudonym(StringUtils.getBytes(text, this.getCharsetEncoder().getEncoding()));
	}

	/**
	 * Digests the value, encrypts that digest with AES in ECB without padding, and digests the
	 * cipher text again, so the same input and key always give the same result. Without padding,
	 * the digest length must be a whole number of 16-byte AES blocks, such as the 32 bytes from
	 * SHA-256.
	 */
	private Object pseudonym(byte[] data) throws ProcessException
	{
		SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
		String encryptionPolicyName = getEncryptionPolicy();
		EncryptionPolicy encryptionPolicy = null;
		if (!StringUtils.isEmpty(encryptionPolicyName))
		{
			encryptionPolicy = securityPolicyManager.getEncryptionPolicy(encryptionPolicyName);
			checkPolicyNull(encryptionPolicy, encryptionPolicyName);
		}

		String keyWrappingAlgorithm;
		String symmetricKey;
		// Without a policy, the task's key text is always treated as an AES-256 key.
		if (encryptionPolicy == null)
		{
			keyWrappingAlgorithm = "AES-256";
			symmetricKey = getSymmetricKey();

		}
		else
		{
			keyWrappingAlgorithm = encryptionPolicy.getKeyWrappingAlgorithm();
			checkAes256(keyWrappingAlgorithm);

			symmetricKey = encryptionPolicy.getSymmetricKey();
		}

		try
		{
			// Digest the value
			MessageDigest digest = MessageDigest.getInstance(getDigestAlgorithm());
			byte[] digested = digest.digest(data);

			// Encrypt the digest with the symmetric key
			Cipher cipher = Cipher.getInstance(updateAlgorithm(getJceEncryptionAlgorithm(keyWrappingAlgorithm), "ECB", "NoPadding"));
			cipher.init(Cipher.ENCRYPT_MODE, KeyResolver.createSecretKey(symmetricKey, keyWrappingAlgorithm));
			byte[] encrypted = cipher.doFinal(digested);

			// Digest the encrypted result again
			digest.reset();
			return encode(digest.digest(encrypted));
		}
		catch (Exception e)
		{
			throw new ProcessException(e);
		}
	}

	/**
	 * Joins the values with the delimiter taken literally, so a, b and c with "," give "a,b,c";
	 * one value gives itself, and none gives an empty string.
	 */
	private String aggregate(String[] values)
	{
		StringBuilder builder = new StringBuilder();
		String delimiter = getDelimiter();
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
			{
				builder.append(delimiter);
			}
			builder.append(values[i]);

		}
		return builder.toString();
	}

	/** Returns the part of the value before its last delimiter, ignoring a trailing one. */
	private String parent(String originalValue)
	{
		// Traced with delimiter "/": "a/b/c" gives "a/b", "a/b/" gives "a", "a/" gives an empty
		// string, "/a" gives "/", "/" gives "/", and a value with no delimiter gives an empty
		// string.
		String returnValue = "";
		Pattern pattern = Pattern.compile(getDelimiter());
		Matcher matcher = pattern.matcher(originalValue);
		boolean patternFound = matcher.find();
		if (patternFound)
		{
			int delimEnd = 0;
			int delimStart = 0;
			int delimEndNext = 0;
			int delimStartNext = 0;
			// The loop ends holding the last match and the one before it; their starts and ends
			// decide the cut below.
			while (patternFound)
			{
				delimEndNext = delimEnd;
				delimStartNext = delimStart;
				delimEnd = matcher.end();
				delimStart = matcher.start();
				patternFound = matcher.find();
			}

			// When the last delimiter ends the value, the cut falls at the previous delimiter if
			// there is one.
			if (delimEnd == originalValue.length())
			{
				if (delimStartNext > 0)
				{
					returnValue = originalValue.substring(0, delimStartNext);
				}
				else if (delimEndNext > 0)
				{
					returnValue = originalValue.substring(0, delimEndNext);
				}
				else
				{
					if (delimStart > 0)
					{
						returnValue = "";
					}
					else
					{
						returnValue = originalValue;
					}
				}
			}
			else
			{
				if (delimStart > 0)
				{
					returnValue = originalValue.substring(0, delimStart);
				}
				else
				{
					returnValue = originalValue.substring(0, delimEnd);
				}
			}

		}
		return returnValue;
	}

	@Override
	public String getTaskName()
	{
		return ResourceBundleWrapper.LOGGING.getString("TL_TASK_CONVERT_VALUE");
	}

	@Override
	public boolean supportsStreaming()
	{
		return false;
	}

	/**
	 * Only these three names count as GCM, which selects the 12-byte IV in getDecryptionParams; a
	 * null name throws from the string switch.
	 */
	public static boolean isGcmAlgorithm(String algorithm)
	{
		switch (algorithm)
		{
		case "AES-128-GCM":
		case "AES-192-GCM":
		case "AES-256-GCM":
			return true;
		default:
			return false;
		}
	}

	/**
	 * Copies the filter list with cloned filters and copies the three arrays, but the XPath
	 * objects and namespace maps in them stay shared with the original.
	 */
	@Override
	public ConvertXmlNode clone()
	{
		ConvertXmlNode node = (ConvertXmlNode) super.clone();

		if (_headerFilters != null)
		{
			node._headerFilters = new ArrayList<>(_headerFilters.size());
			for (ConvertValueHeaderFilter filter : _headerFilters)
			{
				node._headerFilters.add(filter.clone());
			}
		}
		if (_paths != null)
		{
			node._paths = _paths.clone();
		}
		if (_xpaths != null)
		{
			node._xpaths = _xpaths.clone();
		}
		if (_namespaces != null)
		{
			node._namespaces = _namespaces.clone();
		}

		return node;
	}
}
