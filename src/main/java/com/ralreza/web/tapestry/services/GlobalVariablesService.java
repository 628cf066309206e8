package com.ralreza.web.tapestry.services;

import com.ralreza.server.GlobalVariables.VariableType;
import com.ralreza.server.GlobalVariablesPolicy;
import com.ralreza.server.GlobalVariablesPolicy.Type;
import com.ralreza.server.ManagerException;
import com.ralreza.web.tapestry.data.GlobalVariable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Reads, changes and exports the global variables of the system.
 */
public interface GlobalVariablesService {

    /**
     * @return The stored global variables policy.
     */
    GlobalVariablesPolicy getGlobalVariablesPolicy();

    /**
     * @return The rows of the stored variables, ordered by name.
     */
    List<GlobalVariable> createGlobalVariables();

    /**
     * @return The map of the policy that holds variables of the given kind (the policy's own map,
     *         so changes to it change the policy).
     */
    Map<String, ?> getVariableMap(Type type, GlobalVariablesPolicy policy);

    /**
     * Adds or replaces a variable and saves the policy.
     */
    void put(String name, VariableType type, String value) throws ManagerException;

    /**
     * Removes a variable and saves the policy.
     */
    void remove(String name, Type type) throws ManagerException;

    /**
     * @param password The key that encrypts the passwords; null when the policy holds none.
     * @return The policy's variables as a properties file.
     */
    InputStream toProperties(GlobalVariablesPolicy policy, char[] password) throws IOException;

    /**
     * @param password The key that encrypts the passwords; null when the policy holds none.
     * @return The policy's variables as a YAML pod description.
     */
    InputStream toYaml(GlobalVariablesPolicy policy, char[] password) throws IOException;
}
