/*
 * Reads and changes the global variables policy held by the SystemManager singleton for the web
 * admin. Every operation starts from getGlobalVariablesPolicy. put and remove change the fetched
 * policy and then hand the whole policy back through modifyGlobalVariablesPolicy, so a change
 * takes effect only through that second call. createGlobalVariables flattens the policy's three
 * maps into one sorted list of rows, and getVariableMap picks one of those maps by Type so remove
 * can act on it. The two export methods pass a policy and a password straight to GlobalVariables.
 */
package com.ralreza.web.tapestry.services;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.GlobalVariables.VariableType;
import com.ralreza.server.GlobalVariablesPolicy;
import com.ralreza.server.GlobalVariablesPolicy.Type;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagerException;
import com.ralreza.server.SystemManager;
import com.ralreza.web.tapestry.data.GlobalVariable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Works on the global variables policy kept by the SystemManager.
 */
public class GlobalVariablesServiceImpl implements GlobalVariablesService {

    @Override
    public GlobalVariablesPolicy getGlobalVariablesPolicy() {
        // Each call asks the SystemManager singleton again, so callers get whatever policy it
        // holds at that moment.
        return SystemManager.getInstance().getGlobalVariablesPolicy();
    }

    @Override
    public List<GlobalVariable> createGlobalVariables() {
        GlobalVariablesPolicy policy = getGlobalVariablesPolicy();
        List<GlobalVariable> result = new ArrayList<GlobalVariable>();
        for (Map.Entry<String, String> e : policy.getVariablesMap().entrySet()) {
            // Plain variables keep their stored value in the row.
            result.add(new GlobalVariable(e.getKey(), Type.VARIABLE, e.getValue()));
        }
        for (String name : policy.getPasswordMap().keySet()) {
            // Password rows carry an empty value, so only the names of passwords reach the list,
            // never the stored passwords.
            result.add(new GlobalVariable(name, Type.PASSWORD, ""));
        }
        for (Map.Entry<String, ManagedObjectDescriptor<? extends ManagedObject>> e : policy.getReferencesMap().entrySet()) {
            // Reference rows show the referenced object's display string in place of a value.
            result.add(new GlobalVariable(e.getKey(), Type.REFERENCE, e.getValue().getDisplayString()));
        }
        // A single case-insensitive sort runs over all three kinds, so "alpha", "Beta" and "gamma"
        // come out in that order whatever their type; List.sort is stable, so rows with the same
        // name keep the order in which they were added above.
        result.sort(Comparator.comparing(GlobalVariable::getName, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    @Override
    public Map<String, ?> getVariableMap(Type type, GlobalVariablesPolicy policy) {
        // Maps each row kind to the policy map that createGlobalVariables reads for it, so a row's
        // Type leads back to where its name is stored.
        switch (type) {
            case VARIABLE:
                return policy.getVariablesMap();
            case PASSWORD:
                return policy.getPasswordMap();
            case REFERENCE:
                return policy.getReferencesMap();
            default:
                // Any Type constant other than the three handled ends here.
                throw new IllegalStateException("Unexpected value: " + type);
        }
    }

    @Override
    public void put(String name, VariableType type, String value) throws ManagerException {
        GlobalVariablesPolicy policy = getGlobalVariablesPolicy();
        // addEntry puts the entry into the fetched policy, and the whole policy is then handed
        // back to the SystemManager; a ManagerException propagates to the caller.
        GlobalVariables.addEntry(name, type, value, policy);
        SystemManager.getInstance().modifyGlobalVariablesPolicy(policy);
    }

    @Override
    public void remove(String name, Type type) throws ManagerException {
        GlobalVariablesPolicy policy = getGlobalVariablesPolicy();
        // Removing a name the map does not hold changes nothing, but the policy is still written
        // back.
        getVariableMap(type, policy).remove(name);
        SystemManager.getInstance().modifyGlobalVariablesPolicy(policy);
    }

    @Override
    public InputStream toProperties(GlobalVariablesPolicy policy, char[] password) throws IOException {
        // Both exports work on the policy passed in rather than fetching the current one, so any
        // policy object can be exported with the given password.
        return GlobalVariables.saveToProperties(policy, password);
    }

    @Override
    public InputStream toYaml(GlobalVariablesPolicy policy, char[] password) throws IOException {
        return GlobalVariables.exportToPod(policy, password);
    }
}
