/*
 * Builds the view of a group remote policy by first building the normal remote view of the group
 * itself and marking it as a group. It then looks up each member by name through
 * CommunicationManager and builds that member's view through UiManagedObjectFactory. The members'
 * remote addresses are joined into one string that replaces the group's own remote address.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;

/**
 * UI view of a group of remote policies; its remote address lists the addresses of the members,
 * in the same form as the appliance address of a listener group.
 */
public class UiGroupRemotePolicy
    extends UiAbstractRemotePolicy
{

    private static final long serialVersionUID = 1L;

    public UiGroupRemotePolicy(GroupRemotePolicy remote)
    {
        super(remote);

        setGroup(true);

        CommunicationManager comm = CommunicationManager.getInstance();

        StringBuilder builder = new StringBuilder();

        for (String name : remote.getRemotePolicyNames())
        {
            try
            {
                AbstractRemotePolicy r = (AbstractRemotePolicy)comm.getNetworkPolicy(name);

                String nextAddress = ((UiAbstractRemotePolicy)UiManagedObjectFactory.createUiManagedObject(r)).getRemoteAddress();

                builder.append(nextAddress);
                // The separator follows every address, including the last, so two members give the
                // first address, the separator, the second address and the separator again.
                builder.append("\n\r");
            }
            catch (PolicyNotFoundException e)
            {
                // a missing member does not stop the others from being listed
            }
        }

        // This replaces the address that the remote policy constructor took from the group's own
        // endpoint.
        setRemoteAddress(builder.toString());
    }

}
