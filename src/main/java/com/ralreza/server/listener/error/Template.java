package com.ralreza.server.listener.error;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.TimerEventManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.task.Identify;
import com.ralreza.server.process.task.IdentifyHeaderCondition;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlTransient;

/**
 * An error template holding the formats used to build error responses and
 * faults, and substituting run-time values into them.
 */
@TaskLink(url = Template.LINK_URL)
@ListLink(url = Template.LIST_LINK_URL)
@ObjectType(displayKey = "TEMPLATE_TYPE")
public class Template extends AbstractManagedObject {

	public static final String LINK_URL = "/showErrorTemplate.do?oldName=%s";
	public static final String LIST_LINK_URL = "/showErrorTemplateList.do";
	/**
	 * This is the set of characters allowed in an HTTP header token. It includes '.', so a name
	 * such as "cn.username" matches as a single attribute name.
	 */
	private static final String HTTP_HEADER_NAME_EXPR = "[A-Za-z0-9\\!\\#\\$\\&\\'\\*\\+\\-\\.\\^\\_\\`\\|\\~]+";
	/** Gets formatted date strings. */
	private static DateFormat _dateFormat;
	/** Gets formatted time strings. */
	private static DateFormat _timeFormat;
	/** Gets formatted date/time strings. */
	private static DateFormat _dateTimeFormat;

	static {
		// The formats are built once here, and then rebuilt on every TimerEventManager event.
		// applyFormat locks whichever instance is current when it reads the field, so a
		// replacement instance only affects later calls.
		setDateFormats();
		TimerEventManager.getInstance()
				.addListener(arg -> Template.setDateFormats());
	}

	private String _oldName;
	/** Format for the default HTTP response. */
	private String _defaultFormat;
	/** Format to be use as SOAP 1.1/1.2 Fault Detail content. */
	private String _soapFaultDetailFormat;
	/** Format to be use as SOAP 1.1/1.2 Header Fault Detail content. */
	private String _soapHeaderFaultDetailFormat;
	/** The MIME type transmitted with the formatted message. */
	private String _contentType;
	/** The default HTTP response code. */
	private int _defaultErrorCode;
	/** Indicates whether this template needs a triplet upgrade. */
	private boolean _needsTripletUpgrade = true;
	/** Indicates whether internal fault handling is suppressed. */
	private boolean _suppressFaultHandling;
	/**
	 * Indicates whether a request should be filtered based on the attributes
	 * within the template.
	 */
	private boolean _useRequestFilter;
	/** The name of the process to invoke. */
	private String _processName;
	/**
	 * This is the same default that the no-argument constructor sets. TemplateBuilder has no
	 * default, so a builder that never calls withProcessType leaves this null.
	 */
	private ProcessType _processType = ProcessType.TASK_LIST_GROUP;
	/** String representation of _defaultErrorCode. */
	private String _defaultErrorCodeString;
	/** Identifies whether this template has been modified since retrieved. */
	private boolean _modified;

	/** The tokens (pre-defined fields) that will be substituted. */
	private static final String[] TOKENS = { "%errorcode%", // 0
			"%detailmsg%", // 1
			"%tasklist%", // 2
			"%task%", // 3
			"%username%", // 4
			"%policy%", // 5
			"%sysname%", // 6
			"%abortmsg%", // 7
			"%errormsg%", // 8
			"%date%", // 9
			"%time%", // 10
			"%datetime%", // 11
			"%transaction%" // 12
	};

	/**
	 * The fields are stored in an array, and start after all the predefined fields
	 * (see TOKENS definition).
	 */
	private static final int USER_OFFSET = TOKENS.length;
	/** The pattern for user attributes, for example %attr.cn.username%. */
	protected static final String USRTOK_PAT_STR = "%attr\\."
			+ "("
			+ HTTP_HEADER_NAME_EXPR
			+ ")%";
	/**
	 * Matches user attribute tokens, which start with the "%attr." prefix and end
	 * with the "%" suffix; the group holds the attribute name.
	 */
	protected static final Pattern USRTOK_PATTERN = Pattern.compile(USRTOK_PAT_STR);

	// This is the array index for each of the pre-defined fields.
	static final int ERROR_CODE = 0;
	/**
	 * Each constant is the position of its token in TOKENS and the slot in the substitution array.
	 * The two must change together.
	 */
	static final int DETAIL_MSG = 1;
	static final int TASK_LIST = 2;
	static final int TASK = 3;
	static final int USER_NAME = 4;
	static final int POLICY = 5;
	static final int SYSNAME = 6;
	static final int ABORT_MSG = 7;
	static final int ERROR_MSG = 8;
	static final int DATE = 9;
	static final int TIME = 10;
	static final int DATE_TIME = 11;
	/**
	 * Slot 12 is "%transaction%", and it is filled with DocIdentificationManager.getContext().
	 */
	static final int DOC_ID = 12;
	private static final int MAX_TRIES = 100;
	private static final int SIZE_FACTOR = 60;
	/** Indicates whether the format fields need to be compiled. */
	private boolean _needCompile = true;
	private CompiledFormat _defaultCompiled;
	private CompiledFormat _soapFaultDetailCompiled;
	private CompiledFormat _soapHeaderFaultDetailCompiled;

	public static final String DEFAULT_NAME = "Default Template";
	public static final String XML_TEMPLATE = "XML Template";
	public static final String JSON_TEMPLATE = "JSON Template";
	public static final String SOAP11_FAULT_NAME = "SOAP 1.1 Fault Template";
	public static final String SOAP12_FAULT_NAME = "SOAP 1.2 Fault Template";
	public static final int DEFAULT_ERROR_CODE = 500;

	public static final String DEFAULT_CONTENT_TYPE = "text/xml; charset=\"utf-8\"";

	public static final String DEFAULT_FORMAT = "";

	private static final String DEFAULT_NAME_PREFIX = "ErrorTemplate-";

	/**
	 * The order matters. The write*FaultDetailFormat calls clear _needsTripletUpgrade, so it is
	 * set back to true last.
	 */
	public Template() throws ValidationException {
		setName(Template.getDefaultName());
		writeDefaultFormat(DEFAULT_FORMAT);
		writeSoapFaultDetailFormat(DEFAULT_FORMAT);
		writeSoapHeaderFaultDetailFormat(DEFAULT_FORMAT);
		setErrorCode(DEFAULT_ERROR_CODE);
		setContentType(DEFAULT_CONTENT_TYPE);
		setProcessType(ProcessType.TASK_LIST_GROUP);
		setModified(true);
		setNeedsTripletUpgrade(true);
	}

	/**
	 * Unlike the no-argument constructor, this never resets _needsTripletUpgrade. The SOAP format
	 * writers leave it false.
	 */
	public Template(TemplateBuilder builder) throws ValidationException {
		setName(builder.name);
		writeDefaultFormat(builder.defaultFormat);
		setSuppressFaultHandling(builder.suppressFaultHandling);
		writeSoapFaultDetailFormat(builder.soapFaultDetailFormat);
		writeSoapHeaderFaultDetailFormat(builder.soapHeaderFaultDetailFormat);
		setErrorCode(builder.errorCode);
		setContentType(builder.contentType);
		setProcessName(builder.processName);
		setProcessType(builder.processType);
		setUseRequestFilter(builder.useRequestFilter);
		setSystemDefault(builder.systemDefault);
		setModified(builder.modified);
	}

	/**
	 * Create a copy of the given Template, but not a clone. This will result in a
	 * Template with system-generated name.
	 * 
	 * @param original The Template from which to copy the names and formats
	 * @return A Template object with system-generated name and the names and
	 *         formats from the given Template
	 * @throws ValidationException If changes failed to pass validation
	 */
	public static Template create(Template original) throws ValidationException {
		// Only the name is freshly generated and modified is forced to true. systemDefault is not
		// copied, so the builder default of false applies.
		return new TemplateBuilder().withName(Template.getDefaultName())
				.withDefaultFormat(original.readDefaultFormat())
				.withSuppressFaultHandling(original.isSuppressFaultHandling())
				.withSoapFaultDetailFormat(original.readSoapFaultDetailFormat())
				.withSoapHeaderFaultDetailFormat(original.readSoapHeaderFaultDetailFormat())
				.withErrorCode(original.getErrorCode()).withContentType(original.getContentType())
				.withProcessName(original.getProcessName()).withProcessType(original.getProcessType())
				.withUseRequestFilter(original.isUseRequestFilter()).withModified(true).build();
	}

	public String getName() {
		return getReferenceName();
	}

	public void setName(String name) throws ValidationException {
		setReferenceName(name);
		setDisplayName(name);
	}

	String getOldName() {
		return _oldName;
	}

	void setOldName() {
		_oldName = getReferenceName();
	}

	/**
	 * Find a name for this template that isn't already in use.
	 */
	private static String getDefaultName() {
		// This tries "ErrorTemplate-0" through "ErrorTemplate-101" and returns the first name not
		// held by ErrorManager. The loop stops once i passes MAX_TRIES.
		final ErrorManager errEngine = ErrorManager.getInstance();
		String defName;
		int i = 0;

		while (true) {
			defName = DEFAULT_NAME_PREFIX + i;

			if (!errEngine.containsTemplate(defName)) {
				return defName;
			}

			if (i > MAX_TRIES) {
				break;
			}

			i++;
		}

		// The timestamp suffix is used without a containsTemplate check.
		return DEFAULT_NAME_PREFIX + System.currentTimeMillis();
	}

	/**
	 * Get the default format.
	 * 
	 * @return the default format
	 */
	public String readDefaultFormat() {
		return _defaultFormat;
	}

	/**
	 * Set the default format.
	 * 
	 * @param defaultFormat the default format
	 */
	public void writeDefaultFormat(String defaultFormat) {
		_defaultFormat = defaultFormat;
		_needCompile = true;
	}

	/**
	 * Get the SOAP 1.1/1.2 Fault Detail format.
	 * 
	 * @return the SOAP 1.1/1.2 Fault Detail format
	 */
	public String readSoapFaultDetailFormat() {
		return _soapFaultDetailFormat;
	}

	/**
	 * Set the SOAP 1.1/1.2 Fault Detail format.
	 * 
	 * @param format the SOAPFaultDetail content
	 */
	public void writeSoapFaultDetailFormat(String format) {
		_soapFaultDetailFormat = format;
		_needCompile = true;
		// Writing either SOAP format clears the upgrade flag. Anything that should stay flagged
		// must set it again afterwards.
		_needsTripletUpgrade = false;
	}

	/**
	 * Get the SOAP 1.1/1.2 Header Fault Detail format.
	 * 
	 * @return the SOAP 1.1/1.2 Header Fault Detail format
	 */
	public String readSoapHeaderFaultDetailFormat() {
		return _soapHeaderFaultDetailFormat;
	}

	/**
	 * Set the SOAP 1.1/1.2 Header Fault format.
	 * 
	 * @param format the SOAP 1.1/1.2 Header Fault Detail format
	 */
	public void writeSoapHeaderFaultDetailFormat(String format) {
		_soapHeaderFaultDetailFormat = format;
		_needCompile = true;
		_needsTripletUpgrade = false;
	}

	/**
	 * Get the defaultFormat as an array of strings.
	 * 
	 * @return defaultFormat as an array of strings
	 */
	public String[] getFormatArray() {
		return encodeFormat(_defaultFormat);
	}

	/**
	 * Get the soapFaultDetailFormat as an array of strings.
	 * 
	 * @return soapFaultDetailFormat as an array of strings
	 */
	public String[] getSoapFaultDetailFormatArray() {
		return encodeFormat(_soapFaultDetailFormat);
	}

	/**
	 * Get the soapHeaderFaultDetailFormat as an array of strings.
	 * 
	 * @return soapHeaderFaultDetailFormat as an array of strings
	 */
	public String[] getSoapHeaderFaultDetailFormatArray() {
		return encodeFormat(_soapHeaderFaultDetailFormat);
	}

	/**
	 * @param nlsFormat A format containing newlines
	 * @return An array of lines that were separated by newlines in the
	 *         <code>nlsFormat</code>
	 */
	private String[] encodeFormat(String nlsFormat) {
		// readLine splits on \n, \r or \r\n and drops the terminators. An empty format gives an
		// empty array. For example, "a\r\nb\r\n" gives {"a", "b"}.
		final BufferedReader reader = new BufferedReader(new StringReader(nlsFormat));
		final List<String> result = new ArrayList<>();

		try {
			String line;
			line = reader.readLine();

			while (line != null) {
				result.add(line);
				line = reader.readLine();
			}

			return result.toArray(new String[0]);
		} catch (final IOException e) {
			// this can't actually happen using an in memory input stream to read from
			Template.SYSTEM_LOG.error("ERROR_MANAGER_SAVE_ERR");
			// This returns a single empty line rather than an empty array.
			return new String[] { "" };
		}
	}

	/**
	 * Set the default format from an array of strings.
	 * 
	 * @param defaultFormat an array of strings, each representing a line of the
	 *                      format
	 */
	public void setFormatArray(String[] defaultFormat) {
		// A round trip through getFormatArray gives each line a CRLF ending. For example, "a\nb"
		// comes back as "a\r\nb\r\n".
		_defaultFormat = decodeFormat(defaultFormat);
		_needCompile = true;
	}

	/**
	 * Set the soapFaultDetailFormat from an array of strings.
	 * 
	 * @param soapFaultDetailFormat an array of strings, each representing a line of
	 *                              the format
	 */
	public void setSoapFaultDetailFormatArray(String[] soapFaultDetailFormat) {
		_soapFaultDetailFormat = decodeFormat(soapFaultDetailFormat);
		_needCompile = true;
	}

	/**
	 * Set the soapHeaderFaultDetailFormat from an array of strings.
	 * 
	 * @param soapHeaderFaultDetailFormat an array of strings, each representing a
	 *                                    line of the format
	 */
	public void setSoapHeaderFaultDetailFormatArray(String[] soapHeaderFaultDetailFormat) {
		_soapHeaderFaultDetailFormat = decodeFormat(soapHeaderFaultDetailFormat);
		_needCompile = true;
	}

	/**
	 * Decode an array format into a single string.
	 * 
	 * @param logicalLines multi-line error format
	 * @return the lines joined, each followed by CRLF
	 */
	private String decodeFormat(String[] logicalLines) {
		// The initial capacity assumes about 60 characters per line. For example, 3 lines reserve
		// 180 characters. An empty array gives "".
		final StringBuilder builder = new StringBuilder(logicalLines.length * Template.SIZE_FACTOR);

		for (final String token : logicalLines) {
			builder.append(token);
			builder.append("\r\n");
		}

		return builder.toString();
	}

	/**
	 * Get the default error code.
	 * 
	 * @return the default error code
	 */
	public int getErrorCode() {
		return _defaultErrorCode;
	}

	/**
	 * Set the default error code.
	 * 
	 * @param errorCode the error code to set
	 */
	public void setErrorCode(int errorCode) {
		_defaultErrorCode = errorCode;
		// The string is cached so that the apply*Format calls without an explicit code don't
		// convert the number on every error.
		_defaultErrorCodeString = String.valueOf(_defaultErrorCode);
	}

	/**
	 * Get the content type.
	 * 
	 * @return the contentType
	 */
	public String getContentType() {
		return _contentType;
	}

	/**
	 * Set the content type.
	 * 
	 * @param contentType the contentType to set
	 */
	public void setContentType(String contentType) {
		_contentType = contentType;
	}

	/**
	 * Is error handling suppressed for this error template?
	 * 
	 * @return true if fault responses are suppressed
	 */
	public boolean isSuppressFaultHandling() {
		return _suppressFaultHandling;
	}

	/**
	 * Indicates whether this error template will suppress fault response
	 * processing.
	 * 
	 * @param suppress true to suppress fault response processing
	 */
	public void setSuppressFaultHandling(boolean suppress) {
		_suppressFaultHandling = suppress;
	}

	/**
	 * Returns true if this request should be filtered based on header attributes
	 * specified in this template.
	 * 
	 * @return true iff this request should be filtered based on header attributes
	 *         specified in this template.
	 */
	public boolean isUseRequestFilter() {
		return _useRequestFilter;
	}

	/**
	 * Sets whether requests should be filtered based on the attributes in this
	 * template.
	 * 
	 * @param useRequestFilter true to filter requests on the attributes
	 */
	public void setUseRequestFilter(boolean useRequestFilter) {
		_useRequestFilter = useRequestFilter;
	}

	/**
	 * Set the process name and mark this template to be saved.
	 * 
	 * @param processName The name of the process to run
	 */
	@Deprecated
	public final void setTaskListGroup(String processName) {
		setProcessName(processName);
		setMarkedToBeSaved(true);
	}

	/**
	 * Is this object modified from the persisted version?
	 * 
	 * @return true if the object is modified since being persisted.
	 */
	public boolean isModified() {
		return _modified;
	}

	/**
	 * Mark this object as modified since being persisted.
	 * 
	 * @param modified True if modified since being persisted
	 */
	public void setModified(boolean modified) {
		_modified = modified;
	}

	@DependsOn(accessor = "getProcessTypeClass")
	public final String getProcessName() {
		return _processName;
	}

	public Class<? extends ManagedObject> getProcessTypeClass() {
		return _processType.getProcessTypeClass();
	}

	/**
	 * Set the name of the entity to run when an error occurs.
	 * 
	 * @param processName The name of the item to run
	 */
	public final void setProcessName(final String processName) {
		_processName = processName;
	}

	public final ProcessType getProcessType() {
		return _processType;
	}

	/**
	 * Set the process type. Defaults to Task List Group.
	 * 
	 * @param processType The type of the process to run
	 */
	public final void setProcessType(final ProcessType processType) {
		_processType = processType;
	}

	public boolean isNeedsTripletUpgrade() {
		return _needsTripletUpgrade;
	}

	public void setNeedsTripletUpgrade(boolean requiresTripletUpgrade) {
		_needsTripletUpgrade = requiresTripletUpgrade;
	}

	/**
	 * Formats the current error using the default format and the given error code.
	 * 
	 * @param state The context at point of the error
	 * @param errId The error code to substitute
	 * @return A formatted message based on the defaultFormat
	 */
	public String applyDefaultFormat(ProcessState state, int errId) {
		if (_needCompile) {
			compile();
		}

		// An explicit errId replaces the template's own default code for this message only.
		return applyFormat(_defaultCompiled, state, String.valueOf(errId));
	}

	/**
	 * Formats the current error using the default format.
	 * 
	 * @param state The context at point of the error
	 * @return The string representation of the error state
	 */
	public String applyDefaultFormat(ProcessState state) {
		if (_needCompile) {
			compile();
		}

		return applyFormat(_defaultCompiled, state, _defaultErrorCodeString);
	}

	/**
	 * Formats the current error using the SOAP 1.1/1.2FaultDetail format.
	 * 
	 * @param state The context at point of the error
	 * @return The string representation of the error state
	 */
	public String applySoapFaultDetailFormat(ProcessState state) {
		if (_needCompile) {
			compile();
		}

		return applyFormat(_soapFaultDetailCompiled, state, _defaultErrorCodeString);
	}

	/**
	 * Formats the current error using the SOAPHeaderFaultDetail format.
	 * 
	 * @param state The context at point of the error
	 * @return The string representation of the error state
	 */
	public String applySoapHeaderFaultDetailFormat(ProcessState state) {
		if (_needCompile) {
			compile();
		}

		return applyFormat(_soapHeaderFaultDetailCompiled, state, _defaultErrorCodeString);
	}

	/**
	 * Replaces the place holder with the actual values from the given parameters
	 * and returns the formatted information in one string.
	 * 
	 * @param compiled  A pre-parsed Compiled
	 * @param state     The context at point of the error
	 * @param errorCode The error code of the error
	 * @return The formatted error message
	 */
	private String applyFormat(CompiledFormat compiled, ProcessState state, String errorCode) {
		String abortMsg = null;
		String errorMsg = null;
		// A missing reason or detail becomes "". The processing mode may then wrap the detail in a
		// localized prefix.
		final ErrorInfo errState = state.getErrorState();
		final ProcessState.ProcessAs processAs = state.getProcessAs();
		final Integer requestId = state.getRequestId();
		String policy = null;

		if (errState != null) {
			abortMsg = errState.getReason();
			errorMsg = errState.getEffectiveReason();
		}

		if (errorMsg == null) {
			errorMsg = "";
		}

		if (abortMsg == null) {
			abortMsg = "";
		}

		if (processAs == ProcessState.ProcessAs.RESPONSE) {
			errorMsg = ResourceBundleWrapper.LOGGING.getString("FSRV_RESP_PROC_ERROR_PREFIX", new Object[] { errorMsg });
		} else if (processAs == ProcessState.ProcessAs.ERROR) {
			errorMsg = ResourceBundleWrapper.LOGGING.getString("FSRV_ERR_PROC_ERROR_PREFIX", new Object[] { errorMsg });
		}

		// Without a request id, the policy is the listener policy's reference name. With one, it
		// is the project node's display name. If neither is available, it is "".
		if (requestId == null) {
			if (state.getListenerPolicy() != null) {
				policy = state.getListenerPolicy().getReferenceName();
			}
		} else {
			final Node node = state.getProjectNode();

			if (node != null) {
				policy = node.getDisplayName();
			}
		}

		if (policy == null) {
			policy = "";
		}

		// The values are resolved in compiled.userValues order. Entry i fills substitution slot
		// USER_OFFSET + i.
		final String[] userValues = new String[compiled.userValues.length];

		// Get the user aliases
		for (int i = 0; i < userValues.length; i++) {
			final String id = compiled.userValues[i];

			userValues[i] = XmlUtils.escapeMarkup(Identify.getValue(IdentifyHeaderCondition.ValueType.ATTRIBUTE, id, null, state));
		}

		return applyFormat(new FormatArgs().withCompiled(compiled).withErrorCode(errorCode).withErrorMsg(errorMsg)
				.withAbortMsg(abortMsg).withTaskList(state.getServletName()).withTask(state.getPathInfo())
				.withUserName(state.getUsername()).withPolicy(policy).withDate(new Date())
				.withDocId(DocIdentificationManager.getContext()).withUserValues(userValues));
	}

	/**
	 * Replaces the place holders with the actual values from the given parameters
	 * and returns the formatted information in one string.
	 * 
	 * @param errorId    The id associated with this formatted messaged
	 * @param dbmsg      The information used in the detail of the message
	 * @param username   The user name of the user causing the error
	 * @param policyName The name of the policy being processed when the error
	 *                   occurred
	 * @return The formatted error message
	 */
	public String applyFormat(String errorId, String dbmsg, String username, String policyName) {
		if (_needCompile) {
			compile();
		}

		// No attribute values are supplied here. Any %attr.*% slots stay null and are dropped from
		// the output. dbmsg fills the error, detail and abort messages.
		return applyFormat(new FormatArgs().withCompiled(_defaultCompiled).withErrorCode(errorId).withErrorMsg(dbmsg)
				.withAbortMsg(dbmsg).withUserName(username).withPolicy(policyName).withDate(new Date())
				.withDocId(DocIdentificationManager.getContext()).withUserValues(new String[0]));
	}

	/**
	 * Substitutes the given values into the compiled format.
	 * 
	 * @param args The compiled format and the values to substitute
	 * @return The formatted error message
	 */
	private String applyFormat(FormatArgs args) {
		if (_needCompile) {
			compile();
		}

		final StringBuilder builder = getStringBuilder();
		final String[] subs = getSubsArray(args.compiled);

		// The error code, system name and doc id are inserted as given. Every other value is
		// XML-escaped.
		subs[ERROR_CODE] = args.errorCode;
		subs[ERROR_MSG] = XmlUtils.escapeMarkup(args.errorMsg);
		// %detailmsg% and %errormsg% receive the same text.
		subs[DETAIL_MSG] = XmlUtils.escapeMarkup(args.errorMsg);
		subs[TASK_LIST] = XmlUtils.escapeMarkup(args.taskList);
		subs[TASK] = XmlUtils.escapeMarkup(args.task);
		subs[USER_NAME] = XmlUtils.escapeMarkup(args.userName);
		subs[POLICY] = XmlUtils.escapeMarkup(args.policy);
		subs[SYSNAME] = SystemUtil.getSystemName();
		subs[ABORT_MSG] = XmlUtils.escapeMarkup(args.abortMsg);

		// SimpleDateFormat keeps mutable state, so each shared instance is used under its own
		// lock.
		synchronized (_dateFormat) {
			subs[DATE] = XmlUtils.escapeMarkup(_dateFormat.format(args.date));
		}

		synchronized (_timeFormat) {
			subs[TIME] = XmlUtils.escapeMarkup(_timeFormat.format(args.date));
		}

		synchronized (_dateTimeFormat) {
			subs[DATE_TIME] = XmlUtils.escapeMarkup(_dateTimeFormat.format(args.date));
		}

		subs[DOC_ID] = args.docId;
		// args.userValues must be no longer than compiled.userValues. getSubsArray sizes the array
		// from the compiled format.
		System.arraycopy(args.userValues, 0, subs, USER_OFFSET, args.userValues.length);

		// Alternate the literal portions with the substituted token values
		for (int i = 0; i < args.compiled.tokenCount; i++) {
			builder.append(args.compiled.literals[i]);
			final String value = subs[args.compiled.tokenIndexes[i]];

			// A null value contributes nothing, so its token disappears from the result.
			if (value != null) {
				builder.append(value);
			}
		}

		builder.append(args.compiled.literals[args.compiled.tokenCount]);
		return builder.toString();
	}

	/**
	 * This groups the many substitution values into one object for the private applyFormat.
	 */
	private static class FormatArgs {
		private CompiledFormat compiled; // Compiled format to fill
		private String errorCode; // The error code
		private String errorMsg; // Detailed message
		private String abortMsg; // Reason message
		private String taskList; // Task list name, if it exists
		private String task; // Task name, if it exists
		private String userName; // User name
		private String policy; // Policy name
		private Date date; // Date of occurrence
		private String docId; // The document Id for the error
		private String[] userValues; // The user specified values

		public FormatArgs withCompiled(CompiledFormat compiled) {
			this.compiled = compiled;
			return this;
		}

		public FormatArgs withErrorCode(String errorCode) {
			this.errorCode = errorCode;
			return this;
		}

		public FormatArgs withErrorMsg(String errorMsg) {
			this.errorMsg = errorMsg;
			return this;
		}

		public FormatArgs withAbortMsg(String abortMsg) {
			this.abortMsg = abortMsg;
			return this;
		}

		public FormatArgs withTaskList(String taskList) {
			this.taskList = taskList;
			return this;
		}

		public FormatArgs withTask(String task) {
			this.task = task;
			return this;
		}

		public FormatArgs withUserName(String userName) {
			this.userName = userName;
			return this;
		}

		public FormatArgs withPolicy(String policy) {
			this.policy = policy;
			return this;
		}

		public FormatArgs withDate(Date date) {
			this.date = date;
			return this;
		}

		public FormatArgs withDocId(String docId) {
			this.docId = docId;
			return this;
		}

		public FormatArgs withUserValues(String[] userValues) {
			this.userValues = userValues;
			return this;
		}
	}

	/**
	 * Pre-compile the default format for quick substitution
	 */
	synchronized void compile() {
		// All three formats are compiled together. _needCompile is cleared only after every
		// compiled field is assigned.
		_defaultCompiled = compile(_defaultFormat);
		_soapFaultDetailCompiled = compile(_soapFaultDetailFormat);
		_soapHeaderFaultDetailCompiled = compile(_soapHeaderFaultDetailFormat);
		_needCompile = false;
	}

	/**
	 * Compile the provided format. This is a hybrid set of structure and data that
	 * allow the Template to process arguments and substitute into the final
	 * formatted string
	 */
	synchronized CompiledFormat compile(String format) {
		final CompiledFormat compiled = new CompiledFormat();
		// Repeated uses of the same %attr.x% token share one map entry, so each attribute is
		// looked up only once. The map keeps the order of first appearance.
		final Map<String, String> usrTokens = getUserTokens(format);

		compiled.userValues = usrTokens.values().toArray(new String[0]);

		// The user tokens come after the 13 predefined tokens, in the same order as
		// compiled.userValues. Token index i is therefore substitution slot i.
		final String[] tokens = getAllTokens(usrTokens);
		final List<TokenOccurrence> occurrences = new ArrayList<>(tokens.length << 1);

		// See if each token appears in the format
		for (int i = 0; i < tokens.length; i++) {
			int index = 0;

			while (true) {
				// Every occurrence of each token is recorded. The search resumes after the match,
				// so one token can appear any number of times.
				index = format.indexOf(tokens[i], index);

				if (index == -1) {
					break;
				}

				occurrences.add(new TokenOccurrence(i, index));
				index += tokens[i].length();
			}
		}

		// Sorting by position restores document order, because the search ran token by token.
		Collections.sort(occurrences);
		int position = 0;
		int count = 0;
		String str;

		compiled.tokenCount = occurrences.size();

		final Iterator<TokenOccurrence> it = occurrences.iterator();

		compiled.tokenIndexes = new int[compiled.tokenCount];
		compiled.literals = new String[compiled.tokenCount + 1];

		while (it.hasNext()) {
			final TokenOccurrence occurrence = it.next();

			compiled.tokenIndexes[count] = occurrence.tokenIndex;
			// For example, with "A%errorcode%B%attr.cn%C", the literals are {"A", "B", "C"} and
			// tokenIndexes is {0, 13}. Here 13 is USER_OFFSET + 0.
			str = format.substring(position, occurrence.position);
			compiled.literals[count] = str;
			count++;
			position = occurrence.position + tokens[occurrence.tokenIndex].length();
		}

		// This is the text after the last token, or the whole format when no token occurs.
		compiled.literals[count] = format.substring(position);

		return compiled;
	}

	/**
	 * This holds a parsed format: literal pieces alternating with token slot indexes, plus the
	 * attribute names for the user slots.
	 */
	private static class CompiledFormat implements Cloneable {
		private int tokenCount;
		/** The array of strings holding the portions between the tokens. */
		private String[] literals; // strings holding the portions between the tokens
		/** The array of indexes to predefined field entries. */
		private int[] tokenIndexes; // indexes to predefined field entries
		private String[] userValues;

		/** {@inheritDoc} */
		@Override
		protected CompiledFormat clone() {
			CompiledFormat clone;

			try {
				// The arrays are copied, so a cloned Template does not share compiled arrays with
				// its source.
				clone = (CompiledFormat) super.clone();
			} catch (final CloneNotSupportedException e) {
				throw new UnsupportedOperationException(e.getMessage());
			}

			clone.tokenCount = this.tokenCount;

			if (this.literals != null) {
				clone.literals = new String[this.literals.length];
				System.arraycopy(this.literals, 0, clone.literals, 0, this.literals.length);
			}

			if (this.tokenIndexes != null) {
				clone.tokenIndexes = new int[this.tokenIndexes.length];
				System.arraycopy(this.tokenIndexes, 0, clone.tokenIndexes, 0, this.tokenIndexes.length);
			}

			if (this.userValues != null) {
				clone.userValues = new String[this.userValues.length];
				System.arraycopy(this.userValues, 0, clone.userValues, 0, this.userValues.length);
			}

			return clone;
		}
	}

	/**
	 * Searches the given text for any tokens of the format "%attr.ignored%" and add
	 * them to a <code>Map</code> that contains the mapping from the tokens found in
	 * the String with the ending alias name.
	 * 
	 * @param text The text to search for tokens in.
	 * @return An ordered <code>Map</code> mapping from tokens like
	 *         "%attr.ignored%" to the ending string name, like "ignored". If no
	 *         tokens are found, this method returns an empty map.
	 */
	private Map<String, String> getUserTokens(String text) {
		final Map<String, String> results = new LinkedHashMap<>();
		// The map key is the full token, for example "%attr.cn%". The value is the captured name,
		// for example "cn".
		final Matcher matcher = Template.USRTOK_PATTERN.matcher(text);

		while (matcher.find()) {
			results.put(matcher.group(), matcher.group(1));
		}

		return results;
	}

	/**
	 * Returns an array that contains all of the predefined tokens followed by the
	 * given user tokens.
	 * 
	 * @param userTokens The ordered set of user tokens to append after the
	 *                   pre-defined fields.
	 * @return An array containing all the predefined tokens followed by the given
	 *         user token keys.
	 */
	private String[] getAllTokens(Map<String, String> userTokens) {
		final List<String> tokens = new ArrayList<>();

		tokens.addAll(Arrays.asList(Template.TOKENS));
		tokens.addAll(userTokens.keySet());
		// When there are no user tokens, the list fits TOKENS exactly. toArray then fills TOKENS
		// itself with the same values. Otherwise it allocates a new array.
		return tokens.toArray(Template.TOKENS);
	}

	/**
	 * Represents an occurrence of a token in a String.
	 */
	static class TokenOccurrence implements Comparable<TokenOccurrence> {

		private final int position;
		private final int tokenIndex;

		/**
		 * Creates a new <code>TokenOccurrence</code>.
		 * 
		 * @param tokenIndex The index of the token that was found.
		 * @param position   The index the token was found at in the string.
		 */
		TokenOccurrence(int tokenIndex, int position) {
			this.tokenIndex = tokenIndex;
			this.position = position;
		}

		/** {@inheritDoc} */
		@Override
		public int compareTo(TokenOccurrence other) {
			// Ordering is by position only. tokenIndex plays no part.
			return Integer.compare(position, other.position);
		}
	}

	StringBuilder getStringBuilder() {
		return new StringBuilder();
	}

	String[] getSubsArray(CompiledFormat compiled) {
		// This is the size of one slot per predefined token plus one per distinct attribute token
		// in this compiled format.
		return new String[TOKENS.length + compiled.userValues.length];
	}

	@Override
	@XmlTransient
	public final String getReferenceName() {
		return super.getReferenceName();
	}

	@Override
	@XmlTransient
	public String getDisplayName() {
		return super.getDisplayName();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Template)) {
			return false;
		}

		final Template other = (Template) obj;

		// Modification state and the triplet-upgrade flag are not compared. Process type is
		// compared here even though hashCode leaves it out. Equal templates still hash the same.
		return StringUtils.equalsNullSafe(getName(), other.getName())
				&& StringUtils.equalsNullSafe(readDefaultFormat(), other.readDefaultFormat())
				&& StringUtils.equalsNullSafe(readSoapFaultDetailFormat(), other.readSoapFaultDetailFormat())
				&& StringUtils.equalsNullSafe(readSoapHeaderFaultDetailFormat(),
						other.readSoapHeaderFaultDetailFormat())
				&& StringUtils.equalsNullSafe(getContentType(), other.getContentType())
				&& StringUtils.equalsNullSafe(getProcessName(), other.getProcessName())
				&& DeepObjects.deepEquals(getProcessType(), other.getProcessType()) && getErrorCode() == other.getErrorCode()
				&& isSuppressFaultHandling() == other.isSuppressFaultHandling()
				&& isUseRequestFilter() == other.isUseRequestFilter();
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return DeepObjects.hashAll(getName(), readDefaultFormat(), readSoapFaultDetailFormat(),
				readSoapHeaderFaultDetailFormat(), getContentType(), getErrorCode(), isSuppressFaultHandling(),
				isUseRequestFilter(), _processName);
	}

	@Override
	protected void validateName(String name) throws ValidationException {
		// A blank name is rejected with a localized message.
		if (StringUtils.isBlank(name)) {
			throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("ERROR_MANAGER_EMPTY_NAME"));
		}
	}

	@Override
	public Map<String, String> getDisplayParameterMap() {
		return super.getDisplayParameterMap();
	}

	/** {@inheritDoc} */
	@Override
	public Template clone() {
		// The compiled formats are deep-copied so the copy's parsed arrays are independent. The
		// remaining fields come from super.clone().
		final Template c = (Template) super.clone();

		if (_defaultCompiled != null) {
			c._defaultCompiled = _defaultCompiled.clone();
		}

		c._suppressFaultHandling = _suppressFaultHandling;

		if (_soapFaultDetailCompiled != null) {
			c._soapFaultDetailCompiled = _soapFaultDetailCompiled.clone();
		}

		if (_soapHeaderFaultDetailCompiled != null) {
			c._soapHeaderFaultDetailCompiled = _soapHeaderFaultDetailCompiled.clone();
		}

		c._useRequestFilter = _useRequestFilter;

		return c;
	}

	/**
	 * Set the date/time format objects.
	 */
	private static void setDateFormats() {
		_dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		// The 12-hour clock with AM/PM and zone gives, for example, "03:07:09.5 PM UTC". "S" is
		// milliseconds without padding.
		_timeFormat = new SimpleDateFormat("hh:mm:ss.S a z");
		_dateTimeFormat = new SimpleDateFormat("EEE, MMM d yyyy hh:mm:ss a z");
	}

	public static class TemplateBuilder {
		private String name;
		private String defaultFormat;
		private boolean suppressFaultHandling;
		private String soapFaultDetailFormat;
		private String soapHeaderFaultDetailFormat;
		private int errorCode;
		private String contentType;
		private String processName;
		private ProcessType processType;
		private boolean useRequestFilter;
		private boolean systemDefault;
		private boolean modified;

		/**
		 * Values not set on the builder keep Java defaults: a null name, formats and process type,
		 * error code 0, and false flags.
		 */
		public Template build() throws ValidationException {
			return new Template(this);
		}

		public TemplateBuilder withName(final String name) {
			this.name = name;
			return this;
		}

		public TemplateBuilder withDefaultFormat(final String defaultFormat) {
			this.defaultFormat = defaultFormat;
			return this;
		}

		public TemplateBuilder withSuppressFaultHandling(boolean suppressFaultHandling) {
			this.suppressFaultHandling = suppressFaultHandling;
			return this;
		}

		public TemplateBuilder withSoapFaultDetailFormat(String soapFaultDetailFormat) {
			this.soapFaultDetailFormat = soapFaultDetailFormat;
			return this;
		}

		public TemplateBuilder withSoapHeaderFaultDetailFormat(String soapHeaderFaultDetailFormat) {
			this.soapHeaderFaultDetailFormat = soapHeaderFaultDetailFormat;
			return this;
		}

		public TemplateBuilder withErrorCode(int errorCode) {
			this.errorCode = errorCode;
			return this;
		}

		public TemplateBuilder withContentType(String contentType) {
			this.contentType = contentType;
			return this;
		}

		public TemplateBuilder withProcessName(String processName) {
			this.processName = processName;
			return this;
		}

		public TemplateBuilder withProcessType(ProcessType processType) {
			this.processType = processType;
			return this;
		}

		public TemplateBuilder withSystemDefault(boolean systemDefault) {
			this.systemDefault = systemDefault;
			return this;
		}

		public TemplateBuilder withUseRequestFilter(boolean useRequestFilter) {
			this.useRequestFilter = useRequestFilter;
			return this;
		}

		public TemplateBuilder withModified(boolean modified) {
			this.modified = modified;
			return this;
		}
	}

}
