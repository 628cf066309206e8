package com.ralreza.server.idp;

import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.Node;

/**
 * DisplayNames for common ProcessState-related objects.
 */
public final class ProcessStateNames {

    private ProcessStateNames() {
    }

    /**
     * Returns the reference name of the listener policy of the process state.
     */
    public static String policyName(ProcessState ps) {
        AbstractNetworkPolicy lp = ps.getListenerPolicy();
        // Every method here returns "" instead of null when the object is missing.
        return (lp == null) ? "" : lp.getReferenceName();
    }

    /**
     * Returns the display name of the virtual directory node.
     */
    public static String nodeName(ProcessState ps) {
        Node vd = ps.getVirtualDirectoryNode();
        return (vd == null) ? "" : vd.getDisplayName();
    }

    /**
     * Returns the display name of the operation node.
     */
    public static String currentNodeName(ProcessState ps) {
        Node op = ps.getOperationNode();
        return (op == null) ? "" : op.getDisplayName();
    }

    /**
     * Returns the name of the parent of the virtual directory node.
     */
    public static String parentNodeName(ProcessState ps) {
        try {
            // An unbound virtual directory node also gives "".
            Node par = NamespaceManager.getInstance().getParent(ps.getVirtualDirectoryNode());
            return (par == null) ? "" : par.getDisplayName();
        } catch (UnboundNodeException e) {
            return "";
        }
    }

    /**
     * Returns the display name of the parent node of the process state.
     */
    public static String targetNodeName(ProcessState ps) {
        // Uses the process state's own parent node, unlike parentNodeName, which asks
        // NamespaceManager for the parent of the virtual directory node.
        return ps.getParentNode() == null ? "" : ps.getParentNode().getDisplayName();
    }

    /**
     * Returns the display name of the node of the process state.
     */
    public static String boundNodeName(ProcessState ps) {
        return ps.getNode() == null ? "" : ps.getNode().getDisplayName();
    }
}
