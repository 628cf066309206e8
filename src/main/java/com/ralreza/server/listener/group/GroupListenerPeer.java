/*
 * Presents a set of listener policies, named by reference, as one listener whose statistics and
 * configuration calls fan out to each member. Every such call looks each name up again through the
 * shared CommunicationManager's active handlers, so it acts on whatever handler is running under
 * that name at that moment. Names with no handler, or handlers lacking the needed interface, are
 * skipped. Numeric getters add up the member values, while the group's own policy supplies the
 * network policy and the reference name.
 */
package com.ralreza.server.listener.group;

import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.ListenerConfigurable;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.ListenerLifecycle;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.ListenerStats;

import java.util.ArrayList;
import java.util.List;

public class GroupListenerPeer implements ListenerConfigurable, ListenerStats
{
    /**
     * Stores the given list itself, not a copy; GroupListenerPolicy.getPeer passes its own field,
     * so this peer keeps that list even after the policy's setter swaps in a new one.
     */
    public GroupListenerPeer(List<String> listenerPolicies, GroupListenerPolicy p)
    {
        _listenerPolicies = listenerPolicies;
        _policy = p;
    }

    @Override
    public void startListener() throws ListenerException
    {

    }

    @Override
    public void stopListener() throws ListenerException
    {

    }

    @Override
    public AbstractNetworkPolicy getNetworkPolicy()
    {
        return _policy;
    }

    @Override
    public String start()
    {
        // Forwards nothing to the members; it only reports the group policy's reference name.
        return _policy.getReferenceName();
    }

    @Override
    public void stop()
    {
        // A null lookup result fails the instanceof test, so names without an active handler are
        // passed over rather than causing an exception.
        for (String s : _listenerPolicies)
        {
            ListenerPeer p = _communicationManager.getActiveHandler(s);
            if (p instanceof ListenerStats)
            {
                ((ListenerStats) p).stop();
            }
        }
    }

    @Override
    public void reset()
    {
        // Resets members in list order, with the same skip rule as stop.
        for (String s : _listenerPolicies)
        {
            ListenerPeer p = _communicationManager.getActiveHandler(s);
            if (p instanceof ListenerStats)
            {
                ((ListenerStats) p).reset();
            }
        }
    }

    @Override
    public int getPort()
    {
        // Adds the members' ports rather than picking one: members on 8080 and 8081 give 16161,
        // and an empty list gives 0.
        int port = 0;
        for (String s : _listenerPolicies)
        {
            ListenerPeer p = _communicationManager.getActiveHandler(s);
            if (p instanceof ListenerStats)
            {
                port += ((ListenerStats) p).getPort();
            }
        }
        return port;
    }

    @Override
    public int getBacklog()
    {
        // Backlog and the other int getters below total each member's value the same way, with 0
        // when no member answers.
        int b = 0;
        for (String s : _listenerPolicies)
        {
            ListenerPeer p = _communicationManager.getActiveHandler(s);
            if (p instanceof ListenerStats)
            {
                b += ((ListenerStats) p).getBacklog();
            }
        }
        return b;
    }

    @Override
    public int getMaxConnections()
    {
        int c = 0;
        for (String s : _listenerPolicies)
        {
            ListenerPeer p = _communicationManager.getActiveHandler(s);
            if (p instanceof ListenerStats)
            {
                c += ((ListenerStats) p).getMaxConnections();
            }
        }
        return c;
    }

    @Override
    public long getStartTimeMillis()
    {
        // Timestamps are summed too, so members started at 1000 and 2000 give 3000 rather than
        // either start time.
        long ret = 0l;
        for (String s : _listenerPolicies)
        {
            ListenerPeer p = _communicationManager.getActiveHandler(s);
            if (p instanceof ListenerStats)
            {
                ret += ((ListenerStats) p).getStartTimeMillis();
            }
        }
        return ret;
    }

    @Override
    public long getLastActivityMillis()
    {
        long ret = 0l;
        for (String s : _listenerPolicies)
        {
            ListenerPeer p = _communicationManager.getActiveHandler(s);
            if (p instanceof ListenerStats)
            {
                ret += ((ListenerStats) p).getLastActivityMillis();
            }
        }
        return ret;
    }

    @Override
    public int getThreadCount()
    {
        int ret = 0;
        for (String s : _listenerPolicies)
        {
            ListenerPeer p = _communicationManager.getActiveHandler(s);
            if (p instanceof ListenerStats)
            {
                ret += ((ListenerStats) p).getThreadCount();
            }
        }
        return ret;
    }

    @Override
    public int getBufferSize()
    {
        int ret = 0;
        for (String s : _listenerPolicies)
        {
            ListenerPeer p = _communicationManager.getActiveHandler(s);
            if (p instanceof ListenerStats)
            {
                ret += ((ListenerStats) p).getBufferSize();
            }
        }
        return ret;
    }

    @Override
    public int getReadTimeoutMillis()
    {
        int ret = 0;
        for (String s : _listenerPolicies)
        {
            ListenerPeer p = _communicationManager.getActiveHandler(s);
            if (p instanceof ListenerStats)
            {
                ret += ((ListenerStats) p).getReadTimeoutMillis();
            }
        }
        return ret;
    }

    @Override
    public int getSessionCount()
    {
        int ret = 0;
        for (String s : _listenerPolicies)
        {
            ListenerPeer p = _communicationManager.getActiveHandler(s);
            if (p instanceof ListenerStats)
            {
                ret += ((ListenerStats) p).getSessionCount();
            }
        }
        return ret;
    }

    @Override
    public int getErrorCount()
    {
        int ret = 0;
        for (String s : _listenerPolicies)
        {
            ListenerPeer p = _communicationManager.getActiveHandler(s);
            if (p instanceof ListenerStats)
            {
                ret += ((ListenerStats) p).getErrorCount();
            }
        }
        return ret;
    }

    @Override
    public int getRetryCount()
    {
        int ret = 0;
        for (String s : _listenerPolicies)
        {
            ListenerPeer p = _communicationManager.getActiveHandler(s);
            if (p instanceof ListenerStats)
            {
                ret += ((ListenerStats) p).getRetryCount();
            }
        }
        return ret;
    }

    @Override
    public void setHandler(ContextDefinition context)
    {
        // Configuration goes only to handlers implementing ListenerConfigurable, a separate test
        // from the ListenerStats check the getters use, so one member can receive one kind of call
        // and not the other.
        for (String s : _listenerPolicies)
        {
            ListenerPeer p = _communicationManager.getActiveHandler(s);
            if (p instanceof ListenerConfigurable)
            {
                ((ListenerConfigurable) p).setHandler(context);
            }
        }
    }

    @Override
    public void configure(String name, boolean handler, String value)
    {
        // Each member receives the same name, handler flag and value, in list order.
        for (String s : _listenerPolicies)
        {
            ListenerPeer p = _communicationManager.getActiveHandler(s);
            if (p instanceof ListenerConfigurable)
            {
                ((ListenerConfigurable) p).configure(name, handler, value);
            }
        }
    }

    @Override
    public ListenerLifecycle getListener()
    {
        // Returns this peer, so lifecycle calls made through it reach the group object and not a
        // member.
        return this;
    }

    /**
     * Member policy reference names, in the order every fan-out loop visits them; the constructor
     * replaces this initial empty list.
     */
    private List<String> _listenerPolicies = new ArrayList<>();
    private final GroupListenerPolicy _policy;
    /**
     * Taken from the singleton once per peer and used for every name lookup.
     */
    private final CommunicationManager _communicationManager = CommunicationManager.getInstance();
}
