/*
 * Builds CommandParameters selection lists from the policies held by the access, logging, backup,
 * database, network and PKI managers, for CLI prompts to offer as choices. Most results go through
 * toSelectionMap, which keys each entry by display name and keeps the reference name and
 * description, or through fromStrings for plain name lists; every call made here asks for
 * case-insensitive keys. The filtering helpers pick policies by type, system group, enabled state,
 * group membership or route destination before the map is built. getLocalGroupPolicies returns an
 * array rather than a map.
 */
package com.ralreza.server.cli;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.RoutePolicy;
import com.ralreza.server.listener.sftp.SftpRemotePolicy;
import com.ralreza.server.logging.DestinationManager;
import com.ralreza.server.repository.BackupManager;
import com.ralreza.server.repository.BackupPolicy;
import com.ralreza.server.security.access.AbstractExternalGroupPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class CommandPolicies {

    private CommandPolicies() {
    }

    /**
     * This utility method returns all groups that are not external, system groups only if requested.
     */
    public static final CommandParameters getGroupPoliciesFor(boolean inc_system) {
        final AccessManager am = AccessManager.getInstance();
        final GroupPolicy[] gps = am.getGroupPolicies();
        final List<GroupPolicy> local_gps = new ArrayList<>();
        for (GroupPolicy gp : gps) {
            // External group policies are skipped; system groups are kept only when inc_system is
            // true.
            if (gp instanceof AbstractExternalGroupPolicy) {
                continue;// skip this type
            }
            if (!inc_system) {
                if (am.isSystemGroupName(gp.getReferenceName())) {
                    continue;
                }
            }
            local_gps.add(gp);
        }
        GroupPolicy[] arr = local_gps.toArray(new GroupPolicy[]{});
        return toSelectionMap(arr, true);
    }

    /**
     * Returns the users that are not members of the given group.
     */
    public static final CommandParameters getUsersNotInGroup(GroupPolicy gp) {
        AccessManager am = AccessManager.getInstance();
        UserPolicy[] all_ups = am.getUserPolicies();
        // Users are matched by reference name against the group's user names; e.g. with users u1
        // and u2 and a group holding u1, only u2 is returned.
        Collection<String> group_user_names = gp.getUsers();
        return excludeByName(all_ups, group_user_names);
    }

    public static final CommandParameters getGroupUsers(GroupPolicy gp) {
        Collection<String> group_user_names = gp.getUsers();
        // Each user name is its own key and reference name, with an empty description.
        return fromStrings(group_user_names.<String>toArray(new String[]{}), true);
    }

    /**
     * Unlike getGroupPoliciesFor, returns an array and keeps system groups; only external groups
     * are dropped.
     */
    public static final GroupPolicy[] getLocalGroupPolicies() {
        GroupPolicy[] ups = AccessManager.getInstance().getGroupPolicies();
        List<GroupPolicy> list = new ArrayList<>();
        for (GroupPolicy gp : ups) {
            if (gp instanceof AbstractExternalGroupPolicy) {
                continue;// skip this type
            }
            list.add(gp);
        }
        return list.toArray(new GroupPolicy[]{});
    }

    public static final CommandParameters getAclPolicyList() {
        return toSelectionMap(AccessManager.getInstance().getAclPolicies(), true);
    }

    public static final CommandParameters getSyslogPolicyList() {
        return toSelectionMap(DestinationManager.getInstance().getSyslogPolicies(), true);
    }

    public static final CommandParameters getSftpRemotePolicyList() {
        return getNetworkPoliciesOfType(SftpRemotePolicy.class);
    }

    public static final CommandParameters getBackupPolicyList() {
        BackupPolicy[] bps = BackupManager.getInstance().getBackupPolicies();
        ArrayList<BackupPolicy> list = new ArrayList<>(Arrays.asList(bps));
        return toSelectionMap(list.<BackupPolicy>toArray(new BackupPolicy[]{}), true);
    }

    public static final CommandParameters getDatabasePolicyList() {
        DatabasePolicy[] databasePolicies = DatabaseManager.getInstance().getDatabasePolicies();
        ArrayList<DatabasePolicy> list = new ArrayList<>(Arrays.asList(databasePolicies));
        return toSelectionMap(list.<DatabasePolicy>toArray(new DatabasePolicy[]{}), true);
    }

    public static final CommandParameters getNetworkPoliciesOfType(Class<? extends AbstractNetworkPolicy> type) {
        CommunicationManager cm = CommunicationManager.getInstance();
        List<AbstractNetworkPolicy> policies = new ArrayList<>();
        for (AbstractNetworkPolicy pol : cm.getNetworkPolicies()) {
            // isAssignableFrom also admits subclasses of the requested type.
            if (type.isAssignableFrom(pol.getClass())) policies.add(pol);
        }
        return toSelectionMap(policies.<AbstractNetworkPolicy>toArray(new AbstractNetworkPolicy[]{}), true);
    }

    /**
     * Returns the policies whose reference names are not in the given name set.
     */
    public static final CommandParameters excludeByName(ManagedObject[] policies, Collection<String> name_set) {
        List<ManagedObject> sa = new ArrayList<>(policies.length);
        for (ManagedObject myss : policies) {
            String sn = myss.getReferenceName();
            if (!name_set.contains(sn)) {
                sa.add(myss);
            }
        }
        return toSelectionMap(sa.toArray(new ManagedObject[]{}), true);
    }

    public static final CommandParameters getUsersByEnabled(boolean iterested_in, boolean check_state) {
        UserPolicy[] aps = AccessManager.getInstance().getUserPolicies();
        List<UserPolicy> non_users = new ArrayList<>(aps.length);
        for (UserPolicy pol : aps) {
            // With check_state false every user is returned and iterested_in is ignored; otherwise
            // only users whose enabled flag equals iterested_in.
            if (!check_state) {
                non_users.add(pol);
            } else {
                if (pol.isEnabled() == iterested_in) {
                    non_users.add(pol);
                }
            }
        }
        return toSelectionMap(non_users.<UserPolicy>toArray(new UserPolicy[]{}), true);
    }

    /**
     * This method returns all trusted key pairs, including the default keypair if requested.
     */
    public static final CommandParameters getTrustedKeyPolicies(boolean add_default) {
        CommandParameters params = toSelectionMap(PKIManager.getInstance().getFSTrustedKeyPairs(), true);
        if (add_default) {
            final FSTrustedKeyPair fkp = PKIManager.getDefaultKeyPair();
            if (fkp != null) {
                // The default pair is keyed by its display name, so a trusted pair whose display
                // name matches it ignoring case is replaced by the default.
                params.addEntry(fkp.getDisplayName(), new ParameterEntry(fkp.getDisplayName(), fkp.getReferenceName(), fkp.getDescription(), null, null));
            }
        }
        return params;
    }

    /**
     * Selectors for the route field that getRouteValues collects.
     */
    public static final int GATEWAY = 0;
    public static final int DESTINATION = 1;
    public static final int NET_MASK = 2;

    /**
     * If dest is not null then only the routes to that destination are returned
     */
    public static final CommandParameters getRouteValues(boolean host_only, int port, String dest) {
        NetworkInterfacePolicy net = NetworkInterfacePolicy.getNetworkInterfacePolicy();
        // host_only picks the host routes, otherwise the network routes.
        Collection<RoutePolicy> rps = (host_only ? net.getHostRoutes() : net.getNetRoutes()).values();
        List<String> rvalues = new ArrayList<>();
        for (RoutePolicy rp : rps) {

            String dev_name = null;
            switch (port) {
                case GATEWAY:
                    dev_name = rp.getGateway();
                    break;
                case DESTINATION:
                    dev_name = rp.getDestination();
                    break;
                case NET_MASK:
                    dev_name = rp.getNetMask();
                    break;
                default:
                    // Thrown from inside the loop, so an unsupported field is only reported when
                    // at least one route exists.
                    throw new IllegalArgumentException(port + " not supported");
            }
            // The destination filter uses exact equals, so the field is collected only for routes
            // with exactly that destination.
            if (dest == null || rp.getDestination().equals(dest)) {
                rvalues.add(dev_name);
            }
        }
        // Values become keys of a case-insensitive map, so repeats collapse; e.g. two routes
        // through the same gateway give one entry.
        return fromStrings(rvalues.toArray(new String[]{}), true);
    }

    /**
     * Key: display name, value: entry with reference name and description
     */
    public static final CommandParameters toSelectionMap(ManagedObject[] policies, boolean ignore) {
        // ignore is passed as the case-insensitivity flag; among policies sharing a display name,
        // ignoring case, only the last one added remains.
        final CommandParameters params = new CommandParameters(ignore);
        for (ManagedObject pol : policies) {
            ParameterEntry p = new ParameterEntry(pol.getDisplayName(), pol.getReferenceName(), pol.getDescription(), null, null);
            params.addEntry(pol.getDisplayName(), p);
        }

        return params;
    }

    /**
     * Key: name, value: entry with the name
     */
    public static final CommandParameters fromStrings(String[] policies, boolean ignore) {
        final CommandParameters params = new CommandParameters(ignore);
        for (String pol : policies) {
            // The string serves as key, name and reference name alike.
            ParameterEntry p = new ParameterEntry(pol, pol, "", null, null);
            params.addEntry(pol, p);
        }

        return params;
    }

    /**
     * Key: name, value: entry with the name
     */
    public static final CommandParameters fromCommaList(String comma_list) {
        if (comma_list == null) {
            return null;
        }
        // split keeps surrounding spaces and drops trailing empty pieces; e.g. "a, b," gives "a"
        // and " b".
        String[] policies = comma_list.split(",");
        return fromStrings(policies, true);
    }

}
