/*
 * Builds an HTML page listing WSDL links for the WSDL project ports the current user may reach,
 * and sets it as the response. Projects come from the NamespaceManager, sorted by display name.
 * Each port's virtual directory must allow WSDL access and pass the user's ACL policy check, and
 * each port that passes adds a table row with the project name, a URL ending in ?WSDL, and the
 * description. When no row is written, a message tells whether there are no projects at all or
 * none the user can reach.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.AclChecker;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.StateAclChecker;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;

import java.util.List;

@TaskLink(url = DisplayWsdlsUris.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/displayWSDLURIs.png")
public class DisplayWsdlsUris extends AbstractTask {


    // Fields --------------------------------------------------------------
    public static final String LINK_URL
            = "/showTaskDisplayWsdlsUris.do?taskListReferenceName=%s&index=%s";

    /**
     * Builds an HTML page listing the WSDL URIs the current user may access
     */
    public static final byte[] getWsdlUrisResponse(ProcessState threadCtx) throws UnboundNodeException, PolicyNotFoundException {


        StringBuilder sb = new StringBuilder();
        sb.append("<html>\n");
        sb.append("  <body>\n");

        // found records whether any port passed the filters; tableStarted makes the table and its
        // header row open only once, on the first such port.
        boolean found = false;
        boolean tableStarted = false;
        NamespaceManager namespaceManager = NamespaceManager.getInstance();
        List<FSWsdlProjectNode> wsdlProjectList = namespaceManager.getWsdlProjectNodes(false);
        WebUtils.sortByProperty(wsdlProjectList, FSWsdlProjectNode.class, "displayName", true);
        AccessUser who = threadCtx.getAccessUser();
        // ACL checks use the user taken from the process state.
        AclChecker aclChecker = new StateAclChecker(who, threadCtx);
        for (FSWsdlProjectNode wpn : wsdlProjectList) {
            final Integer wpnid = wpn.getId();
            PortInfo[] winfos = namespaceManager.getWsdlArray(wpnid);
            for (PortInfo winfo : winfos) {
                Integer vdid = winfo.getNodeId();
                // The port's node id is looked up and cast to a virtual directory node, whose
                // settings decide whether the WSDL is listed and how its URL is built.
                FSVirtualDirectoryNode vd = (FSVirtualDirectoryNode) namespaceManager.getNodeById(vdid);
                if (!vd.isAccessWsdl()) {
                    // Filter out any non-accessible WSDLs
                    continue;
                }
                String aclPolicyName = vd.getAclPolicyName();
                // Ports whose virtual directory ACL policy rejects the user are left off the page.
                if (!aclChecker.isAllowed(aclPolicyName)) {
                    continue;
                }
                found = true;

                if (!tableStarted) {
                    sb.append("    <table>\n");
                    sb.append("      <tr>\n");
                    sb.append("        <th>").append(ResourceBundleWrapper.LOGGING.getString("NM_NAME")).append("</th>");
                    sb.append("        <th>").append(ResourceBundleWrapper.LOGGING.getString("NM_URI")).append("</th>");
                    sb.append("        <th>").append(ResourceBundleWrapper.LOGGING.getString("NM_DESCRIPTION")).append("</th>");
                    sb.append("      </tr>\n");
                    tableStarted = true;
                }

                sb.append("      <tr>\n");
                sb.append("        <td>");
                sb.append(wpn.getDisplayName());
                sb.append("        </td>\n");

                sb.append("        <td>");
                final String url;
                // With the alternative location, the URL is rebuilt from the virtual directory URL
                // for the local host name, with global variables resolved. Otherwise the port's
                // virtual URI is used. Both get ?WSDL appended.
                if (vd.isUseAltLocation()) {
                    String hostname = SystemUtil.getLocalHostName();
                    final String vdPath = GlobalVariables.resolveVariables(NamespaceManager.getVirtualDirectoryUrl(vd, hostname));
                    url = vdPath + "?WSDL";
                } else {
                    url = winfo.getVirtualUri() + "?WSDL";
                }
                // The same URL serves as both the link target and its visible text.
                sb.append("<a href=\"").append(url).append("\">");
                sb.append(url).append("</a>\n");
                sb.append("        </td>\n");

                sb.append("        <td>");
                sb.append(wpn.getDescription());
                sb.append("        </td>\n");

                sb.append("      </tr>\n");
            }
        }

        if (!found) {
            // A non-empty project list with no rows means every port was filtered out, which gives
            // NM_NO_URIS instead of NM_NO_WSDLS.
            if (wsdlProjectList.size() == 0) {
                sb.append(ResourceBundleWrapper.LOGGING.getString("NM_NO_WSDLS"));
            } else {
                sb.append(ResourceBundleWrapper.LOGGING.getString("NM_NO_URIS"));
            }
        }

        // The table is closed only if it was opened, so the markup stays balanced when nothing was
        // listed.
        if (tableStarted) {
            sb.append("    </table>\n");
        }

        sb.append("   </body>\n");
        sb.append("</html>");

        // The page is returned as UTF-8 bytes, matching the charset that execute declares.
        return StringUtils.getUtf8Bytes(sb.toString());
    }

    @Override
    public void execute(DataFunnel dataFunnel, ProcessState threadCtx) throws ProcessException {
        try {
            dataFunnel.setBytes(getWsdlUrisResponse(threadCtx));
            threadCtx.setContentType("text/html; charset=\"utf-8\"");
        } catch (Exception e) {
            throw new ProcessException(e);
        }
    }

    @Override
    public String getTaskName() {
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_DISPLAY_WSDLS_URIS");
    }

    @Override
    public boolean supportsStreaming() {
        return false;
    }

    @Override
    public DisplayWsdlsUris clone() {
        return (DisplayWsdlsUris) super.clone();
    }
}
