/*
 * Represents a host and port pair as a managed object with the fixed reference name "Destination"
 * and a name check that does nothing. setHost rejects blank or malformed hosts, while setPort
 * accepts any int. equals and hashCode depend only on host and port. getDisplayParameterMap labels
 * both values with a caller-given index, so entries for different destinations carry distinct
 * labels.
 */
package com.ralreza.server.partner;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

@ObjectType(displayKey = "DESTINATION_TYPE")
public class Destination extends AbstractManagedObject {
    public static final int INT = 31;
    private String _host;
    private int _port;

    public Destination() {
        try {
            // A ValidationException for this constant name is rethrown unchecked as
            // IllegalStateException.
            setReferenceName("Destination");
        } catch (ValidationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return hostname or ip
     */
    public String getHost() {
        return _host;
    }

    /**
     *
     * @param host hostname or ip
     * @throws ValidationException if it is blank or not a valid host or ip
     */
    public void setHost(final String host) throws ValidationException {
        if (StringUtils.isBlank(host)) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("DESTINATION_IP_BLANK", host));
        } else if (!AddressValidator.isHostOrAddress(host)) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("DESTINATION_IP_INVALID", host));
        }
        // The field is assigned only after both checks pass, so a rejected host leaves the
        // previous value in place.
        this._host = host;
    }

    public int getPort() {
        return _port;
    }

    public void setPort(final int port) {
        this._port = port;
    }

    @Override
    protected void validateName(String name) throws ValidationException {
        // no op
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Destination)) {
            return false;
        }
        final Destination that = (Destination) o;
        // Destinations with the same host and port are equal whatever their names, which is
        // consistent with hashCode.
        return DeepObjects.areEqual(_port, that._port) &&
            DeepObjects.deepEquals(_host, that._host);
    }

    @Override
    public int hashCode() {
        // Combines the host hash (0 for a null host) and the port with
        // multiplier 31.
        return 31 * (_host != null ? _host.hashCode() : 0) + _port;
    }

    /**
     * Appends the index to each label, so index 2 gives the host label followed by " 2"; the port
     * is stored as a decimal string.
     */
    public Map<String, String> getDisplayParameterMap(final int i) {
        Map<String, String> m = super.getDisplayParameterMap();
        m.put(ResourceBundleWrapper.LOGGING.getString("DESTINATION_HOST") + " " + i, _host);
        m.put(ResourceBundleWrapper.LOGGING.getString("DESTINATION_PORT") + " " + i, Integer.toString(_port));
        return m;
    }

    @Override
    public Destination clone() {
        return (Destination)super.clone();
    }
}
