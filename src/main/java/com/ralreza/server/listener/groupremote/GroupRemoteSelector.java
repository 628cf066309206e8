package com.ralreza.server.listener.groupremote;

import com.ralreza.server.listener.ProcessListener;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * For requests with a body, the list stored in the state shrinks as policies fail, so each retry
 * takes the next policy in order. Other requests always go to the first policy.
 */
public class GroupRemoteSelector extends AbstractRemoteSelector {

    @Override
    public String selectServer(final List<String> policies, ProcessState state, DataFunnel dataFunnel) {

        // the policies still selectable for this state
        List<String> selectable = getPolicyList(state);
        String policy = null;

        // check to see if we are using a method with body instructions
        if (HttpUtil.isBodyMethod(state.getHttpMethod())) {
            if (selectable == null) {
                // first attempt: every policy is selectable
                selectable = new ArrayList<>(policies);
                state.putState(ProcessStateKey.REMOTE_POLICIES, selectable);
            }

            // pick the first policy that is still selectable
            for (String p : policies) {
                if (selectable.contains(p)) {
                    policy = p;
                    break;
                }
            }

            if (policy == null) {
                // An empty list makes hasPolicies false, which ends the retries.
                selectable.clear();
            }
        } else {
            policy = policies.get(0);
        }
        return policy;
    }

    @Override
    public void removeFailedPolicy(ProcessState state) {
        List<String> policies = getPolicyList(state);
        ProcessListener plistener = state.getProtocolHandler();
        if (policies != null) {
            // Drops the policy of the handler that just failed. It does nothing when no list was
            // stored.
            policies.remove(plistener.getNetworkPolicy().getReferenceName());
        }
    }

    @Override
    public boolean hasPolicies(ProcessState state) {
        List<String> policyList = getPolicyList(state);
        return HttpUtil.isBodyMethod(state.getHttpMethod())
                && !HttpUtil.isErrorStatus(state.getContentLength())
                && policyList != null && !policyList.isEmpty();
    }

    // Unchecked cast of the policy list stored in the state
    private static List<String> getPolicyList(ProcessState state) {
        return (List<String>) state.getStateValue(ProcessStateKey.REMOTE_POLICIES);
    }

}
