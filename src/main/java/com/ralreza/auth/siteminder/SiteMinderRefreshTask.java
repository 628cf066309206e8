/*
 * Timer task that polls the SiteMinder agent of each configured policy with a management call and
 * reports failing policies back to SiteMinderManager. When the manager holds no policies, the task
 * cancels itself through the manager. Policies without an agent are skipped. A failure is
 * signalled either by a SiteMinderException or by a returned attribute whose id is in the listed
 * set.
 */
package com.ralreza.auth.siteminder;

import java.util.TimerTask;

import netegrity.siteminder.javaagent.Attribute;
import netegrity.siteminder.javaagent.AttributeList;
import netegrity.siteminder.javaagent.ManagementContextDef;

public class SiteMinderRefreshTask extends TimerTask {

    @Override
    public final void run() {
        SiteMinderManager manager = SiteMinderManager.getInstance();
        SiteMinderPolicy[] currentPolicies = manager.getSiteMinderPolicies();
        // An empty policy array ends the periodic run here, before any agent is contacted.
        if (currentPolicies.length == 0) {
            // no policies left, so stop the refresh task
            manager.cancelRefreshTask();
            return;
        }
        // Replaced with a fresh list before each agent's management call.
        AttributeList attributeList = new AttributeList();
        String hostCookie = "";
        ManagementContextDef mgmtContext = new ManagementContextDef(1, "");

        for (SiteMinderPolicy policy : currentPolicies) {
            SiteMinderAgent agent = manager.findAgent(policy);
            // A policy with no agent is skipped without being reported as a failure.
            if (agent == null) {
                continue;
            }

            try {
                attributeList = new AttributeList();
                agent.doManagement(mgmtContext, attributeList);
                // check for a cause of failure
                int size = attributeList.getAttributeCount();
                for (int i = 0; i < size; i++) {
                    Attribute attr = attributeList.getAttributeAt(i);
                    // Each matching attribute triggers handleRefreshFailure, so a reply with
                    // several matching ids reports the same policy several times.
                    switch (attr.id) {
                        case 194:
                        case 195:
                        case 196:
                        case 197:
                        case 198:
                            manager.handleRefreshFailure(policy);
                            // This break only leaves the switch; the scan continues over the
                            // remaining attributes.
                            break;
                        default:
                            break;
                    }
                }
            } catch (SiteMinderException e) {
                // An exception from one agent is reported for its policy, and the loop moves on to
                // the next policy.
                manager.handleRefreshFailure(policy);
            }
        }
    }
}
