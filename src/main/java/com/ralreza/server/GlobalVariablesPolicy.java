/*
 * Holds the global variables as three maps keyed by bare names (without '%'): plain string
 * variables, passwords wrapped in ProtectedString, and references to managed objects as
 * ManagedObjectDescriptor. The bean-style getters and setters turn these into string maps and
 * back, while the *Map getters hand out the live maps that GlobalVariables.applyPolicy aliases for
 * its lookups. The setters install new map objects, but add*, clearMaps and writes through the
 * live maps change the existing ones, so only the latter are seen by an earlier alias.
 */
package com.ralreza.server;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.security.ProtectedString;
import com.ralreza.util.MessageKeyedEnum;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Global variables consist of three parts:
 * <ul>
 *      <li>Variable name, value pairs</li>
 *      <li>Password name, value pairs</li>
 *      <li>Reference name, managed object descriptor pairs</li>
 * </ul>
 */
@TaskLink(url = GlobalVariablesPolicy.LINK_URL)
@ListLink(url = GlobalVariablesPolicy.LIST_LINK_URL)
@ObjectType(displayKey = "GLOBAL_VARIABLE_TYPE")
public class GlobalVariablesPolicy extends AbstractManagedObject {

    public static final String LINK_URL = "/webadmin/resources/globalVariables";
    public static final String LIST_LINK_URL = "/webadmin/resources/globalVariables";

    /**
     * The message keys label each kind of entry in getDisplayParameterMap.
     */
    public enum Type implements MessageKeyedEnum<Type> {
        VARIABLE(0, "GLOBAL_VARIABLE_VARIABLE_TYPE"),
        PASSWORD(1, "GLOBAL_VARIABLE_PASSWORD_TYPE"),
        REFERENCE(2, "GLOBAL_VARIABLE_REFERENCE_TYPE"),;

        private final int _id;
        private final String _messageKey;

        Type(final int id, final String messageKey) {
            _id = id;
            _messageKey = messageKey;
        }

        @Override
        public int getId() {
            return _id;
        }

        @Override
        public String getMessageKey() {
            return _messageKey;
        }
    }

    /**
     * Keys are names with the delimiters removed: GlobalVariables turns "%HOST%" into the lookup
     * key "HOST".
     */
    private Map<String, String> _variables = new HashMap<>();
    private Map<String, ProtectedString> _passwords = new HashMap<>();
    private Map<String, ManagedObjectDescriptor<?extends ManagedObject>> _references = new HashMap<>();

    /**
     * Get a copy of the variables map.
     *
     * Changes to the returned map are not reflected by this object's values.
     *
     * @see #getVariablesMap()
     *
     * @return copy of the variables map
     *
     */
    public Map<String, String> getVariables() {
        return new HashMap<>(_variables);
    }

    public void setVariables(final Map<String, String> values) {
        // Installs a new map, so a map taken earlier from getVariablesMap, such as the one
        // GlobalVariables aliases, keeps the old entries and misses later changes.
        _variables = new HashMap<>(values);
    }

    public Map<String, String> getPasswords() {
        // Exposes each password as its plain value from ProtectedString.getValue.
        Map<String, String> map = new HashMap<>();
        _passwords.forEach((k, v) -> map.put(k, v.getValue()));
        return map;
    }

    public void setPasswords(final Map<String, String> passwords) {
        Map<String, ProtectedString> map = new HashMap<>();
        // Each plain value is wrapped in a new ProtectedString; as with the other setters, the
        // previous map object is replaced, not changed.
        passwords.forEach((k, v) -> map.put(k, new ProtectedString(v)));
        _passwords = map;
    }

    public Map<String, String> getReferences() {
        Map<String, String> map = new HashMap<>();
        // Inverse of setReferences: each descriptor becomes its serialized string, which
        // fromSerializedString reads back.
        _references.forEach((k, v) -> map.put(k, v.toSerializedString()));
        return map;
    }

    public void setReferences(final Map<String, String> refs) {
        Map<String, ManagedObjectDescriptor<?extends ManagedObject>> map = new HashMap<>();
        refs.forEach((k, v) -> {
            map.put(k, ManagedObjectDescriptor.fromSerializedString(v));
        });
        _references = map;
    }

    /**
     * Returns the live map, not a copy, so callers' writes change this policy and any alias of it.
     */
    public Map<String, String> getVariablesMap() {
        return _variables;
    }

    public Map<String, ProtectedString> getPasswordMap() {
        return _passwords;
    }

    public Map<String, ManagedObjectDescriptor<?extends ManagedObject>> getReferencesMap() {
        return _references;
    }

    public void addVariable(String key, String value) {
        _variables.put(key, value);
    }

    public void addPassword(String key, String value) {
        // A duplicate key replaces the earlier password.
        _passwords.put(key, new ProtectedString(value));
    }

    public void addReference(String key, ManagedObjectDescriptor<?extends ManagedObject> value) {
        _references.put(key, value);
    }

    @Override
    public GlobalVariablesPolicy clone() {
        // The maps are new, but the ProtectedString and descriptor values are the same instances
        // as in this policy.
        GlobalVariablesPolicy clone = (GlobalVariablesPolicy) super.clone();
        clone._variables = new HashMap<>(_variables);
        clone._passwords = new HashMap<>(_passwords);
        clone._references = new HashMap<>(_references);
        return clone;
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        Map<String, String> params  = super.getDisplayParameterMap();
        String varType = ResourceBundleWrapper.LOGGING.getString(Type.VARIABLE.getMessageKey());
        _variables.forEach((k, v) -> {
            params.put(varType + ": " + k, v);
        });
        String pwType = ResourceBundleWrapper.LOGGING.getString(Type.PASSWORD.getMessageKey());
        // Password values are masked; each key is shown as the localized type label, then ": ",
        // then the name.
        _passwords.forEach((k, v) -> params.put(pwType + ": " + k, "********"));
        String refType = ResourceBundleWrapper.LOGGING.getString(Type.REFERENCE.getMessageKey());
        _references.forEach((k, v) -> params.put(refType  + ": " + k, v.getDisplayString()));
        return params;
    }

    /**
     * Clear the variables, passwords, and references maps.
     *
     * <p>
     *     This will remove all variables, passwords and references,
     *     leaving this group with empty maps.
     * </p>
     */
    public void clearMaps() {
        // Clears in place, so any alias of these maps sees them empty.
        _variables.clear();
        _passwords.clear();
        _references.clear();
    }

}
