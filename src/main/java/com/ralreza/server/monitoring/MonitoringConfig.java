/*
 * Holds monitoring settings as a managed object: the names of a listener policy, a remote policy
 * and a database policy, plus an enabled flag and two stats-exchange flags. Policies are stored by
 * name and resolved to display names only when the display parameter map is built. That map
 * depends on MonitoringManager.isLicensed: licensed setups show listener, accept-stats and
 * data-source entries, while others show remote and send-stats entries. isListeningEnabled and
 * isSendingStatsEnabled combine the flags with the license check.
 */
package com.ralreza.server.monitoring;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

@TaskLink(url = "/showMonitoringConfig.do")
@ObjectType(displayKey = "MON_CONFIG_DISPLAY_TYPE")
public class MonitoringConfig extends AbstractManagedObject {

    public static final String LINK_URL = "/showMonitoringConfig.do";
    
    /**
     * These hold policy names, not policy objects; getDisplayParameterMap resolves them and falls
     * back to the raw name.
     */
    private String _listener;
    private String _remote;
    private String _dataSource;
    /**
     * Monitoring starts enabled; the two stats flags start false.
     */
    private boolean _enabled = true;
    private boolean _sendStatsToCentralConsole;
    private boolean _acceptIncomingStats;

    /**
     * methodName is a plain string naming isListeningEnabled below, so renaming that method does
     * not update it.
     */
    @DependsOn(type = AbstractNetworkPolicy.class, methodName = "isListeningEnabled")
    public final String getListener() {
        return _listener;
    }

    public final void setListener(String policyName) {
        _listener = policyName;
    }

    @DependsOn(type = AbstractNetworkPolicy.class, methodName = "isSendingStatsEnabled")
    public final String getRemote() {
        return _remote;
    }

    public final void setRemote(String policyName) {
        _remote = policyName;
    }

    @DependsOn(type = DatabasePolicy.class, dependencyType=DependencyType.STRONG, methodName="isEnabled")
    public final String getDataSource() {
        return _dataSource;
    }

    public final void setDataSource(String policyName) {
        _dataSource = policyName;
    }

    @Override
    @XmlTransient
    public String getReferenceName() {
        return super.getReferenceName();
    }

    @Override
    @XmlTransient
    public String getDisplayName() {
        return super.getDisplayName();
    }

    public final boolean isEnabled() {
        return _enabled;
    }

    public final void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public final boolean isSendStatsToCentralConsole() {
        return _sendStatsToCentralConsole;
    }

    public final void setSendStatsToCentralConsole(boolean sendStatsToCentralConsole) {
        _sendStatsToCentralConsole = sendStatsToCentralConsole;
    }

    public final boolean isAcceptIncomingStats() {
        return _acceptIncomingStats;
    }

    public final void setAcceptIncomingStats(boolean acceptIncomingStats) {
        _acceptIncomingStats = acceptIncomingStats;
    }

    @Override
    public final Map<String, String> getDisplayParameterMap() {
        // Adds entries to the superclass map; the keys are localized labels from the LOGGING
        // bundle.
        Map<String, String> params = super.getDisplayParameterMap();

        // enabled
        String enabled = LogUtils.yesNo(isEnabled());
        params.put(ResourceBundleWrapper.LOGGING.getString("MON_CONFIG_ENABLED"), enabled);

        // remote, listener, data source
        CommunicationManager cm = CommunicationManager.getInstance();
        AbstractNetworkPolicy policy = null;
        
        // The license decides which set of entries appears; the two branches never show each
        // other's entries.
        if (MonitoringManager.isLicensed()) {
            try {
                // A missing policy is ignored, so policy stays null and the raw name is shown:
                // "L1" if no listener named L1 exists, or "" if no name is set.
                policy = cm.requirePolicyOfType(getListener(), AbstractListenerPolicy.class);
            } catch (PolicyNotFoundException e) {}
            String listener = getListener();
            if (policy != null) {
                listener = policy.getDisplayName();
            }
            if (listener == null) {
                listener = "";
            }
            
            String acceptStats = LogUtils.yesNo(isAcceptIncomingStats());
            params.put(ResourceBundleWrapper.LOGGING.getString("MON_CONFIG_ACCEPT_STATS"), acceptStats);
            params.put(ResourceBundleWrapper.LOGGING.getString("MON_CONFIG_LISTENER_POLICY"), listener);
            
            // A null database lookup falls back the same way: the raw name first, then an empty
            // string.
            DatabasePolicy db = DatabaseManager.getInstance().getDatabasePolicy(getDataSource());
            String databasePolicy = getDataSource();
            if (db != null) {
                databasePolicy = db.getDisplayName();
            }
            if (databasePolicy == null) {
                databasePolicy = "";
            }
            params.put(ResourceBundleWrapper.LOGGING.getString("MON_CONFIG_DATA_SOURCE"), databasePolicy);
        } else {
            try {
                // The unlicensed branch shows only the remote policy and the send flag, with no
                // listener or data source.
                policy = cm.requirePolicyOfType(getRemote(), AbstractRemotePolicy.class);
            } catch (PolicyNotFoundException e) {}
            String remote = getRemote();
            if (policy != null) {
                remote = policy.getDisplayName();
            }
            if (remote == null) {
                remote = "";
            }
            String sendStats = LogUtils.yesNo(isSendStatsToCentralConsole());
            params.put(ResourceBundleWrapper.LOGGING.getString("MON_CONFIG_SEND_TO_CENTRAL_CONSOLE"), sendStats);
            params.put(ResourceBundleWrapper.LOGGING.getString("MON_CONFIG_REMOTE_POLICY"), remote);
        }

        return params;
    }

    @Override
    public MonitoringConfig clone() {
        // Narrows the result of super.clone to this type, so callers need no cast.
        return (MonitoringConfig) super.clone();
    }

    @Override
    public String[] getLinkParams() {
        // No link parameters are supplied; callers get null rather than an empty array.
        return null;
    }
    
    public boolean isListeningEnabled() {
        // Requires both the enabled flag and a license; the accept-incoming-stats flag plays no
        // part.
        return isEnabled() && MonitoringManager.isLicensed();
    }
    public boolean isSendingStatsEnabled() {
        // Requires both the enabled flag and the send flag; the license is not checked.
        return isEnabled() && isSendStatsToCentralConsole();
    }
}
