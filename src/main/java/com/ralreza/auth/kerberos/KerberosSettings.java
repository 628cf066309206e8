/*
 * Holds the clock skew and the on/off state of each encryption type; a new object permits every
 * type with 300 seconds of skew. The setters validate and copy, the getter hands out a copy, and
 * clone copies the map, so no two objects share one map.
 */
package com.ralreza.auth.kerberos;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings that the KerberosManager writes into the krb5.conf of the JDK Kerberos
 * implementation: the permitted encryption types and the clock skew.
 */
@ObjectType(
        displayKey = "KERBEROS_SETTINGS_TYPE"
)
public class KerberosSettings extends AbstractManagedObject {

    /**
     * The clock skew, in seconds, allowed when none is set.
     */
    public static final int DEFAULT_CLOCK_SKEW = 300;

    /**
     * The encryption types the JDK implementation supports, in krb5.conf spelling.
     */
    private static final String[] ENC_TYPES = {
        "aes256-cts-hmac-sha1-96", "aes128-cts-hmac-sha1-96", "des3-cbc-sha1", "rc4-hmac", "des-cbc-md5",
        "des-cbc-crc"
    };

    private int _clockSkew = DEFAULT_CLOCK_SKEW;
    /**
     * A LinkedHashMap keeps the ENC_TYPES order, and the copies and the display string keep it
     * too.
     */
    private Map<String, Boolean> _permittedEncTypes = new LinkedHashMap<>();

    public KerberosSettings() {
        for (String encType : ENC_TYPES) {
            _permittedEncTypes.put(encType, Boolean.TRUE);
        }
    }

    public int getClockSkew() {
        return _clockSkew;
    }

    public void setClockSkew(int clockSkew) throws ValidationException {
        // Zero is accepted; only a negative value is refused, and then the old value stays.
        if (clockSkew < 0) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("KERB_INVALID_CLOCK_SKEW"));
        }
        _clockSkew = clockSkew;
    }

    /**
     * Returns the encryption types with whether each is permitted, as a copy that the caller
     * changes and hands back through {@link #setPermittedEncTypes(Map)}.
     *
     * @return the encryption types in krb5.conf order
     */
    public Map<String, Boolean> getPermittedEncTypes() {
        return new LinkedHashMap<>(_permittedEncTypes);
    }

    public void setPermittedEncTypes(Map<String, Boolean> permittedEncTypes) throws ValidationException {
        // A null map, or one with no TRUE entry, is refused; for example, all six types mapped to
        // FALSE throws and the current map stays.
        if (permittedEncTypes == null || !permittedEncTypes.containsValue(Boolean.TRUE)) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("KERB_NO_ENC_TYPE"));
        }
        // Copied so that later changes to the caller's map do not reach these settings.
        _permittedEncTypes = new LinkedHashMap<>(permittedEncTypes);
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        Map<String, String> results = super.getDisplayParameterMap();
        results.put(ResourceBundleWrapper.LOGGING.getString("KERB_CLOCK_SKEW"), String.valueOf(_clockSkew));
        StringBuilder encTypes = new StringBuilder();
        // Joins the permitted names in map order; with aes256-cts-hmac-sha1-96 and rc4-hmac TRUE
        // and the rest FALSE, the value is "aes256-cts-hmac-sha1-96, rc4-hmac".
        for (Map.Entry<String, Boolean> entry : _permittedEncTypes.entrySet()) {
            if (entry.getValue().booleanValue()) {
                if (encTypes.length() > 0) {
                    encTypes.append(", ");
                }
                encTypes.append(entry.getKey());
            }
        }
        results.put(ResourceBundleWrapper.LOGGING.getString("KERB_PERMITTED_ENC_TYPES"), encTypes.toString());
        return results;
    }

    @Override
    public KerberosSettings clone() {
        KerberosSettings settings = (KerberosSettings) super.clone();
        // Gives the clone its own map, so changing the clone's encryption types leaves this
        // object's untouched.
        settings._permittedEncTypes = new LinkedHashMap<>(_permittedEncTypes);
        return settings;
    }
}
