/*
 * Answers ACL policy questions for one request by passing each policy name, together with the user
 * and process state fixed at construction, to WsdlMessageProcessor.checkAccess, so each request
 * needs its own checker.
 */
package com.ralreza.server.process;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.wsdl.WsdlMessageProcessor;
import com.ralreza.server.security.access.AccessUser;

/**
 * Checks ACL policies for the user of a request, with the client address and path of its state.
 */
public class StateAclChecker extends AclChecker
{
    private final AccessUser _user;
    private final ProcessState _state;

    public StateAclChecker(AccessUser user, ProcessState state)
    {
        super(true, true, null);
        _user = user;
        _state = state;
    }

    /**
     * @return true if there is no ACL policy or it grants the user access
     */
    @Override
    public boolean isAllowed(String aclPolicyName)
    {
        return WsdlMessageProcessor.checkAccess(_user, aclPolicyName, null, _state);
    }
}
