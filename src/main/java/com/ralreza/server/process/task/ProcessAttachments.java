package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.filter.RequestManagerException;
import com.ralreza.server.listener.mime.AbstractMimeMessage;
import com.ralreza.server.listener.mime.AttachmentList;
import com.ralreza.server.listener.mime.ContentTypeParser;
import com.ralreza.server.listener.mime.MimeBodyPartEditor;
import com.ralreza.server.listener.mime.MimePart;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.MessageKeyedEnum;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

/**
 * Task that selects MIME attachments, optionally filtered by a header condition. It removes,
 * blocks, base64-encodes or maps either the attachment content or one named header to or from a
 * user attribute.
 */
@TaskLink(url = ProcessAttachments.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
public class ProcessAttachments extends AbstractTask
{
    public static final String LINK_URL = "/showTaskProcessAttachments.do?taskListReferenceName=%s&index=%s";

    public enum Target implements MessageKeyedEnum<Target>
    {
        /**
         * Target decides whether an operation acts on the whole attachment content or only on the
         * header named by processHeaderName.
         */
        HEADERS(0, "TASK_PA_TARGET_HEADERS"), CONTENT(1, "TASK_PA_TARGET_CONTENT");

        private final int _id;
        private final String _messageKey;

        Target(int id, String messageKey) {
            _id = id;
            _messageKey = messageKey;
        }

        /**
         * @see MessageKeyedEnum#getId()
         */
        @Override
        public int getId()
        {
            return _id;
        }

        /**
         * @see MessageKeyedEnum#getMessageKey()
         */
        @Override
        public String getMessageKey()
        {
            return _messageKey;
        }

        /**
         * Returns if the target of the filter is set to CONTENT.
         */
        public boolean isContent()
        {
            return (this == CONTENT);
        }

        /**
         * Returns if the target of this filter is set to HEADERS.
         */
        public boolean isHeader()
        {
            return (this == HEADERS);
        }
    }

    public enum Operation implements MessageKeyedEnum<Operation>
    {
        REMOVE(0, "TASK_PA_OPERATION_REMOVE"),
        BLOCK(1, "TASK_PA_OPERATION_BLOCK"),
        BASE64_ENCODE(2, "TASK_PA_OPERATION_BASE64_ENCODE"),
        MAP_TO_USER_ATTRIBUTE(3, "TASK_PA_OPERATION_MAP_TO_USER_ATTRIBUTE"),
        MAP_FROM_USER_ATTRIBUTE(4, "TASK_PA_OPERATION_MAP_FROM_USER_ATTRIBUTE");

        private final int _id;
        private final String _messageKey;

        Operation(int id, String messageKey) {
            _id = id;
            _messageKey = messageKey;
        }

        /**
         * @see MessageKeyedEnum#getId()
         */
        @Override
        public int getId()
        {
            return _id;
        }

        /**
         * @see MessageKeyedEnum#getMessageKey()
         */
        @Override
        public String getMessageKey()
        {
            return _messageKey;
        }

        /**
         * Returns true if this is a BLOCK operation.
         */
        public boolean isBlock()
        {
            return (BLOCK == this);
        }

        /**
         * Returns true if this is a MAP_TO_USER_ATTRIBUTE operation.
         */
        public boolean isMapToUserAttribute()
        {
            return (MAP_TO_USER_ATTRIBUTE == this);
        }

        /**
         * Returns true if this is a MAP_FROM_USER_ATTRIBUTE operation.
         */
        public boolean isMapFromUserAttribute()
        {
            return (MAP_FROM_USER_ATTRIBUTE == this);
        }
    }

    private Target _target;
    private Operation _operation;
    private IdentifyHeaderCondition.Comparator _comparator;
    private boolean _filterAttachments;
    private String _headerName;
    private String _headerValue;
    private String _processHeaderName;
    private String _userAttribute;
    private boolean _convertAttachments;

    /**
     * Defaults: remove the content of every attachment, because attachment filtering is off until
     * it is enabled. Removing all attachments converts the message back to its body.
     */
    public ProcessAttachments()
    {
        setTarget(Target.CONTENT);
        setOperation(Operation.REMOVE);
        setComparator(IdentifyHeaderCondition.Comparator.EQUAL);
        _convertAttachments = true;
    }

    /**
     * Get target of the filter (HEADERS or CONTENT).
     *
     * @return target
     */
    public Target getTarget()
    {
        return _target;
    }

    /**
     * Sets the target of the filter.
     *
     * @param target target
     */
    public void setTarget(Target target)
    {
        _target = target;
    }

    /**
     * Get operation (REMOVE, BASE64 ENCODE, ...) to be performed on target.
     *
     * @return operation
     */
    public final Operation getOperation()
    {
        return _operation;
    }

    /**
     * Sets the operation type.
     *
     * @param type operation type
     */
    public final void setOperation(Operation type)
    {
        _operation = type;
    }

    /**
     * Filter attachments (yes or no).
     * @return true to filter attachments or false not to filter
     */
    public final boolean isFilterAttachments()
    {
        return _filterAttachments;
    }

    /**
     * Sets if this filter is also filtering attachments.
     *
     * @param filterAttachments true if also attachments are to be filtered
     */
    public final void setFilterAttachments(boolean filterAttachments)
    {
        _filterAttachments = filterAttachments;
    }

    /**
     * Gets the comparator used for the attachment filtering condition.
     *
     * @return comparator
     */
    public final IdentifyHeaderCondition.Comparator getComparator()
    {
        return _comparator;
    }

    /**
     * Sets the comparator used for the attachment filtering condition.
     *
     * @param comparator comparator
     */
    public final void setComparator(IdentifyHeaderCondition.Comparator comparator)
    {
        _comparator = comparator;
    }

    /**
     * Gets the header name of the attachment filtering condition.
     *
     * @return attachment header name
     */
    public final String getHeaderName()
    {
        return _headerName;
    }

    /**
     * Sets the header name of the attachment filtering condition.
     *
     * @param headerName header name
     */
    public final void setHeaderName(String headerName)
    {
        _headerName = headerName;
    }

    /**
     * Gets the value used to compare the header name in the filtering condition.
     *
     * @return header value
     */
    public final String getHeaderValue()
    {
        return _headerValue;
    }

    /**
     * Sets the value used in the filtering condition.
     *
     * @param headerValue header value
     */
    public final void setHeaderValue(String headerValue)
    {
        _headerValue = headerValue;
    }

    @Override
    public boolean supportsStreaming()
    {
        return false;
    }

    @Override
    public String getTaskName()
    {
        return LOGGING.getString("TL_TASK_PROCESS_ATTACHMENTS");
    }

    public String getProcessHeaderName()
    {
        return _processHeaderName;
    }

    public void setProcessHeaderName(String processHeaderName)
    {
        _processHeaderName = processHeaderName;
    }

    public String getUserAttribute()
    {
        return _userAttribute;
    }

    public void setUserAttribute(String userAttribute)
    {
        _userAttribute = userAttribute;
    }

    public boolean isConvertAttachments()
    {
        return _convertAttachments;
    }

    public void setConvertAttachments(boolean convertAttachments)
    {
        _convertAttachments = convertAttachments;
    }

    @Override
    public final Map<String,String> getDisplayParameterMap()
    {
        final Map<String,String> parameterMap = super.getDisplayParameterMap();
        final Operation operation = getOperation();

        parameterMap.put(LOGGING.getString("TASK_PA_TARGET"), LOGGING.getString(_target.getMessageKey()));
        parameterMap.put(LOGGING.getString("TASK_PA_OPERATION"), LOGGING.getString(operation.getMessageKey()));
        parameterMap.put(LOGGING.getString("TASK_PA_FILTER_ATTACHMENTS"), LogUtils.yesNo(isFilterAttachments()));
        parameterMap.put(LOGGING.getString("TASK_PA_HEADER_NAME"), getHeaderName());
        parameterMap.put(LOGGING.getString("TASK_PA_COMPARATOR"), getComparator().toString());
        parameterMap.put(LOGGING.getString("TASK_PA_HEADER_VALUE"), getHeaderValue());
        parameterMap.put(LOGGING.getString("TASK_PA_PROCESS_HEADER_NAME"), getProcessHeaderName());
        parameterMap.put(LOGGING.getString("TASK_PA_USER_ATTRIBUTE"), getUserAttribute());
        parameterMap.put(LOGGING.getString("TASK_PA_CONVERT_ATTACHMENTS"), LogUtils.yesNo(_convertAttachments));
        return parameterMap;
    }

    /**
     * Content attachments and unit attachments are handled as two separate lists. Each list is
     * matched and, if needed, converted on its own.
     */
    @Override
    public void execute(DataFunnel funnel, ProcessState state)
            throws ProcessException
    {
        final String mimeType = state.getContentType();

        // Ensure we don't process message alternatives, which are not regular attachments.
        if (AbstractMimeMessage.isMultipartAlternative(mimeType))
            return;

        // Do all the content attachments first.
        AttachmentList mimeContent = funnel.getMimeContent();

        processAttachments(funnel, state, mimeContent);

        // Do all the unit attachments next.
        mimeContent = funnel.getMimeUnit();

        processAttachments(funnel, state, mimeContent);
    }

    /**
     * Processes message or unit attachments.
     *
     * @param state state object
     * @param attachmentList the attachment list to process.
     */
    private void processAttachments(DataFunnel funnel, ProcessState state,
            AttachmentList attachmentList) throws ProcessException
    {
        // A null or empty list means there is nothing to do, and no conversion takes place.
        if ((attachmentList == null) || (attachmentList.size() == 0))
            return;

        // removePart changes the attachment list during the loop, so iteration runs over a copy of
        // its parts.
        final List<MimePart> parts = new ArrayList<MimePart>(attachmentList.getParts());

        for (MimePart part: parts)
        {
            if (matches(part))
            {
                switch (_operation)
                {
                case REMOVE:
                    remove(attachmentList, part);
                    break;

                // A single matching attachment fails the whole task. Later parts and the unit list
                // are not processed.
                case BLOCK:
                    if (SYSTEM_LOG.isFineEnabled()) {
                        SYSTEM_LOG.fine("TASK_PA_BLOCK", getAttachmentId(part));
                    }
                    throw new ProcessException(LOGGING.getString("TASK_PA_BLOCKED_ATTACHMENT", getAttachmentId(part)));

                case BASE64_ENCODE:
                    base64Encode(part);
                    break;

                case MAP_TO_USER_ATTRIBUTE:
                    mapToUserAttribute(state, part);
                    break;

                case MAP_FROM_USER_ATTRIBUTE:
                    mapFromUserAttribute(state, part);
                    break;

                default:
                    throw new IllegalArgumentException("Unknown enum");
                }
            }
        }

        // If the message originally only contained a body part and all attachments have been removed,
        // we need to transform the message so it doesn't contain a multipart/* anymore.
        if (isConvertAttachments() && attachmentList.size() == 0 && attachmentList.getBody() != null) {
            try {
                final MimeBodyPartEditor body = attachmentList.getBody();
                final String bodyContentType = body.getContentType();
                final InputStream inputStream = body.openStream();

                // The body's content type is written to the state and to the Content-Type header
                // before the funnel is cleared and refilled from the body.
                state.setContentType(bodyContentType);

                final MultiMap headers = state.getHeadersForRead();
                if (headers != null) {
                    headers.replace("Content-Type", bodyContentType);
                }

                funnel.clearContent();

                // A multipart body is parsed again with its boundary so the funnel gets its parts.
                // Any other body becomes the plain document stream.
                if (AbstractMimeMessage.containsMultipart(bodyContentType)) {
                    final String boundary = body.getBoundary();

                    (new ContentTypeParser()).parse(inputStream, null, bodyContentType, boundary, funnel, state);
                } else {
                    funnel.setStream(inputStream);
                }
            } catch (RequestManagerException | IOException | MessagingException | ConstraintException e) {
                throw new ProcessException(LOGGING.getString("TASK_PA_FAILED_TO_SET_DOCUMENT"), e);
            }
        }
    }

    /**
     * BASE64 Encode the attachment or attachment header.
     * @param part body part
     * @throws ProcessException
     */
    private void base64Encode(MimePart part) throws ProcessException
    {
        try {
            // Encoding of content.
            if (_target.isContent()) {
                if (SYSTEM_LOG.isFineEnabled()) {
                    SYSTEM_LOG.fine("TASK_PA_BASE64_ENCODE", getAttachmentId(part));
                }

                // Don't double encode.
                if (!"base64".equals(part.getEncoding())) {
                    final byte[] originalBytes = part.getRawBytes();

                    // The raw content is replaced by its base64 form. Encoding is set to "base64"
                    // so a second pass skips this part.
                    part.setBytes(Base64Codec.encodeChunkedBytes(originalBytes, 0));
                    part.setEncoding("base64");
                }
            }
            // Encoding of headers.
            else if (_target.isHeader()) {
                if (SYSTEM_LOG.isFineEnabled()) {
                    SYSTEM_LOG.info("TASK_PA_BASE64_ENCODE_HEADER", new String[] {_processHeaderName, getAttachmentId(part)});
                }

                // Each header value is encoded separately. The results are then joined and written
                // back as a single header value.
                String[] values = part.getHeaders(_processHeaderName);

                if (values != null) {
                    for (int i=0; i<values.length; i++) {
                        values[i] = Base64Codec.encodeChunked(StringUtils.getUtf8Bytes(values[i]), 0);
                    }

                    part.setHeader(_processHeaderName, StringUtils.join((Object[])values));
                }
            }
        } catch (IOException | MessagingException e) {
            throw new ProcessException(LOGGING.getString("TASK_PA_ENCODING_FAILS",
            		getAttachmentId(part)), e);
        }
    }

    /**
     * Remove attachment or attachment header.
     * @param attachmentList list containing the attachments in scope
     * @param part attachment to process
     */
    private void remove(AttachmentList attachmentList, MimePart part) throws ProcessException
    {
        // CONTENT removes the whole attachment from the list. HEADERS removes only the named
        // header and keeps the part.
        if (_target.isContent()) {
            if (SYSTEM_LOG.isFineEnabled())
                SYSTEM_LOG.fine("TASK_PA_REMOVE", getAttachmentId(part));

            attachmentList.removePart(part);
        } else if (_target.isHeader()) {
            if (SYSTEM_LOG.isFineEnabled())
                SYSTEM_LOG.info("TASK_PA_REMOVE_HEADER", new String[] {_processHeaderName, getAttachmentId(part)});

            try {
                part.removeHeader(_processHeaderName);
            } catch (MessagingException e) {
                throw new ProcessException(LOGGING.getString("TASK_PA_FAILED_TO_REMOVE_HEADER", _processHeaderName), e);
            }
        }
    }

    /**
     * Returns something that identifies the given attachment.
     *
     * @param part attachment part
     * @return a string to identify this attachment
     */
    private String getAttachmentId(MimePart part)
    {
        // See if we have stored the subpart/part id
        String id = part.getPartId();

        // If not, use the name from the content type
        if (StringUtils.isEmpty((CharSequence) id))
        {
            try
            {
                id = getNameFromContentType(part.getContentType());

                // Still not? Use the filename from the Content-Disposition header.
                if (StringUtils.isEmpty((CharSequence) id))
                    id = part.getDispositionName();
            }
            catch (MessagingException mse)
            {
               id = "N/A";
            }
        }

        return id;
    }

    /**
     * Takes the content of the attachment or the content of the attachment header and stores this content in the
     * specified user attribute.
     *
     * @param state state object
     * @param part attachment
     * @throws ProcessException
     */
    private void mapToUserAttribute(ProcessState state, MimePart part)
            throws ProcessException
    {
        // Content is stored as a byte array, header values as a string.
        Object value = null;

        // CONTENT stores the raw bytes as a byte array. HEADERS stores all values of the header
        // joined into one string, or null if the header is absent.
        try {
            if (_target.isContent()) {
                value = part.getRawBytes();
            } else if (_target.isHeader()) {
                String[] values = part.getHeaders(_processHeaderName);

                if (values != null) {
                    value = StringUtils.join((Object[])values);
                }
            }
        } catch (MessagingException | IOException e) {
            throw new ProcessException(LOGGING.getString("TASK_PA_MAP_USER_ATTRIBUTE_FAILED",
                    new String[] {_userAttribute, _processHeaderName}), e);
        }

        // The attribute is set even when the value is null.
        state.setAttribute(_userAttribute, value);

        if (SYSTEM_LOG.isFineEnabled()) {
            String valueString = null;

            // The log shows a string value as is. Byte content goes through getContent, and a
            // missing value is logged as "".
            if (value instanceof String)
            {
                valueString = (String) value;
            } else {
                if (value != null)
                    valueString = getContent(part, (byte[])value);
                else
                    valueString = "";
            }

            if (SYSTEM_LOG.isFineEnabled())
            {
                final String oldValue;

                if (_target.isContent())
                    oldValue = LOGGING.getString(_target.getMessageKey());
                else
                    oldValue = LOGGING.getString(_target.getMessageKey()) + " " + _processHeaderName;

                ProtocolHeaderMapper.log(oldValue, valueString, IdentifyHeaderCondition.ValueType.ATTRIBUTE, _userAttribute);
            }
        }
    }

    /**
     * Returns the content of the specified part as a string. If that content is binary it will return a message
     * indicating the type and the length of the data.
     *
     * @param part body part
     * @param data content data
     * @return a message
     */
    private String getContent(MimePart part, byte[] data)
    {
        // If the content type cannot be read it stays null and decides the branch below.
        String contentType = null;

        try
        {
            contentType = part.getContentType();
        }
        catch (MessagingException mse)
        {
            // The content type stays unknown.
        }

        final StringBuilder sb = new StringBuilder();

        // Text content is logged as its first 100 characters, e.g. 250 characters of text give
        // characters 0 to 99. Binary, CSS and JavaScript content are logged as "<" + base type +
        // ": length = " + part size.
        if (!ContentTypeUtils.isBinaryType(contentType) && !ContentTypeUtils.isCssType(contentType)
                && !ContentTypeUtils.isJavascriptType(contentType)) {
            final String text = StringUtils.newStringUtf8(data);
            sb.append(text.substring(0, Math.min(100, text.length())));
        }
        else
            sb.append("<").append(ContentTypeUtils.getBaseType(contentType)).append(": length = ").append(part.getSize());

        return sb.toString();
    }

    /**
     * Maps the value from the specified user attribute into the attachment or attachment header of the given attachment
     *
     * @param state state object
     * @param part attachment to process
     * @throws ProcessException
     */
    private void mapFromUserAttribute(ProcessState state, MimePart part)
            throws ProcessException
    {
        try {
            // The attribute is read as a string. For CONTENT it replaces the part's bytes as
            // UTF-8, and for HEADERS it replaces the named header.
            final String value = state.getAttributeAsString(_userAttribute);

            if (_target.isContent()) {
                if (SYSTEM_LOG.isFineEnabled()) {
                    SYSTEM_LOG.info("TASK_PA_MAP_FROM_USER_ATTRIBUTE_CONTENT",
                			new String[] { _userAttribute, value, getAttachmentId(part) });
                }
                part.setBytes(StringUtils.getUtf8Bytes(value));
            } else if (_target.isHeader()) {
                if (SYSTEM_LOG.isFineEnabled()) {
                   SYSTEM_LOG.info("TASK_PA_MAP_FROM_USER_ATTRIBUTE_HEADER",
                			new String[] { _userAttribute, value, _processHeaderName, getAttachmentId(part) });
                }

                part.setHeader(_processHeaderName, value);
            }
        } catch (MessagingException | IOException e) {
            throw new ProcessException(LOGGING.getString("TASK_PA_MAP_HEADER_FAILED",
                    new String[] { _userAttribute, _processHeaderName }), e);
        }
    }

    /**
     * Check if the filter exists and matches the configured attachment header name & value.
     * @param part attachment to check
     * @return true if filter exist and does match
     */
    private boolean matches(MimePart part)
            throws ProcessException
    {
        // With filtering off every attachment matches. With filtering on, one matching value of
        // the header is enough, and a missing header never matches.
        boolean result = true;

        // Filter is part of the task that tells us if we should change the attachment
        // for the given operation.
        if (isFilterAttachments()) {
            final IdentifyHeaderCondition.Comparator comparator = getComparator();
            final String headerName = getHeaderName();
            final String headerValue = getHeaderValue();

            result = false;

            try {
                String[] values = part.getHeaders(headerName);

                if (values != null) {
                    for (String value: values) {
                        result = Identify.matches(comparator, headerName, value, headerValue, true, false, null, null);

                        if (result) {
                            if (SYSTEM_LOG.isFineEnabled())
                            {
                                SYSTEM_LOG.info("TASK_PA_MATCH_HEADER", new String[] {
                                        getAttachmentId(part), headerName, value,
                                        headerName, comparator.toString(), headerValue });
                            }
                            break;
                        }
                    }
                }
            } catch (MessagingException e) {
                String partId = part.getPartId();
                throw new ProcessException(LOGGING.getString("TASK_PA_FILTERING_FAILS", partId), e);
            }
        }

        return result;
    }

    /**
     * Return the name parameter for the given content type
     *
     * @param contentType body part content type
     * @return name parameter
     */
    private String getNameFromContentType(String contentType)
    {
        String name = "";

        if (!StringUtils.isEmpty((CharSequence) contentType))
        {
            // Only an element starting exactly with "name=" counts, e.g. "application/pdf;
            // name=a.pdf" gives "a.pdf". Quotes are kept, so name="a.pdf" gives "\"a.pdf\"".
            // Returns "" when no such element exists.
            String[] elements = contentType.split(";");

            for (String element: elements)
            {
                element = element.trim();

                if (element.startsWith("name="))
                {
                    name = element.substring(element.indexOf("=") + 1);
                    break;
                }
            }
        }

        return name;
    }

    @Override
    public ProcessAttachments clone()
    {
        return (ProcessAttachments)super.clone();
    }
}
