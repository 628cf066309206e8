package com.ralreza.web.uiobjects;

import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.group.GroupListenerPolicy;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class UiGroupListenerPolicy
    extends UiAbstractListenerPolicy
{

    private static final long serialVersionUID = 1L;

    public UiGroupListenerPolicy(GroupListenerPolicy listener)
    {
        // call the super constructor with the listener to set basic values

        super(listener);

        // now set the protocol using the wrapped protocols ...

        setProtocol(super.getProtocol() + "." + listener.getProtocol());

        // set the group flag and then set the appliance address by concatenating the addresses of the
        // wrapped listeners ...

        setGroup(true);

        List listeners = listener.getListenerPolicies();

        CommunicationManager comm = CommunicationManager.getInstance();

        StringBuilder builder = new StringBuilder();

        List addresses = new LinkedList();

        // Each entry is a network policy name, not a policy object. A name with no policy is
        // skipped, so the address list can be shorter than the member list. With no members found,
        // the address is "" and the list is empty.
        for (Iterator iter = listeners.iterator(); iter.hasNext();)
        {
            String name = (String) iter.next();
            try
            {
                // using the appliance policies, get the underlying network policy
                // using the name and create a UI listener object for it to get the
                // appliance address ... note the network name as well ...

                AbstractListenerPolicy l = (AbstractListenerPolicy)comm.getNetworkPolicy(name);

                // This is overwritten on every found member, so the last one found sets the
                // network protocol.
                setNetworkProtocol(l.getNetworkProtocol());

                String nextAddress = ((UiAbstractListenerPolicy)UiManagedObjectFactory.createUiManagedObject(l)).getApplianceAddress();

                // append the next address to any existing addresses ...

                builder.append(nextAddress);
                // Every address, including the last, is followed by "\n\r". For example, "a" and
                // "b" give "a\n\rb\n\r". The list keeps the bare addresses.
                builder.append("\n\r");
                addresses.add(nextAddress);

            }
            catch (PolicyNotFoundException e)
            {
                // ignore it ... don't allow it to derail compiling the
                // addresses since there may be others ...
            }
        }

        setApplianceAddress(builder.toString());
        setApplianceAddressList(addresses);
    }

}
