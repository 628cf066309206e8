/*
 * Collects the descriptive values for one file-system operation node before its statistics are
 * loaded. loadNodeInfo looks the node up in the NamespaceManager singleton, climbs two parent
 * levels to find the vhost node, records the short name and first message name, and sets the
 * active flag from the node's enabled state. It then hands over to the base class. getStatsKey
 * joins project, vhost node and server values into the key used for these stats.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.Node;

public class FSOperationMonitor extends AbstractNodeStats {

    private Integer vhostNodeId;
    private String  nodeName;
    private String  namespace;
    private String  operationName;

    public FSOperationMonitor(final FSOperationNode node) {
        super(node);
    }

    @Override
    protected void loadNodeInfo()
            throws UnboundNodeException {
        final NamespaceManager manager = NamespaceManager.getInstance();

        // The operation node's parent is the manager node, and the manager's parent is the vhost
        // node. The cast below expects the looked-up node to be an FSOperationNode.
        final Node operNode = manager.getNodeById(getNodeId());
        final Node mngrNode = manager.getParent(operNode);
        final Node vhostNode = manager.getParent(mngrNode);
        this.vhostNodeId = vhostNode.getId();
        this.nodeName = getShortName(operNode);

        final FSOperationNode fsNode = (FSOperationNode)operNode;
        this.namespace = NamespaceManager.getFirstMessageName(fsNode);

        setActive(fsNode.isEnabled());

        // The base loading runs after the fields above are set.
        super.loadNodeInfo();
    }

    /**
     * @return the vhostNodeId
     */
    public Integer getNodeId2() {
        return vhostNodeId;
    }

    /**
     * @return the nodeName
     */
    public String getNodeName() {
        return nodeName;
    }

    /**
     * @return the namespace
     */
    public String getNamespace() {
        return namespace;
    }

    @Override
    protected String getStatsKey() {
        // The parts are joined in this fixed order with no separator, so changing the order
        // changes every key.
        return getProjectId() + getProjectName() + getNodeId2() +
                getServerName() + getVhostId() + getVhostName();
    }
}
