package com.ralreza.server.listener.http.filter;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.listener.mime.FormDataArgs;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

@ManagedOperation
public final class RequestFilter implements Cloneable, Serializable {

    /** Serialization ID. */
    private static final long serialVersionUID = 1L;

    /** Name of the filter. */
    private String _name;

    /** Description of the handler. */
    private String _description;

    /** The handler type. */
    private RequestHandlerType _requestHandlerType = RequestHandlerType.SIMPLE;

    /** Indicates if handler is enabled. */
    private boolean _enabled;

    /** Indicates if this POJO has been modified. */
    private boolean _modified = false;

    /** Indicates whether the encoding needs to be converted. */
    private boolean _convertEncoding;

    /** The required encoding. */
    private String _encoding;

    /** Indicates whether the client encoding needs to be converted. */
    private boolean _clientConvertEncoding;

    /** The required client encoding. */
    private String _clientEncoding;

    /** Priority during execution. */
    private int _priority;

    /** Expression to be applied on the data for execution. */
    private String _expression;

    /** Arguments for handler. */
    private String _handlerArgs;

    /** Indicates if the filter is marked to be saved. */
    private boolean _markedToBeSaved;

    public int getPriority() {
        return _priority;
    }

    public void setPriority(int priority) {
        _priority = priority;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public String getExpression() {
        return _expression;
    }

    /**
     * Sets the expression; null is stored as an empty string.
     */
    public void setExpression(String expression) {
        if (expression == null) {
            _expression = "";
        }
        else {
            _expression = expression;
        }
    }

    /**
     * Sets the handler type by its id and marks the filter to be saved.
     * 
     * @deprecated Sets the type by numeric id.
     */
    @Deprecated
    public void setHandlerType(int handlerType) {
        setRequestHandlerType(RequestHandlerType.getById(handlerType));
        // Unlike setRequestHandlerType, this setter also marks the filter to be saved.
        setMarkedToBeSaved(true);
    }

    /**
     * Get the filter's type.
     * 
     * @return {@code RequestHandlerType}
     */
    public final RequestHandlerType getRequestHandlerType() {
        return _requestHandlerType;
    }

    /**
     * Set the filters handler type.
     * 
     * @param requestHandlerType
     */
    public final void setRequestHandlerType(RequestHandlerType requestHandlerType) {
        _requestHandlerType = requestHandlerType;
    }

    /**
     * Returns the handler arguments, or an empty string if none are set.
     */
    public String getHandlerArgs() {
        if (_handlerArgs == null) {
            return "";
        }
        else {
            return _handlerArgs;
        }
    }

    public void setHandlerArgs(String handlerArgs) {
        _handlerArgs = handlerArgs;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public boolean isConvertEncoding() {
        return _convertEncoding;
    }

    public void setConvertEncoding(boolean convertEncoding) {
        _convertEncoding = convertEncoding;
    }

    public String getEncoding() {
        return _encoding;
    }

    public void setEncoding(String encoding) {
        _encoding = encoding;
    }

    public final boolean isClientConvertEncoding() {
        return _clientConvertEncoding;
    }

    public final void setClientConvertEncoding(boolean clientConvertEncoding) {
        _clientConvertEncoding = clientConvertEncoding;
    }

    public final String getClientEncoding() {
        return _clientEncoding;
    }

    public final void setClientEncoding(String clientEncoding) {
        _clientEncoding = clientEncoding;
    }

    /**
     * Checks if Object this is modified.
     * 
     * @return True if Object is modified false otherwise.
     */
    public boolean isModified() {
        return _modified;
    }

    public void setModified(boolean modified) {
        _modified = modified;
    }

    /**
     * Returns the filter settings as localized display names mapped to their values.
     */
    public Map<String, String> getDisplayParameterMap() {
        // A LinkedHashMap keeps the entries in the order they are shown.
        Map<String, String> parameterMap = new LinkedHashMap<String, String>();

        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("REQUEST_FILTER_NAME"), _name);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("REQUEST_FILTER_PRIORITY"),
                         Integer.toString(_priority));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("REQUEST_FILTER_ENABLED"),
                         LogUtils.yesNo(_enabled));
        // A missing handler type is shown as an empty string.
        String handlerType = _requestHandlerType == null 
                             ? ""
                             : ResourceBundleWrapper.LOGGING.getString(_requestHandlerType.getMessageKey());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("REQUEST_FILTER_FORMAT"), handlerType);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("REQUEST_FILTER_DESCRIPTION"),
                         _description);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("REQUEST_FILTER_EXPRESSION"),
                         _expression);

        FormDataArgs handlerArgs = FormDataArgs.create(_handlerArgs);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("REQUEST_FILTER_PARAMETER"),
                         handlerArgs.getParameter());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("REQUEST_FILTER_MAP_TO_ATTRIBUTES"),
                         LogUtils.enabledText(handlerArgs.isMapToAttributes()));

        // The encodings are shown only when their conversion flag is set.
        String encoding = _convertEncoding ? _encoding : "";
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("REQUEST_FILTER_CONVERT_ENCODING"), encoding);
        String clientEncoding = _clientConvertEncoding ? _clientEncoding : "";
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("REQUEST_FILTER_CONVERT_ENCODING_CLIENT"),
                         clientEncoding);

        return parameterMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean equals(Object object) {
        if (object instanceof RequestFilter) {
            RequestFilter other = (RequestFilter) object;

            // Name, description, priority and the modified and save flags are not compared.
            // Handler arguments go through getHandlerArgs, so null and "" compare equal.
            return DeepObjects.areEqual(other._enabled, _enabled)
                     && DeepObjects.deepEquals(other.getHandlerArgs(), getHandlerArgs())

                     && DeepObjects.deepEquals(other._expression, _expression)
                     && DeepObjects.deepEquals(other._requestHandlerType, _requestHandlerType)
                     && DeepObjects.areEqual(other._convertEncoding, _convertEncoding)
                     && DeepObjects.deepEquals(other._encoding, _encoding)
                     && DeepObjects.areEqual(other._clientConvertEncoding, _clientConvertEncoding)
                     && DeepObjects.deepEquals(other._clientEncoding, _clientEncoding);
        }
        else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RequestFilter [");
        builder.append(_name);
        builder.append(", \"");
        builder.append(_expression);
        builder.append("\", ");
        builder.append(_requestHandlerType);
        builder.append(", \"");
        // The raw field is printed, so unset arguments appear as "null".
        builder.append(_handlerArgs);
        builder.append("\", enabled=");
        builder.append(_enabled);
        builder.append(", modified=");
        builder.append(_modified);
        builder.append("]");

        return builder.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The hash uses the same fields as equals.
        return Objects.hash(_enabled, getHandlerArgs(), _expression, _requestHandlerType, _convertEncoding,
                            _encoding, _clientConvertEncoding, _clientEncoding);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RequestFilter clone() {
        try {
            // A field-by-field copy is enough: every field is a primitive, a String or an enum
            // constant.
            return (RequestFilter) super.clone();
        } catch (CloneNotSupportedException e) {
            // Can't happen
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks if the Handler is marked for save.
     * 
     * @return True if marked for save.
     */
    public boolean isMarkedToBeSaved() {
        return _markedToBeSaved;
    }

    /**
     * Set the marker to save in datastore.
     * 
     * @param markedToBeSaved
     */
    public void setMarkedToBeSaved(boolean markedToBeSaved) {
        _markedToBeSaved = markedToBeSaved;
    }
}
