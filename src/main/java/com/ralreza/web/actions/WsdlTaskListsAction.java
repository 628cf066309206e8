/*
 * Shows and edits which task lists run for a WSDL policy. It covers the policy's four request and
 * response phases and each message node inside its WSDL. execute first applies any disassociation
 * the mapping asks for, then records the expanded-view cookie, then rebuilds the whole form from
 * current server state. populateForm walks ports, then operations, then message nodes, and turns
 * each phase or message node's task list or task list group into flat, index-sorted
 * WsdlTaskListsForm.TaskList entries. Each entry carries its tasks from getTasks.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.PseudoTaskListGroup;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListGroup;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskListsForm;
import com.ralreza.web.forms.WsdlTaskListsForm;
import com.ralreza.web.uiobjects.UiBaseNode;
import com.ralreza.web.uiobjects.UiFSWsdlProjectNode;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action whose mapping parameter selects the operation; any value other than "disassociate"
 * only displays the page.
 */
public class WsdlTaskListsAction extends Action {
    private static final String COOKIE_NAME = "wsdlTaskListsExpandedView";

    @Override
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm          form,
                                 HttpServletRequest  request,
                                 HttpServletResponse response)
        throws UnboundNodeException {
        // Disassociation runs before populateForm so the page reflects the nodes as just
        // persisted.
        WsdlTaskListsForm aForm = (WsdlTaskListsForm)form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        String params = mapping.getParameter();
        if ("disassociate".equals(params))
            disassociateTaskLists(aForm, errors);

        WebUtils.setExpandedView(aForm, request, response, COOKIE_NAME);

        populateForm(request, aForm);
        /* forward it. */
        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Each selected id is handled and persisted on its own. A failed persist adds to errors and
     * the loop moves on to the next id, so earlier successes are kept.
     */
    private void disassociateTaskLists(WsdlTaskListsForm aForm, ActionErrors errors){
        NamespaceManager nsmgr = NamespaceManager.getInstance();
        for (String nodeId : aForm.getSelected()) {
            Node n = null;
            // A purely numeric id names a message node, and clearing its process name detaches its
            // task list group.
            if (StringUtils.isNumeric(nodeId)){
                n = NamespaceManager.getNodeCopy(Integer.parseInt(nodeId), false);
                ((FSMessageNode)n).setProcessName(null);
            } else {
                // Any other id is split at the first hyphen: "42-processRequest" gives node id 42
                // and phase "processRequest", which is applied to the WSDL project node.
                int idx = nodeId.indexOf("-");
                int id = Integer.parseInt(nodeId.substring(0, idx));
                String processingType = nodeId.substring(idx + 1);
                n = NamespaceManager.getNodeCopy(id, false);
                disableProcessing(processingType, (FSWsdlProjectNode)n);
            }
            // The node is persisted even when the phase string matched nothing in
            // disableProcessing.
            try{
                nsmgr.persistNode(n);
            } catch (Exception e){
                WebUtils.addError(errors, e);
            }
        }
    }

    /**
     * Each phase string turns off one processing flag. An unrecognised string matches no case and
     * leaves the node unchanged.
     */
    private void disableProcessing(String pt, FSWsdlProjectNode node){
        switch (pt){
            case "postProcessResponse":
                node.setPostProcessResponse(false);
                break;
            case "processResponse":
                node.setProcessResponse(false);
                break;
            case "processRequest":
                node.setProcessRequest(false);
                break;
            case "postProcessRequest":
                node.setPostProcessRequest(false);
                break;
        }
    }

    /**
     * Wraps a single task list as one entry with index 0, so the sort that follows has one
     * element.
     */
    private List<WsdlTaskListsForm.TaskList> getSortedTasks(TaskList taskList) {
        TaskListManager tlmgr = TaskListManager.getInstance();
        List<WsdlTaskListsForm.TaskList> taskLists = new ArrayList<>(1);
        List<TaskListsForm.Task> tasks = getTasks(tlmgr, taskList);
        taskLists.add(new WsdlTaskListsForm.TaskList(0, taskList.getReferenceName(), 0, taskList.getDisplayName(),
                taskList.getDescription(), taskList.isEnabled(), tasks));
        WebUtils.sortByProperty(taskLists, WsdlTaskListsForm.TaskList.class,
                "index", true);
        return taskLists;
    }

    /**
     * A null group yields an empty list, so a message node with no group shows no task lists.
     */
    private List<WsdlTaskListsForm.TaskList> getSortedTasks(TaskListGroup taskListGroup) {
        TaskListManager tlmgr = TaskListManager.getInstance();
        PseudoTaskListGroup[] groups = new PseudoTaskListGroup[0];
        if(taskListGroup != null) {
            groups = taskListGroup.getPseudoTaskListGroup();
        }
        List<WsdlTaskListsForm.TaskList> taskLists = new ArrayList<>(groups.length);
        getSortedTaskFromPseudoTaskListGroup(tlmgr, groups, taskLists);
        WebUtils.sortByProperty(taskLists, WsdlTaskListsForm.TaskList.class,
                "index", true);
        return taskLists;
    }

    /**
     * Flattens the group tree depth-first, adding each parent before its children. The index i is
     * the position within the current level only, so nested entries restart at 0 and can share an
     * index with top-level entries.
     */
    private void getSortedTaskFromPseudoTaskListGroup(TaskListManager tlmgr, PseudoTaskListGroup[] groups, List<WsdlTaskListsForm.TaskList> taskLists){
        for(int i = 0; i < groups.length; i++) {
            TaskList tl = tlmgr.getTaskList(groups[i].getTaskListReferenceName());
            List<TaskListsForm.Task> tasks = getTasks(tlmgr, tl);
            taskLists.add(new WsdlTaskListsForm.TaskList(i, tl.getReferenceName(), i, tl.getDisplayName(),
                    tl.getDescription(), tl.isEnabled(), tasks));
            // The child groups come from getTaskListReferenceNames and are copied into an array,
            // so the same recursive walk handles them.
            if (!groups[i].getTaskListReferenceNames().isEmpty()) {
                PseudoTaskListGroup[] childGroups = new PseudoTaskListGroup[groups[i].getTaskListReferenceNames().size()];
                groups[i].getTaskListReferenceNames().toArray(childGroups);
                getSortedTaskFromPseudoTaskListGroup(tlmgr, childGroups, taskLists);
            }
        }
    }


    /**
     * Each index is the task's position in the task list's reference-name array. Names whose task
     * is not found are skipped without renumbering: for names [a, b, c] with b missing, the
     * entries get indices 0 and 2.
     */
    static List<TaskListsForm.Task> getTasks(TaskListManager tlmgr,
                                             TaskList t) {
        String[] taskNames = t.getTaskReferenceNames();
        List<TaskListsForm.Task> tasks = new ArrayList<>(taskNames.length);
        for (int i = 0; i < taskNames.length; i++) {
            AbstractTask task = tlmgr.getTask(taskNames[i]);
            if (task != null) {
                tasks.add(new TaskListsForm.Task(i, task.getTaskName(),
                        task.getDisplayName(), task.getReferenceName(),
                        task.isEnabled(), task.isLocked()));
            }
        }
        WebUtils.sortByProperty(tasks, TaskListsForm.Task.class,
                "index", true);
        return tasks;
    }

    private void populateForm(HttpServletRequest request, WsdlTaskListsForm form)
        throws UnboundNodeException {
        // The keys are message-node reference ids. A repeated id would replace the earlier entry
        // while keeping its first position.
        TaskListManager tlmgr = TaskListManager.getInstance();
        // We need to use a LinkedHashMap here to preserve the ordering
        Map<String, List<WsdlTaskListsForm.TaskList>> uiMessageNodeToTaskListsMap = new LinkedHashMap<>();


        Integer wsdlPolicyID = form.getWsdlPolicyID();
        NamespaceManager nsmgr = NamespaceManager.getInstance();

        // The node is cast to a WSDL project without a type check, so the form's id must name one.
        FSWsdlProjectNode wsdlProject = (FSWsdlProjectNode)nsmgr.getNodeById(wsdlPolicyID);

        form.setUiFSWsdlProjectNode(
                (UiFSWsdlProjectNode)UiManagedObjectFactory.createUiManagedObject(wsdlProject));

        // Each of the four phases has its own process type and name, and each is resolved through
        // getSortedTasks(ProcessType, String).
        form.setRequestTaskLists(getSortedTasks(wsdlProject.getRequestProcessType(),
                wsdlProject.getRequestProcessName()));
        form.setPostRequestTaskLists(getSortedTasks(wsdlProject.getPostRequestProcessType(),
                wsdlProject.getPostRequestProcessName()));
        form.setResponseTaskLists(getSortedTasks(wsdlProject.getResponseProcessType(),
                wsdlProject.getResponseProcessName()));
        form.setPostResponseTaskLists(getSortedTasks(wsdlProject.getPostResponseProcessType(),
                wsdlProject.getPostResponseProcessName()));

        // collect the list of message nodes in the wsdl and fill out the MessageNode's task list
        // (used for displaying task lists associated with the message node's processing)
        List<FSMessageNode> msgNodes = new ArrayList<>();
        PortInfo[] wsdlPorts = nsmgr.getWsdlArray(wsdlProject.getId());
        // Message nodes are collected in port, operation and child order. That order becomes the
        // map's iteration order.
        for (PortInfo port : wsdlPorts) {
            for (FSOperationNode op : nsmgr.getOperations(port.getNodeId())) {
                List<Node> children = nsmgr.getChildNodes(op);
                List<Node> messages = new LinkedList<Node>();
                nsmgr.collectNodesOfType(NodeType.FS_MESSAGE_NODE, children, messages);
                for (Node n : messages) {
                    msgNodes.add((FSMessageNode)n);
                }
            }
        }

        for (FSMessageNode msgNode : msgNodes) {
            // The message node's process name is looked up as a task list group only, unlike the
            // phases, which may also name a single task list.
            TaskListGroup tlg = tlmgr.getTaskListGroup(msgNode.getProcessName());
            List<WsdlTaskListsForm.TaskList> taskLists = getSortedTasks(tlg);
            UiBaseNode uiMessageNode = (UiBaseNode)UiManagedObjectFactory.createUiManagedObject(msgNode);
            uiMessageNodeToTaskListsMap.put(uiMessageNode.getReferenceId(), taskLists);
        }

        form.setUiMessageNodeToTaskListsMap(uiMessageNodeToTaskListsMap);
        // Expanded rows are filled after the map is set on the form.
        WebUtils.populateExpandedRowIds(form, request);
    }

    /**
     * Only TASK_LIST_GROUP is treated as a group; every other process type is resolved as a single
     * task list by name.
     */
    private List<WsdlTaskListsForm.TaskList> getSortedTasks(ProcessType process, String name){
        TaskListManager tlmgr = TaskListManager.getInstance();
        if (process == ProcessType.TASK_LIST_GROUP){
            return getSortedTasks(tlmgr.getTaskListGroup(name));
        } else {
            return getSortedTasks(tlmgr.getTaskList(name));
        }
    }
}
