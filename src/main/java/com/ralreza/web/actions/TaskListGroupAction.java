/*
 * Serves the Struts requests for a task list group page: execute dispatches on the mapping
 * parameter to create, save or load a group, fill the form's dropdowns, or stream the group's task
 * lists to the browser as JSON. Saving reads a JSON tree posted with the form and rebuilds it into
 * nested PseudoTaskListGroup objects through parseTaskListTree, getSubLists and getParentSublist.
 * It then looks for task lists whose tasks point back at the group being edited, and only then
 * passes the group to TaskListManager. Loading goes the other way, turning the stored pseudo tree
 * into form TaskList objects and HTML TreeNode rows with status images and links. The parse step
 * keeps its working lists in two instance fields and runs under the action's monitor.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.task.PseudoTaskListGroup;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListGroup;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskListGroupForm;
import com.ralreza.web.forms.TaskListGroupForm.PseudoTaskListWithIds;
import com.ralreza.web.taglib.TaskListWidgetTag;
import com.ralreza.web.taglib.TreeNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.ResponseUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TaskListGroupAction handles the "ajax" and "apply" commands for modifying the
 *  name and description of existing TaskListGroups, creating new TaskListGroups, and
 *  modifying their PseudoLists.
 */
public class TaskListGroupAction extends Action {
   	private static final TypedLogger SYSTEM_LOG = LoggingManager.getInstance().getSystemLogger();

    /**
     * Cookie name that WebUtils.setExpandedView uses to remember whether the page is shown
     * expanded.
     */
    private static final String COOKIE_NAME = "TaskListGroupExpandedView";
   	public static final String STATIC_IMAGES = "/static/images/";
    /**
     * Resolved once, when the class loads, and shown in buildTree as both name and description for
     * a pseudo entry whose task list no longer exists.
     */
    private static final String INTERNAL_ERROR = ResourceBundleWrapper.WEBADMIN.getString("WA_INTERNAL_ERROR");

    /**
     * Scratch list for parseTaskListTree: entries that name a real parent id and so must be
     * attached under another entry; rebuilt on each parse and read by getSubLists.
     */
    private List<PseudoTaskListWithIds> pseudoGroup;
    /**
     * Scratch list for parseTaskListTree: top-level entries whose parentId is empty, "0" or
     * "null"; each becomes one element of the returned array.
     */
    private List<PseudoTaskListWithIds> parentGroup;

    /**
	 * Executes the TaskListGroupAction
	 * 
	 * @param mapping	the Struts ActionMapping
	 * @param form 		the Struts form bean (a TaskListGroupForm)
	 * @param request 	the HttpServletRequest
	 * @param response 	the HttpServletResponse
	 * @return  the forward to the View
	 * @throws Exception If an exception occurs 
	 */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response) throws Exception {
        TaskListGroupForm taskListForm = (TaskListGroupForm) form;
        
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);

        // The command comes from the Struts mapping's parameter, not from the request, so each
        // mapping fixes one branch.
        String command = mapping.getParameter();
        if ("apply".equals(command)) {
            // "apply" reloads the form from the stored group only after a clean save, so a failed
            // save redisplays what the user entered.
            save(taskListForm, errors, messages);
            if (errors.isEmpty()) populateForm(request, taskListForm, errors);
        } else if ("create".equals(command)) {
            create(taskListForm, errors);
            // create sets the form's referenceName to the new name, which is what lets
            // populateForm find the group just added.
            if (errors.isEmpty()) populateForm(request, taskListForm, errors);
        } else if ("save".equals(command)) {
            save(taskListForm, errors, messages);
        } else if ("new".equals(command)) {
            try {
                // "new" only proposes a generated name for both display and reference name; if
                // generation throws, the fields keep whatever the form already had.
                String derivedName = ManagedObjectSupport.generateName(TaskListGroup.class);
                taskListForm.setDisplayName(derivedName);
                taskListForm.setReferenceName(derivedName);
            } catch (Exception e) {
                // Ignore
            }
        } else if ("ajax".equals(command)) {
            // "ajax" forwards straight away, skipping the cookie, dropdown and expanded-row work
            // done for full page loads.
            populateForm(request, taskListForm, errors);
            return WebUtils.findForward(request, mapping, errors);
        } else if ("tasklists".equals(command)) {
            String json = populateTaskLists(request, errors);
            // Returning null tells Struts the response is already written, so no forward is
            // followed.
            WebUtils.streamToBrowser(StringUtils.getUtf8Bytes(json), response, errors, null);
            // json was written directly to browser.
            return null;
        } else if (!"move".equals(command)) {
            populateForm(request, taskListForm, errors);
        }

        // Runs for every command that reaches here, so the full page always has the view state,
        // the dropdown data and the expanded rows set.
        WebUtils.setExpandedView(taskListForm, request, response, COOKIE_NAME);
        populateDropdown(taskListForm);
        WebUtils.populateExpandedRowIds(taskListForm, request);

        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Looks up the group named by the "referenceName" request parameter and serialises one Pair
     * per task list (reference name, display name) with Jackson, in the order getGroupTaskLists
     * returns them. It returns null when the group is missing, after adding an error, or when
     * serialisation throws.
     */
    private String populateTaskLists(HttpServletRequest request, ActionErrors errors) {
        String referenceName = request.getParameter("referenceName");
        TaskListManager manager = TaskListManager.getInstance();
        TaskListGroup taskListGroup = manager.getTaskListGroup(referenceName);
        if ( taskListGroup == null ) {
            errors.add( ActionMessages.GLOBAL_MESSAGE, new ActionMessage( "taskListGroupList.error.taskListGroupDoesNotExist", referenceName ) );
            return null;
        }
        List<com.ralreza.util.Pair<String, String>> taskListArgs = new ArrayList<com.ralreza.util.Pair<String, String>>();
        for (TaskListGroupForm.TaskList taskList : getGroupTaskLists(taskListGroup))
            taskListArgs.add(new com.ralreza.util.Pair<String, String>(taskList.getReferenceName(), taskList.getName()));
        
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(taskListArgs);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Populates the task list dropdown and label map of the form with all task lists
     * @param form		TaksListGroup form bean
     */
	 private void populateDropdown(TaskListGroupForm form) {
		// The group may be absent, for example before "create" has stored it; then only the system
		// flag is left untouched and the dropdown is still filled from all task lists.
		TaskListManager manager = TaskListManager.getInstance();
		TaskListGroup taskListGroup = manager.getTaskListGroup(form.getReferenceName());
		TaskList[] taskLists = manager.getTaskLists();

		ArrayList<TaskList> taskListsSorted = new ArrayList<TaskList>();
		ArrayList<Pair<String, String>> allowedItemsSorted = new ArrayList<Pair<String, String>>();        

		if (taskListGroup != null) {
			 form.setSystem(taskListGroup.isSystemDefault());
		}

		Collections.addAll(taskListsSorted, taskLists);
		WebUtils.sortByProperty(taskListsSorted, TaskList.class, "displayName", true);
		// getLabelMap also fills allowedItemsSorted as a side effect, with one (referenceName,
		// displayName) pair per task list.
		Map<String, ArrayList<Pair<String, String>>> labelMap = getLabelMap(taskListsSorted, allowedItemsSorted);
		 
		// Re-sorts the allowed items by display name ("second" of each pair), independent of the
		// order getLabelMap added them in.
		WebUtils.sortByProperty(allowedItemsSorted, Pair.class, "second", true);    
		List<String> labelList = new ArrayList<String>(labelMap.keySet());
		labelList.sort(NaturalOrderComparator.NATURAL);
		String noLabel = WebUtils.lookupMessage("noLabels");
		// Moves the "no labels" entry to the front, followed by a separator entry; for example
		// labels [b, noLabels, a] become [noLabels, separator, a, b].
		if (labelList.remove(noLabel)) {
			  labelList.addAll(0, Arrays.asList(noLabel, WebUtils.lookupMessage("common.comboboxSeparator")));
		}
		form.setAllowedItems(allowedItemsSorted);
		form.setLabelTags(StringUtils.join(labelList));
		form.setLabelMap(labelMap);    
	 }
    
    /**
     * Private method for saving any pending changes on the task list grou
     * @param taskListForm   the taskListGroup form bean
     * @param actionErrors   any accumulated action errors
     * @param actionMessages any accumulated action messages
     */
    private void save(TaskListGroupForm taskListForm, ActionErrors actionErrors, ActionMessages actionMessages) {
        // Any exception in the block below, including a missing group or malformed tree JSON, ends
        // up as one global "common.msg" error carrying the exception's message.
        TaskListManager manager = TaskListManager.getInstance();
        try {
            String originalReferenceName = taskListForm.getReferenceName( );
             
            TaskListGroup taskListGroup;
            taskListGroup = manager.getTaskListGroup(originalReferenceName);
             
            String displayName = taskListForm.getDisplayName();
             
            // Name, description and labels are edited only for groups that are not system
            // defaults; the task list tree, processAll and locked are applied to every group.
            if (!taskListGroup.isSystemDefault()) {        
	             if (StringUtils.isEmpty(displayName)) {
	                actionErrors.add("displayName", new ActionMessage( "common.error.required"));
	                // An empty display name stops the save before labels or the tree are looked
	                // at, so only this one error is reported.
	                return;
	             }
             
	             taskListGroup.setDisplayName(displayName);
                taskListGroup.setDescription(taskListForm.getDescription());
	             String labels = taskListForm.getLabels();
             
	             try {
	                taskListGroup.setLabels(WebUtils.getLabelList(labels));
	             } catch (ValidationException ve) {
	                // A label validation error is recorded but the method carries on, so tree
	                // errors are reported in the same pass; the error still blocks the final
	                // modify call.
	                WebUtils.addError(actionErrors, "labels", ve);
	             }
            }
            // The posted value is a JSON object whose "group" entry is itself a string holding the
            // JSON array that parseTaskListTree reads.
            JSONObject json = new JSONObject(taskListForm.getTaskListTreeJSON());
            
            JSONArray jsonArray = new JSONArray(json.getString("group"));
            PseudoTaskListGroup[] newPseudoList = parseTaskListTree(jsonArray);            
            //Do not allow a circular reference to a task list group
            Set<String> circularGroups = getCircularReferences(newPseudoList, originalReferenceName, actionErrors);
            if (!circularGroups.isEmpty()) {
               actionErrors.add(ActionMessages.GLOBAL_MESSAGE,
                    new ActionMessage("taskListGroup.error.circularReference", StringUtils.join(circularGroups)));
            }
            
            taskListGroup.setPseudoTaskListGroup(newPseudoList);
            taskListGroup.setProcessAll(taskListForm.isProcessAll());
            
            taskListGroup.setLocked(taskListForm.isLocked());
             
            // The group is only handed to the manager when no error of any kind was collected
            // above, including any already present on the request.
            if ( actionErrors.isEmpty() ) {
                 manager.modifyTaskListGroup( taskListGroup );
                 // Copies back the group's reference name as the manager holds it after the modify
                 // call.
                 taskListForm.setReferenceName(taskListGroup.getReferenceName( ));
                 actionMessages.add(ActionMessages.GLOBAL_MESSAGE,
                     new ActionMessage("taskListGroup.saveSucceeded"));
            }
        } catch (Exception e) { actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage())); }
    }

    /**
     * Walks every node of the new tree, at any depth, and returns the reference names of task
     * lists that contain at least one task referencing the group being edited.
     */
    private Set<String> getCircularReferences(PseudoTaskListGroup[] newPseudoList, String taskListGroupReferenceName, ActionMessages actionMessages) {
        Set<String> circularGroups = new HashSet<String>();        
        TaskListManager manager = TaskListManager.getInstance();
        for (PseudoTaskListGroup listGroup : newPseudoList) {
           addCircularReferences(listGroup, taskListGroupReferenceName, manager, circularGroups, actionMessages);
        }
        return circularGroups;
    }

    private void addCircularReferences(PseudoTaskListGroup listGroup, String taskListGroupReferenceName,
                                       TaskListManager manager, Set<String> circularGroups, ActionMessages actionMessages) {
        String taskListReferenceName = listGroup.getTaskListReferenceName();
        TaskList taskList = manager.getTaskList(taskListReferenceName);
        // A task list that does not exist cannot be checked, so it adds a "doesNotExist" message
        // instead; its children are still walked below.
        if (taskList != null) {
            String[] taskReferenceNames = taskList.getTaskReferenceNames();
            for (String taskReferenceName : taskReferenceNames) {
                if (manager.getTask(taskReferenceName).referencesTaskListGroup(taskListGroupReferenceName)) {
                    circularGroups.add(taskListReferenceName);
                    // One matching task is enough to flag the task list, and the set keeps each
                    // name once even if it appears at several places in the tree.
                    break;
                }
            }
        } else {
            actionMessages.add(ActionMessages.GLOBAL_MESSAGE,
                    new ActionMessage("common.error.doesNotExist", taskListReferenceName));
        }

        List<PseudoTaskListGroup> subLists = listGroup.getTaskListReferenceNames();
        for (PseudoTaskListGroup subList : subLists) {
            addCircularReferences(subList, taskListGroupReferenceName, manager, circularGroups, actionMessages);
        }
    }

    /**
     * Private method for populating the task list form
     * @param taskListForm    the task list form bean being populated
     * @param actionErrors    any accumulated action errors
     */
     private void populateForm(HttpServletRequest request, TaskListGroupForm taskListForm, ActionErrors actionErrors) {
         // Copies the stored group into the form; a missing group adds an error and leaves the
         // form fields as they were posted.
         TaskListManager manager = TaskListManager.getInstance();
         String referenceName = taskListForm.getReferenceName( );
         TaskListGroup taskListGroup = manager.getTaskListGroup( referenceName );
         if ( taskListGroup == null ) {
              actionErrors.add( ActionMessages.GLOBAL_MESSAGE, new ActionMessage( "taskListGroupList.error.taskListGroupDoesNotExist", referenceName ) );
              return;
         }

         taskListForm.setDisplayName(taskListGroup.getDisplayName( ));
         taskListForm.setDescription(taskListGroup.getDescription());
         taskListForm.setSystem(taskListGroup.isSystemDefault( ));
         taskListForm.setProcessAll(taskListGroup.isProcessAll( ));
         taskListForm.setLocked(taskListGroup.isLocked( ));
         taskListForm.setTaskLists(getGroupTaskLists(taskListGroup));
         // Builds the HTML tree rows for the page from the same pseudo tree used for the task
         // lists just above.
         populateList(taskListGroup.getPseudoTaskListGroup( ), taskListForm, manager);
         List<String> labels = taskListGroup.getLabels();
         if (labels != null) {
            // Labels are left unchanged when the group has none stored.
            taskListForm.setLabels(StringUtils.join(labels));
         }

         WebUtils.populateExpandedRowIds(taskListForm, request);
     }

    /**
     * Converts the group's stored pseudo tree into nested form TaskList objects, with task lists
     * that no longer exist left out.
     */
    static List<TaskListGroupForm.TaskList> getGroupTaskLists(TaskListGroup taskListGroup) {
        PseudoTaskListGroup[] pseudoTaskListGroupList = taskListGroup.getPseudoTaskListGroup( );
        List<PseudoTaskListGroup> pseudoTaskListGroupListCopy = Arrays.asList(pseudoTaskListGroupList);
        TaskListManager manager = TaskListManager.getInstance( );
        
        List<TaskListGroupForm.TaskList> groupTaskLists = new ArrayList<TaskListGroupForm.TaskList>(pseudoTaskListGroupListCopy.size( ));
        createTaskLists(pseudoTaskListGroupList, manager, groupTaskLists);
        return groupTaskLists;
    }

   private static void createTaskLists(PseudoTaskListGroup[] pseudoList, TaskListManager manager, List<TaskListGroupForm.TaskList> groupTaskLists) {

      createTaskLists(pseudoList, manager);

      groupTaskLists.addAll(createTaskLists(pseudoList, manager));

      // Sorts ascending by index, which is each entry's position in the original sibling array.
      WebUtils.sortByProperty(groupTaskLists, TaskListGroupForm.TaskList.class, "index", true);
   }

   /**
    * Recursively builds one form TaskList per existing task list at this level, each carrying its
    * tasks and its own converted children. The index passed in is the position i in pseudoList, so
    * skipped missing entries leave gaps: [X, missing, Y] yields indices 0 and 2.
    */
   private static List<TaskListGroupForm.TaskList> createTaskLists(PseudoTaskListGroup[] pseudoList, TaskListManager manager) {
      List<TaskListGroupForm.TaskList> taskLists = new LinkedList<>();
      TaskList taskList;
      List tasks;
      for (int i = 0; i < pseudoList.length; i++) {
         taskList = manager.getTaskList(pseudoList[i].getTaskListReferenceName());
         if (taskList != null) {
            tasks = WsdlTaskListsAction.getTasks(manager, taskList);
            List<PseudoTaskListGroup> subTaskLists = pseudoList[i].getTaskListReferenceNames();
            List<TaskListGroupForm.TaskList> taskSubLists;
            // A null or empty child list both become an empty LinkedList, so callers always get a
            // non-null sublist.
            if (subTaskLists != null && subTaskLists.size() > 0) {
               PseudoTaskListGroup[] subList = new PseudoTaskListGroup[subTaskLists.size()];
               subTaskLists.toArray(subList);
               taskSubLists = createTaskLists(subList, manager);
            } else {
               taskSubLists = new LinkedList<>();
            }
            taskLists.add(new TaskListGroupForm.TaskList(taskList.getReferenceName(), i, taskList.getDisplayName(),
                        taskList.getDescription(), taskList.isEnabled(), tasks, taskSubLists));
         }
      }

      return taskLists;
   }

    /**
     * Private method for creating a new task list group
     * @param taskListForm   the task list group form bean
     * @param actionErrors   any accumulated action errors
     */
    private void create(TaskListGroupForm taskListForm, ActionErrors actionErrors) {
        TaskListManager manager = TaskListManager.getInstance();
        TaskListGroup taskListGroup = new TaskListGroup( );
        
        try {
             // The trimmed display name also becomes the reference name, so the new group is found
             // later under exactly what was typed, minus surrounding spaces.
             String name = StringUtils.trimToNull(taskListForm.getDisplayName());
             if (StringUtils.isEmpty(name)) {
                 actionErrors.add("displayName", new ActionMessage( "common.error.required"));
                 return;
             }
             taskListGroup.setReferenceName(name);
             taskListGroup.setDisplayName(name);    
             // Errors already collected on the request also prevent the add.
             if (actionErrors.isEmpty()) manager.addTaskListGroup(taskListGroup);
             taskListForm.setReferenceName(name);
             
        } catch (Exception e) {
             actionErrors.add( ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage( ) ) );
             return;
        }
    }
    
    /**
     * Lists every group that is not a system type as (referenceName, displayName) pairs, sorted by
     * display name.
     */
    public static List<Pair<String, String>> getTaskListGroupDropdown() {
        TaskListManager manager = TaskListManager.getInstance();
        TaskListGroup[] taskListGroups = manager.getTaskListGroups();
        List<Pair<String, String>> dropdown = new ArrayList<Pair<String, String>>();      
        for (TaskListGroup taskListGroup : taskListGroups) {
            if ( !taskListGroup.isSystemType()) 
                dropdown.add(new Pair<String, String>(taskListGroup.getReferenceName(), taskListGroup.getDisplayName()));
        }
        WebUtils.sortByProperty(dropdown, Pair.class, "second", true);
        return dropdown;
   }

    /**
     * Groups task lists by label: a list with labels goes under each of them, an unlabeled
     * system-default list under the system label, and any other unlabeled list under the "no
     * labels" text. Each task list is also appended once to allowedItems, in input order.
     */
    public Map<String, ArrayList<Pair<String, String>>> getLabelMap(List<TaskList> taskLists, List<Pair<String, String>> allowedItems) {
        Map<String, ArrayList<Pair<String, String>>> labelMap = new HashMap<String, ArrayList<Pair<String, String>>>();
        String noLabel = WebUtils.lookupMessage("noLabels");
        String system = WebUtils.lookupMessage("taskListGroups.systemLabel");
        for (TaskList taskList : taskLists) {
            Pair<String, String> originalPair = new Pair<String, String>(taskList.getReferenceName(), taskList.getDisplayName());
            if (taskList.getLabels() == null || taskList.getLabels().size() < 1) {
                if (taskList.isSystemDefault()) {
                    addLabel( system, originalPair, labelMap );
                } else {
                    addLabel( noLabel, originalPair, labelMap );
                }
                
            } else {
                for (String labelTag : taskList.getLabels()) {
                    addLabel( labelTag, originalPair, labelMap );
                }
            }
            allowedItems.add(originalPair);
        }
        return labelMap;
    }

    /**
     * Builds one TreeNode root per top-level pseudo entry, each holding its whole subtree, and
     * stores the list on the form.
     */
    private void populateList(PseudoTaskListGroup[] pseudoList, TaskListGroupForm taskListForm, TaskListManager manager) {
        List<TreeNode> treeList = new ArrayList<TreeNode>(pseudoList.length);
        for (PseudoTaskListGroup element : pseudoList) {
            treeList.add(buildTree(element, manager));
        }
        taskListForm.setPseudoList(treeList);
    }

    /**
     * Turns one pseudo entry and its children into nested TreeNodes with a status image cell and a
     * link to the task list page.
     */
    public static TreeNode buildTree(PseudoTaskListGroup pseudoElement, TaskListManager manager) {
        TaskList taskList = manager.getTaskList(pseudoElement.getTaskListReferenceName());
        String name;
        String referenceName;
        String description;
        String status;
        // A task list that has gone missing is still shown, using the internal error text, a red
        // status image and the stored reference name, and is logged as severe.
        if (taskList == null) {
            name = INTERNAL_ERROR;
            referenceName = pseudoElement.getTaskListReferenceName();
            description = INTERNAL_ERROR;
            status = getImage(false);
            SYSTEM_LOG.severe("WA_MISSING_TASK_LIST", referenceName);             
        } else {
            name = taskList.getDisplayName();
            referenceName = taskList.getReferenceName();
            description = taskList.getDescription();
            status = getImage(taskList.isEnabled());
        }
        String link = getLink(name, referenceName, description);
        TreeNode node = new TreeNode(link, status, false, "selected", referenceName, false);

        List<PseudoTaskListGroup> subTaskListGroups = pseudoElement.getTaskListReferenceNames();
        if (subTaskListGroups != null) {
            for (PseudoTaskListGroup subGroup : subTaskListGroups) {
                node.addChild(buildTree(subGroup, manager));
            }
        }
        return node;
    }

    /**
     * Returns an HTML table cell holding the green ball image for enabled task lists and the red
     * one otherwise.
     */
    private static String getImage(boolean enabled) {
        StringBuilder sb = new StringBuilder();
        sb.append("<td nowrap>")
                .append("<img class=\"statusIMG\" src=\"")
                .append(enabled ? STATIC_IMAGES + "ball_brightgreen_icon.gif" : STATIC_IMAGES + "ball_red_icon.gif")
                .append("\">")
                .append("</td>");

        return sb.toString();
    }
    
    /**
     * The reference name is URL-encoded for the query string, while the name and description are
     * HTML-filtered; the title attribute is added only for a non-empty description.
     */
    private static String getLink(String name, String link, String description) {
        StringBuilder sb = new StringBuilder();
        sb.append("<a href=\"").append("showTaskList.do?referenceName=").append(UrlEncoder.encodeUtf8(link))
                .append("&source=taskListGroups") .append("\"");
        if (!StringUtils.isEmpty(description))
            sb.append(" title=\"").append(ResponseUtils.filter(description)).append("\"");
        sb.append(" target=\"main\">").append(ResponseUtils.filter(name)).append("</a>");
        return sb.toString();
    }

    public void addLabel(String labelName, Pair<String, String> element, Map<String, ArrayList<Pair<String, String>>> labelMap) {
        TaskListWidgetTag.addLabelMap(labelName, element, labelMap);
    }
    
    /**
     * Entry 0 of the array holds "taskListGroupSize" and entries 1 to that size hold the nodes;
     * for a size of "3" the bound is 4, so indices 1, 2 and 3 are read. An array holding only
     * entry 0 yields an empty result.
     */
    public synchronized PseudoTaskListGroup[] parseTaskListTree(JSONArray json) throws JSONException {
        // Both scratch lists are reset on each call and the method is synchronized, so calls on
        // the same action instance do not mix their entries.
        pseudoGroup = new ArrayList<PseudoTaskListWithIds>();
        parentGroup = new ArrayList<PseudoTaskListWithIds>();
        int taskListGroupSize = Integer.parseInt(json.getJSONObject(0).getString("taskListGroupSize")) + 1; 
        if (json.length() > 1) {
          for (int i = 1; i < taskListGroupSize; i++) {           
            JSONObject jsonObject = json.getJSONObject(i);
            String tasklistReferenceName = jsonObject.getString("referenceName");
            boolean isEnabled = Boolean.parseBoolean(jsonObject.getString("isEnabled"));
            String id = jsonObject.getString("id");
            String parentId = jsonObject.getString("parentId");
            // Each node starts with its own empty child list, which getParentSublist later appends
            // to.
            PseudoTaskListGroup pseudo = new PseudoTaskListGroup(isEnabled, tasklistReferenceName, new ArrayList<PseudoTaskListGroup>());
            PseudoTaskListWithIds llh = new PseudoTaskListWithIds(pseudo, id, parentId);
            if (!StringUtils.isEmpty(parentId) && !"0".equalsIgnoreCase(parentId) && !"null".equalsIgnoreCase(parentId))
              pseudoGroup.add(llh);
            else
              parentGroup.add(llh);
          }
       }
       List<PseudoTaskListGroup> pseudolist = getSubLists();
       PseudoTaskListGroup[] subTaskLists = new PseudoTaskListGroup[pseudolist.size()];
       pseudolist.toArray(subTaskLists);
       
       return subTaskLists;
    }
    
    public synchronized List<PseudoTaskListGroup> getSubLists() {
      List<PseudoTaskListGroup> list = new ArrayList<PseudoTaskListGroup>();

      for (PseudoTaskListWithIds pp: parentGroup) {
        // Each top-level entry gets a fresh array of every non-top-level entry to search for its
        // direct children.
        PseudoTaskListWithIds parentList[] = new PseudoTaskListWithIds[pseudoGroup.size()];
        pseudoGroup.toArray(parentList);
        getParentSublist(parentList, pp);
        list.add(pp.getPseudoTaskListGroup());        
      }
      
      return list;
    }
    
    /**
     * Attaches each entry whose parentId matches pp's id (case-insensitively) as a child of pp,
     * then recurses to find that child's own children among the entries after it only. A
     * grandchild must therefore come after its parent in the posted order. Example: A top-level,
     * then B under A, then C under B gives A→B→C; with C before B, C would not be attached to B.
     */
    private void getParentSublist(PseudoTaskListWithIds parentList[], PseudoTaskListWithIds pp) {
      int n = parentList.length;
      for (int i = 0; i < n; i++) {
        List<PseudoTaskListGroup> subList;
        if (pp.getPseudoTaskListGroup().getTaskListReferenceNames() == null)
          subList = new ArrayList<PseudoTaskListGroup>();
        else
          subList = pp.getPseudoTaskListGroup().getTaskListReferenceNames();
        PseudoTaskListWithIds ht = parentList[i];
        String tempParentId = pp.getId();        
        if (tempParentId.equalsIgnoreCase(ht.getParentId())) {
          subList.add(ht.getPseudoTaskListGroup());
          pp.getPseudoTaskListGroup().setTaskListReferenceNames(subList);  
          // When the matched entry is the last one there is nothing left to search, so the scan
          // stops.
          if ((n - (i + 1))==0) {            
            return;
          }
          getParentSublist(Arrays.copyOfRange(parentList, i + 1, n), ht);
        }
      }
    }
    
}
