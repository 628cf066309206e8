package com.ralreza.web.actions;

import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.login.LoginManager;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.filter.SimpleRequestHandler;
import com.ralreza.server.listener.mime.ImportedAttachmentList;
import com.ralreza.server.process.ProcessContext;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.ProcessRunner;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.Document;
import com.ralreza.server.process.task.Identity;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListGroup;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.server.security.access.SessionContext;
import com.ralreza.server.security.pki.FSTrustedX509Certificate;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.TaskListForm;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Action class that handles task list maintenance.
 */
public class TaskListAction extends Action {

  private static final String NO_POLICY_ID = "-2"; //This is a  value that will never be a policy.

  public static final String WSDL_POLICY_TYPE = "WSDL";
  public static final String XML_POLICY_TYPE = "XML";

  private static final String PROCESS_DOC_ATTRIBUTE = "PROCESS_DOC_ATTRIBUTE";
  private static final String PROCESS_CONTENT_TYPE_ATTRIBUTE = "PROCESS_CONTENT_TYPE_ATTRIBUTE";
  private static final String USER_ATTRIBUTE = "USER_ATTRIBUTE";
  private static final String PASSWORD_ATTRIBUTE = "PASSWORD_ATTRIBUTE";
  private static final String RESOURCE_ATTRIBUTE = "RESOURCE_ATTRIBUTE";
  private static final String CERTIFICATE_ATTRIBUTE = "CERTIFICATE_ATTRIBUTE";
  private static final String DISABLE_VALIDATION_ATTRIBUTE = "DISABLE_VALIDATION_ATTRIBUTE";
  private static final String SAMPLE_POLICY = "SAMPLE_POLICY";


  private static final int NOT_NEEDED = -1;

  /**
   * Processes a request from a browser and returns the appropriate forward.
   *  @param mapping  Contains the mappings for the possible forwards.
   * @param form     An ActionForm containing incoming values.
   * @param request  The HttpServletRequest from the browser.
   * @param response The HttpServletResponse from the browser.
   */
  public ActionForward execute (ActionMapping mapping, ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response) {

    ActionErrors errors = WebUtils.getOrCreateErrors (request);
    ActionMessages messages = WebUtils.getOrCreateMessages(request);

    TaskListForm taskListForm = (TaskListForm) form;

    String parameter = mapping.getParameter ();
    TaskList taskList = null;
    TaskListManager taskListManager = TaskListManager.getInstance();

    // Clear flag that marks if task list is ready to run:
    taskListForm.setRunTaskList (false);

    if ("new".equals (parameter)) {
      taskList = taskListManager.createTaskList (taskListForm.getDisplayName());
      if (taskListForm.getSampleDocument() != null) {
        taskList.setSampleDocument(taskListForm.getSampleDocument());
      }

    }
    else if ("enable".equals (parameter)) {
      updateSelectedTasks (new Consumer<AbstractTask>() {
        public void accept (AbstractTask task) {
          task.setEnabled (true);
        }
      }, taskListForm, errors);
    }
    else if ("disable".equals (parameter)) {
      updateSelectedTasks (new Consumer<AbstractTask>() {
        public void accept (AbstractTask task) {
          task.setEnabled (false);
        }
      }, taskListForm, errors);
    }
    else if ("lock".equals (parameter)) {
      updateSelectedTasks (new Consumer<AbstractTask>() {
        public void accept (AbstractTask task) {
          task.setLocked(true);
        }
      }, taskListForm, errors);
    }
    else if ("unlock".equals (parameter)) {
      updateSelectedTasks (new Consumer<AbstractTask>() {
        public void accept (AbstractTask task) {
          task.setLocked(false);
        }
      }, taskListForm, errors);
    }
    else if ("delete".equals (parameter)) {
      delete (taskListForm, errors);
    } else if ("apply".equals(parameter) || "save".equals(parameter)) {
      // Get the TaskList.  If one already exists, modify it.  If not, create a new one:
      taskList = getTaskList(taskListForm, errors);

      if (errors.isEmpty()) {
        modifyOrAddTaskList(taskList, taskListForm, messages, errors);
      }
    } else if ("check".equals(parameter)) {
      run(taskListForm, errors, request, response);
      // The list is marked ready to run only when the check produced no errors.
      taskListForm.setRunTaskList(errors.isEmpty());
    } else if ("run".equals(parameter)) {
      // A prior "check" leaves the processed bytes in the session. "run" streams them once, or
      // processes directly if they are absent.
      HttpSession session = request.getSession();
      byte[] bytes = (byte[]) session.getAttribute(PROCESS_DOC_ATTRIBUTE);
      String contentType = null;
      if (bytes == null) {
          bytes = run(taskListForm, errors, request, response);
      }
      else {
        contentType = (String) session.getAttribute(PROCESS_CONTENT_TYPE_ATTRIBUTE);
      }
      WebUtils.streamToBrowser(bytes, response, errors, contentType);
      // After each stream to the browser, remove these attributes:
      session.removeAttribute(PROCESS_DOC_ATTRIBUTE);
      session.removeAttribute(PROCESS_CONTENT_TYPE_ATTRIBUTE);
      // The response has already been written by streamToBrowser, so no forward is returned.
      return null;
    } else if ("credentials".equals(parameter)) {
      setCredentials(taskListForm, request, errors);
      String nextAction = taskListForm.getNextAction();
      // The query part of the next action is dropped before looking up the forward, for example
      // "edit?id=3" becomes "edit".
      int nextParameters = nextAction.indexOf("?");
      if (nextParameters >= 0) {
        nextAction = nextAction.substring(0, nextParameters);
      }
      return WebUtils.findForward(request, mapping, nextAction, errors);
    }

    // With no list from the branch above, the list is reloaded by its reference name. A
    // non-default list whose reference name differs from its display name is saved again. A
    // failure there is ignored, so the page still renders.
    if (taskList==null) {
      taskList = taskListManager.getTaskList (taskListForm.getReferenceName());
      // Is this a taskList whose reference name is not the same as its display name?
      if (taskList != null  &&  !taskList.isSystemDefault()  &&  !taskList.getReferenceName().equals (taskList.getDisplayName())) {
        try {
          taskListManager.modifyTaskList (taskList);
        }
        catch (ManagerException managerException) {
        }
      }
    }

    if (taskList != null) {
      populateForm (taskListForm, taskList, request);
    }

    populateDropdown (taskListForm);

    // In all cases, populate the form, and return the find forward:
    return WebUtils.findForward(request, mapping, errors);

  }  // end of method execute

  private void setCredentials(TaskListForm taskListForm, HttpServletRequest request, ActionErrors errors) {
    String userName = taskListForm.getUser();
    String password = taskListForm.getPassword();
    String resource = taskListForm.getResource();
    String certificateName = taskListForm.getCertificate();
    boolean  disableValidation = taskListForm.isDisableValidation();
    String policy = taskListForm.getSamplePolicy();

    HttpSession session = request.getSession();

    // An existing policy is stored. NO_POLICY_ID leaves the session value as it is and adds no
    // error. Anything else, including an empty value, clears the stored policy and reports it as
    // invalid.
    if (checkIfPolicyExists(policy)) {
      session.setAttribute(SAMPLE_POLICY, policy);
    } else if (StringUtils.isEmpty(policy) || !policy.equals(NO_POLICY_ID)) {
      // Remove SAMPLE_POLICY from session.  Only existing policies
      // or NO_POLICY_ID are allowed.
      session.removeAttribute(SAMPLE_POLICY);
      errors.add("samplePolicy", new ActionMessage("taskList.invalidPolicy"));
    }

    // User, password and resource are stored together only when a user name is given. Otherwise
    // only a non-empty resource is stored, and any earlier user and password stay in the session.
    if (!StringUtils.isEmpty(userName)) {
      session.setAttribute(USER_ATTRIBUTE, userName);
      session.setAttribute(PASSWORD_ATTRIBUTE, password);
      session.setAttribute(RESOURCE_ATTRIBUTE, resource);
    } else {
      if (!StringUtils.isEmpty(resource)) {
        session.setAttribute(RESOURCE_ATTRIBUTE, resource);
      }
    }
    // Certificate and validation flag are always overwritten, even with null or false.
    session.setAttribute(CERTIFICATE_ATTRIBUTE, certificateName);
    session.setAttribute(DISABLE_VALIDATION_ATTRIBUTE, disableValidation);
  }

  private byte[] run(TaskListForm taskListForm, ActionErrors errors,
                     HttpServletRequest request, HttpServletResponse response) {

    String contentType = null;
    byte[] result = null;
    try {
      // First, test the document ID.
      boolean okOrDisabled = testDocId(taskListForm, errors, request);

      ProcessState processState = new ProcessState();
      if (okOrDisabled) {
        result = processDocument(taskListForm.getReferenceName(), errors,
          NOT_NEEDED, request, processState);
      }

      contentType = processState.getContentType();

      // Content type falls back in order: the one set by processing, then one sniffed from the
      // result bytes, then UTF-8 XML when there is no result.
      if (contentType == null) {
        if (result != null) {
          contentType = ContentTypeUtils.detectContentType(new ByteArrayInputStream(result));
        } else {
          contentType = "text/xml; charset=\"utf-8\"";  // An  error occurres, default type.
        }
      }
      response.setContentType(contentType);

    } catch (Exception e) {
      WebUtils.addError(errors, e);
    }

    // Store the result to the session:
    if (errors.isEmpty()) {
      HttpSession session = request.getSession();
      session.setAttribute(PROCESS_DOC_ATTRIBUTE, result);
      session.setAttribute(PROCESS_CONTENT_TYPE_ATTRIBUTE, contentType);
    }
    else {
      // Clear the stream address, we must have encountered an error:
      result = null;
    }
    return result;
  }

  private boolean testDocId(TaskListForm taskListForm, ActionErrors errors,
                            HttpServletRequest request) {
    boolean okOrDisabled = false;

    WebUtils.getOrCreateMessages(request);
    HttpSession session = request.getSession();
    Boolean disableValidation = (Boolean) session.getAttribute(DISABLE_VALIDATION_ATTRIBUTE);

    boolean disableFlag = false;
    if (disableValidation != null &&  disableValidation) {
      disableFlag = true;
    }
    try {
      TaskListManager taskListManager = TaskListManager.getInstance();
      TaskList taskList = taskListManager.getTaskList(taskListForm.getReferenceName());
      Document document = taskListManager.getDocument(taskList.getSampleDocument());
      DataFunnel dataFunnel = new DataFunnel(null, null);
      dataFunnel.setBytes(document.getDocument());
      // The check passes when the sample document matches the task list, or when validation was
      // disabled through the credentials form. Any exception, such as a missing list or document,
      // leaves it false.
      if (!taskListManager.matchesTaskList(dataFunnel, new ProcessState(), taskList) &&
        !disableFlag) {
        WebUtils.addMessage(errors, "taskIdentify.testQueryNoMatch");
      } else {
        okOrDisabled = true;
      }
    } catch (Exception e) {
      WebUtils.addError(errors, e);
    }

    return okOrDisabled;
  }

  private void updateSelectedTasks (Consumer<AbstractTask> closure,
                                    TaskListForm taskListForm, ActionErrors errors) {
    try {
      String[] selected = taskListForm.getSelected();

      TaskListManager taskListManager = TaskListManager.getInstance();
      List modifiedTasks = new ArrayList(selected.length);

      for (String taskReferenceName : selected) {
        if (!StringUtils.isEmpty(taskReferenceName)) {
          AbstractTask task = taskListManager.getTask(taskReferenceName);
          if (task == null) {
            errors.add (taskReferenceName, new ActionMessage ("taskList.taskNotFound"));
          }
          else {
            closure.accept (task);
            modifiedTasks.add (task);
          }
        }
      }

      // Tasks are changed in memory first and persisted only when no task was missing. Errors
      // already present on the request also block the update.
      if (errors.isEmpty()) {
        /*
          * Only update the tasks now if all of the tasks were found.  If there were any
          * errors, those have already been added to the errors object.
          */
        for (Iterator iterator =  modifiedTasks.iterator(); iterator.hasNext();) {
          taskListManager.modifyTask ((AbstractTask) iterator.next());
        }
      }
    }
    catch (Exception exception) {
      WebUtils.addError(errors, exception);
    }
  } // end of method updateSelectedTasks

  /**
   * Removes the selected tasks from the current list and then deletes the tasks themselves. An
   * unknown task name aborts the whole delete.
   */
  private void delete (TaskListForm taskListForm, ActionErrors errors) {
    try {
      TaskListManager taskListManager = TaskListManager.getInstance();

      String[] selected = taskListForm.getSelected();
      TaskList taskList = taskListManager.getTaskList (taskListForm.getReferenceName());

      for (String taskReferenceName : selected) {
        if (!StringUtils.isEmpty(taskReferenceName)) {
          // make sure that this taskReferenceName exists:
          AbstractTask task = taskListManager.getTask(taskReferenceName);
          if (task != null) {
            taskList.removeTaskReferenceName (taskReferenceName);
          }
          else {
            throw new ValidationException (WebUtils.lookupMessage ("taskList.taskNotFound"));
          }
        }
      }

      // save the taskList:
      taskListManager.modifyTaskList (taskList);

      // Now, we want to delete the selected tasks:
      for (String taskReferenceName : selected) {
        taskListManager.removeTask (taskReferenceName);
      }

      // reset the selected buttons:
      taskListForm.setSelected (null);
    }
    catch (Exception exception) {
      WebUtils.addError(errors, exception);
    }
  } // end of method delete

  private void modifyOrAddTaskList(TaskList taskList, TaskListForm taskListForm,
                                   ActionMessages messages, ActionErrors errors) {
    TaskListManager taskListManager = TaskListManager.getInstance();

    String oldReferenceName = taskList.getReferenceName();
    String newReferenceName = taskList.getDisplayName();

    TaskList existingTaskList = taskListManager.getTaskList(oldReferenceName);
    if (existingTaskList == null) {  // a new taskList
      try {
        // For a new list, the display name becomes the reference name on a clone. If that name
        // fails validation, the clone keeps the form's reference name.
        TaskList newTaskList = (TaskList) taskList.clone();

        // Use the display name as the reference name for this taskList:
        try {
          newTaskList.setReferenceName (newReferenceName);
        }
        catch (ValidationException validationException) {
          validationException.printStackTrace();
        }
        taskListManager.addTaskList(newTaskList);
        messages.add( "org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage( "taskList.addSucceeded" ) );

        // Associate the new taskList to the appropriate TaskListGroup, if needed:
        associateTaskList (newTaskList, taskListForm, errors);

        // Set the generated reference name on the bean for the form, so it gets displayed correctly:
        try {
          // The reference name chosen when the clone was added is copied back, so the form shows
          // the stored name.
          taskList.setReferenceName(newTaskList.getReferenceName());
        }
        catch (ValidationException validationException) {
          validationException.printStackTrace();
        }
      }
      catch (ManagerException managerException) {
        WebUtils.addError(errors, managerException);
      }
    }
    else {
      try {
        taskListManager.modifyTaskList(taskList);

        // Set the generated reference name on the bean for the form, so it gets displayed correctly:
        taskListForm.setReferenceName(taskList.getReferenceName());

        // The manager changed the reference name on save. The task references are copied under the
        // new name, and this bean takes them over.
        if (!oldReferenceName.equals(taskList.getReferenceName())) {
          // copy the source references here to the new taskList.
          TaskList newTaskList = taskListManager.copyTaskList(taskList.getReferenceName(), taskList);
          taskList.setTaskReferenceNames(newTaskList.getTaskReferenceNames());
        }
        messages.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("taskList.saveSucceeded"));
      }
      catch (ManagerException | ValidationException managerException) {
        WebUtils.addError(errors, managerException);
      }
    }
  }  // end of method modifyOrAddTaskList

  /**
   * Loads the named list, or starts a new one, and copies the form values onto it. A blank display
   * name is reported as required.
   */
  private TaskList getTaskList (TaskListForm taskListForm, ActionErrors errors) {
    TaskListManager taskListManager = TaskListManager.getInstance();
    TaskList taskList = taskListManager.getTaskList (taskListForm.getReferenceName());

    // Do we already have a taskList object, or do we need to create one?
    if (taskList == null) {
      taskList = new TaskList();
    }

    String displayName = null;
    try {
      displayName = taskListForm.getDisplayName();

      if (StringUtils.isEmpty(displayName)) {
        errors.add ("displayName", new ActionMessage ("common.error.required"));
      }
      else {
        taskList.setDisplayName (displayName);
      }
    }
    catch (ValidationException validationException) {
      errors.add ("displayName", new ActionMessage ("common.msg", validationException.getMessage()));
    }

    // Set the properties from the action form:
    try {
      // An invalid reference name is ignored here. The list keeps its previous name, or none if it
      // is new.
      taskList.setReferenceName (taskListForm.getReferenceName());
    }
    catch (ValidationException validationException) {
    }

    taskList.setDescription (taskListForm.getDescription());
    taskList.setSampleDocument (taskListForm.getSampleDocument());
    taskList.setAsynchronous (taskListForm.isAsynchronous());
    taskList.setLocked (taskListForm.isLocked());
    taskList.setEnabled (taskListForm.isEnabled());

    // parse the labels from the actionForm:
    String actionFormLabels = taskListForm.getLabels();
    try {
      taskList.setLabels(WebUtils.getLabelList (actionFormLabels));
    }
    catch (ValidationException validationException) {
      WebUtils.addError (errors, "labels", validationException);
    }
    return taskList;
  } // end of method getTaskList


  /**
   * Runs the list's sample document through the list's tasks using the credentials, resource,
   * certificate and policy stored in the session. Returns the processed bytes, or null when there
   * is no sample document.
   */
  public static byte[] processDocument(String taskListReferenceName,
                                       ActionErrors errors, int taskIndexLimit,
                                       HttpServletRequest request, ProcessState state) throws Exception {
    TaskListManager taskListManager = TaskListManager.getInstance();
    TaskList taskList = taskListManager.getTaskList(taskListReferenceName);

    // Build out a ProcessState.
    state.setServletName(taskList.getDisplayName());
    // The processing state always carries a UTF-8 XML content type header.
    state.getRequestHeadersOrCreate().add("Content-Type", "text/xml; charset=\"utf-8\"");

    HttpSession session = request.getSession();
    String userName = (String) session.getAttribute(USER_ATTRIBUTE);
    String password = (String) session.getAttribute(PASSWORD_ATTRIBUTE);
    String resource = (String) session.getAttribute(RESOURCE_ATTRIBUTE);
    String certificateName = (String) session.getAttribute(CERTIFICATE_ATTRIBUTE);
    Boolean disableValidation = (Boolean) session.getAttribute(DISABLE_VALIDATION_ATTRIBUTE);
    boolean disableFlag = false;

    if (disableValidation != null && disableValidation) {
      disableFlag = true;
    }

    DocIdentificationManager docIdentificationManager = DocIdentificationManager.getInstance();
    Document document = taskListManager.getDocument(taskList.getSampleDocument());

    String policy = (String) session.getAttribute(SAMPLE_POLICY);
    // A stored policy that no longer exists is removed from the session, so it is not looked up
    // again on later runs.
    if (checkIfPolicyExists(policy)) {
      // The policy id is set on the state as a number.
      state.setRequestId(Integer.valueOf(Integer.parseInt(policy)));
    } else { // removal of this session attribute will prevent repeated searches for nonexistant policies
      session.removeAttribute(SAMPLE_POLICY);
    }

    // A missing or zero-length sample document skips processing and returns null with a message.
    if ((document != null) && (document.getDocument().length != 0)) {

      if (!StringUtils.isEmpty(resource)) {
        state.setRequestUri(resource);
      }

      if (!StringUtils.isEmpty(certificateName)) {
        FSTrustedX509Certificate fsTrustedX509Certificate =
          PKIManager.getInstance().getActiveFSTrustedX509Certificate (certificateName);
        if (fsTrustedX509Certificate != null) {
          state.setCertificate(fsTrustedX509Certificate.getX509Certificate());
        }
      }

      // Use the abort flag as an indicator of bypass test flag.
      state.setAborted(disableFlag);

      // Set up a fake http request for testing the credentials on this taskList.
      setFakeRequest(request, state);

      /*
        * Make a taskList from the taskList (since it may not have been saved yet), and
        * then process the document.
        */
      TaskList newTaskList = new TaskList(2);

      String[] systemTaskReferenceNames = taskList.getTaskReferenceNames();

      // NOT_NEEDED means "run every task". Any other limit runs only the first taskIndexLimit
      // tasks: a limit of 2 on a five-task list runs tasks 0 and 1. A negative limit other than
      // NOT_NEEDED runs none.
      int totalCount = taskIndexLimit == NOT_NEEDED ? systemTaskReferenceNames.length : taskIndexLimit;

      if (totalCount >= 0) {
        for (int i = 0; i < totalCount  &&  i < systemTaskReferenceNames.length; i++) {
          // Reference names with no matching task are skipped without error, so fewer tasks than
          // the limit may run.
          AbstractTask systemTask = taskListManager.getTask( systemTaskReferenceNames [i]);
          if (systemTask != null) {
            newTaskList.addTask(systemTask);
          }
        }
      }
      newTaskList.setDisplayName (taskList.getDisplayName());

      byte[] dataBytes = document.getDocument();

      AccessManager accessManager = AccessManager.getInstance();
      SessionContext currentSessionContext = accessManager.getCurrentSession();

      // The caller's session is detached while the document is processed and restored in the
      // finally block. It is restored only if there was one to begin with.
      try {
        accessManager.setCurrentSessionId(null);

        docIdentificationManager.advanceKey();

        ProcessContext.setTaskList(newTaskList);
        DataFunnel dataFunnel = new DataFunnel(dataBytes, newTaskList);
        dataFunnel.setName (newTaskList.getDisplayName());
        dataFunnel.setMimeContent (new ImportedAttachmentList());

        // Authentication is attempted only when both a user and a password are in the session. An
        // empty password string still counts.
        if (null != userName && null != password) {
          LoginManager loginManager = LoginManager.getInstance();
          // With no current session, the from address is an empty string.
          String fromAddress = currentSessionContext == null ?
            "" : currentSessionContext.getUserName();
          AccessUser accessUser = null;
          String requestPath = state.getRequestPath();

          LoginCredentials loginCredentials =
            new LoginCredentials("forum", userName, password,
              fromAddress, requestPath);
          try {
            accessUser = loginManager.authenticate(loginCredentials, state);
          } catch (LoginException e) {
            // Do nothing here, we check access user below and throw an exception if not authenticated
          }
          // A failed login drops the stored user and password, so the next form render asks for
          // credentials again. The plain Exception is not a ProcessException, so it escapes this
          // method to the caller, while the finally block still restores the session.
          if (null == accessUser) {
            session.removeAttribute(USER_ATTRIBUTE);
            session.removeAttribute(PASSWORD_ATTRIBUTE);
            throw new Exception(WebUtils.lookupMessage("dim.failed.authentication",
              new Object[]{userName}));
          }
          state.setAccessUser(accessUser);
          state.setAuthenticated(true);
        }

        state.setRequestFilter(new SimpleRequestHandler());
        docIdentificationManager.processDirectly(dataFunnel, state);

        dataBytes = dataFunnel.getBytes();
      } catch (ProcessException processException) {
        // An abort requested by a task is reported as a redirect message rather than as an error.
        if (ProcessRunner.isAbortRequested(processException)) {
          errors.add("org.apache.struts.action.GLOBAL_MESSAGE",
            new ActionMessage("taskList.redirect", processException));
        } else {
          WebUtils.addError(errors, processException, false);
        }
      } finally {
        // Clear the processing context and restore the previous session:
        DocIdentificationManager.clearContext();
        if (currentSessionContext != null) accessManager.setCurrentSessionId(currentSessionContext.getSessionName());
      }

      // If a ProcessException was caught, dataBytes still holds the unprocessed sample document,
      // so callers get the input back along with the error.
      return dataBytes;
    }
    else {
      WebUtils.addMessage(errors, "task.error.noSampleXml");
      return null;
    }
  }


  private static boolean checkIfPolicyExists(String policy) {
    if (StringUtils.isEmpty(policy)) {
      return false;
    }

    // Returns true only for a numeric value that names a node in the namespace. Null, empty and
    // non-numeric values give false.
    boolean policyExists = false;
      try {
        int i = Integer.parseInt(policy);
        // Use the NS man to verify a real node exists.
        NamespaceManager namespaceManager = NamespaceManager.getInstance();
        Node node = namespaceManager.findNode(Integer.valueOf(i), true, false);
        policyExists = node != null;
      } catch (NumberFormatException e) {
        // ignore, policy can just be NO_POLICY_ID
      }

    return policyExists;
  }


  private static void setFakeRequest(HttpServletRequest request, ProcessState state) {

    try {
      // Set up a fake http request for testing the credentials on this taskList.
      com.ralreza.server.StubHttpServletRequest servletRequest =
        new com.ralreza.server.StubHttpServletRequest();
      servletRequest.setServerName(request.getServerName());
      servletRequest.setServerPort(request.getServerPort());
      servletRequest.setLocalName("localhost");
      servletRequest.setLocalPort(443);
      servletRequest.setRemoteAddr(com.ralreza.util.HttpUtil.getClientIp(request));
      servletRequest.setMethod(request.getMethod());
      servletRequest.setRequestedSessionId(request.getRequestedSessionId());
      servletRequest.setContentType(request.getContentType());

      servletRequest.setRequestUri(request.getRequestURI());
      StringBuffer buffer = request.getRequestURL();
      if (buffer != null)
        servletRequest.setRequestUrl(buffer.toString());
      state.setRequest(servletRequest);
    }
    catch (Throwable thrown) {
      thrown.printStackTrace();
    }
  }

  private void populateForm (TaskListForm taskListForm, TaskList taskList, HttpServletRequest request) {
    // populate fields in the task form from the tasks object:
    taskListForm.setReferenceName (taskList.getReferenceName());
    taskListForm.setDisplayName (taskList.getDisplayName());
    taskListForm.setDescription (taskList.getDescription());
    taskListForm.setSampleDocument (taskList.getSampleDocument());
    taskListForm.setAsynchronous (taskList.isAsynchronous());
    taskListForm.setLocked (taskList.isLocked());
    taskListForm.setEnabled (taskList.isEnabled());

    List rawLabels = taskList.getLabels();
    if (rawLabels != null) {
      taskListForm.setLabels(StringUtils.join(rawLabels));
    }

    // Get the list of task reference names:
    String[] taskReferenceNames = taskList.getTaskReferenceNames();

    List taskRows = new ArrayList(taskReferenceNames.length);
    TaskListManager taskListManager = TaskListManager.getInstance();
    TaskList persistedList = taskListManager.getTaskList(taskList.getReferenceName());
    // The form is marked new when the list has not been persisted under its reference name.
    taskListForm.setNew(persistedList == null);
    for( int i = 0; i < taskReferenceNames.length; i++ ) {

      // Get the actual task and add that to the bean:
      AbstractTask task = taskListManager.getTask(taskReferenceNames[i]);
      if (task != null) {
        // The row index is the task's position in the reference list. Missing tasks leave gaps,
        // and sorting by index keeps list order.
        TaskListForm.Task taskItem = new TaskListForm.Task (i, task.getTaskName(),
          task.getDisplayName(), task.getReferenceName(), task.isEnabled(),
          task.isLocked());

        taskItem.setAction (TaskForm.getAction (task));

        taskItem.setInfoMap (task.getDisplayParameterMap());
        taskRows.add(taskItem);
      }
    }

    WebUtils.sortByProperty(taskRows, TaskListForm.Task.class, "index", true);
    taskListForm.setList(taskRows);

    HttpSession session = request.getSession();
    String userName = (String) session.getAttribute(USER_ATTRIBUTE);
    String policy = (String) session.getAttribute(SAMPLE_POLICY);
    // A policy that is not a real node falls back to NO_POLICY_ID, and the session value is
    // cleared.
    if (checkIfPolicyExists(policy)) {
      taskListForm.setSamplePolicy(policy);
    } else {
      // Remove SAMPLE_POLICY from session.  policy is either
      // NO_POLICY_ID or the user tried to set a bad policy.
      session.removeAttribute(SAMPLE_POLICY);
      taskListForm.setSamplePolicy(NO_POLICY_ID);
    }

    // With no user stored, the form gets the index of the first task that needs credentials. Once
    // a user is stored, NOT_NEEDED hides the prompt.
    if (StringUtils.isEmpty(userName)) {
      taskListForm.setNeedsCredentials (needsCredentials(taskList));
    } else {
      taskListForm.setNeedsCredentials(NOT_NEEDED);
    }

    String resource = (String) session.getAttribute(RESOURCE_ATTRIBUTE);
    if (!StringUtils.isEmpty(resource)) {
      taskListForm.setResource(resource);
    }

    String certificateName = (String) session.getAttribute(CERTIFICATE_ATTRIBUTE);
    taskListForm.setCertificate(certificateName);

    Boolean disableValidation = (Boolean) session.getAttribute(DISABLE_VALIDATION_ATTRIBUTE);
    // A missing flag counts as validation enabled.
    taskListForm.setDisableValidation(disableValidation == null ? false : disableValidation);
  } // end of method populateForm

  private  void populateDropdown (TaskListForm taskListForm) {

    Document[] documents = TaskListManager.getInstance().getDocuments();

    // build the documents dropdown, and set it in the bean:
    taskListForm.setDocumentsDropdown(WebUtils.getDropdown(documents));

    // get the trusted certificate names
    List certNames = PKIManager.getInstance().findFSTrustedNames(FSTrustedX509Certificate.class,
                                              null, 0);
    // Add the global variables as cert names here:
    GlobalVariables.addCertificateNames(certNames);

    NamespaceManager nameSpaceManager = NamespaceManager.getInstance();

    List projectNodes = nameSpaceManager.getAllProjectNodes();
    List policy = new ArrayList();
    for (Iterator iterator = projectNodes.iterator(); iterator.hasNext();) {
      Node node = (Node) iterator.next();
      String displayName = node.getDisplayName();
      policy.add(new com.ralreza.util.Pair(displayName, Integer.toString(node.getId().intValue())));
    }
    // Sort the policy nodes by name, but the no-policy entry is always first.
    WebUtils.sortByProperty(policy, com.ralreza.util.Pair.class, "first", true);
    // The no-policy entry is inserted after sorting so it stays first.
    policy.add(0, new com.ralreza.util.Pair(WebUtils.lookupMessage("taskList.noPolicy"), NO_POLICY_ID));
    taskListForm.setPolicyDropdown(policy);

    // Sort the names in a human friendly order.
    certNames.sort(com.ralreza.util.NaturalOrderComparator.NATURAL);
    taskListForm.setCertificateDropdown(certNames);
  }

  /**
   * Returns the index of the first enabled Identity task whose mechanism is "protocol", or
   * NOT_NEEDED when there is none.
   */
  private static int needsCredentials(TaskList taskList) {
    int result = NOT_NEEDED;
    String[] taskReferenceNames = taskList.getTaskReferenceNames();
    TaskListManager taskListManager = TaskListManager.getInstance();
    for (int i = 0; i < taskReferenceNames.length; i++) {
      AbstractTask task = taskListManager.getTask(taskReferenceNames[i]);
      if (task instanceof Identity && task.isEnabled()) {
        Identity identity = (Identity) task;
        if ("protocol".equals(identity.getIdMechanism())) {
          result = i;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Links a newly added list to the task list group of the policy it came from, creating the group
   * and pointing the policy at it when needed. Any other source type leaves the list unlinked.
   */
  private void associateTaskList (TaskList taskList, TaskListForm taskListForm, ActionErrors errors) {
    NamespaceManager namespaceManager = NamespaceManager.getInstance();
    TaskListManager taskListManager = TaskListManager.getInstance();
    TaskListGroup taskListGroup = null;

    String taskListReferenceName = taskList.getReferenceName();

    String sourcePolicyType = taskListForm.getSourcePolicyType();
    String sourceReferenceName = taskListForm.getSourceReferenceName();

    if (WSDL_POLICY_TYPE.equals (sourcePolicyType)) {
      // Get the associated Policy:
      FSMessageNode fsMessageNode = (FSMessageNode) namespaceManager.getNodeById(new Integer (sourceReferenceName),
                                                                              false);
      if (fsMessageNode != null) {
        // Changes are made on the clone and written back through persistNode.
        fsMessageNode = (FSMessageNode) fsMessageNode.clone();
        String taskListGroupReferenceName = fsMessageNode.getProcessName();

        // See if we already have a taskListGroup for this fsMessageNode
        taskListGroup = taskListManager.getTaskListGroup (taskListGroupReferenceName);
        // An existing group is reused. Otherwise a new group is created and the node is switched
        // over to it.
        if (taskListGroup == null) {
          // Create a taskListGroup for this fsMessageNode:
          String name = fsMessageNode.getDisplayName();
          try {
            taskListGroup = taskListManager.createTaskListGroup (name, null, false);
            taskListManager.addTaskListGroup (taskListGroup);

            // Modify the fsMessageNode to reference the new taskListGroup:
            fsMessageNode.setProcessName (taskListGroup.getReferenceName());
            fsMessageNode.setProcessType (ProcessType.TASK_LIST_GROUP);

            // Persist the fsMessageNode:
            namespaceManager.persistNode (fsMessageNode);
          }
          catch (Exception exception) {
            WebUtils.addError(errors, exception);
            // A failure here stops the method before the list is added to any group.
            return;
          }
        }
      } // end-if a fsMessageNode exists
    } // end-if its a wsdl-based taskList

    else if (XML_POLICY_TYPE.equals (sourcePolicyType)) {
      // Get the associated Policy:
      FSProjectNode fsProtocolNode = (FSProjectNode) namespaceManager.getNodeById(new Integer (sourceReferenceName),
                                                                               false);

      if (fsProtocolNode != null) {
        fsProtocolNode = (FSProjectNode) fsProtocolNode.clone();
        String taskListGroupReferenceName = fsProtocolNode.getRequestProcessName();

        // See if we already have a taskListGroup for this node
        taskListGroup = taskListManager.getTaskListGroup (taskListGroupReferenceName);
        if (taskListGroup == null) {
          // Create a taskListGroup for this node:
          String name = "Request-" + fsProtocolNode.getDisplayName();
          try {
            taskListGroup = taskListManager.createTaskListGroup (name, null, false);
            taskListManager.addTaskListGroup (taskListGroup);

            // Modify the node to reference the new taskListGroup:
            fsProtocolNode.setRequestProcessName (taskListGroup.getReferenceName());
            fsProtocolNode.setRequestProcessType (ProcessType.TASK_LIST_GROUP);

            // Persist the node:
            namespaceManager.persistNode (fsProtocolNode);
          }
          catch (Exception exception) {
            WebUtils.addError(errors, exception);
            return;
          }
        }

        // Do the same for the response Process:
        String responseProcessReferenceName = fsProtocolNode.getResponseProcessName();

        // See if we already have a taskListGroup for this node
        TaskListGroup responseTaskListGroup = taskListManager.getTaskListGroup (responseProcessReferenceName);
        if (responseTaskListGroup == null) {
          // Create a taskListGroup for this node:
          String name = "Response-" + fsProtocolNode.getDisplayName();
          try {
            responseTaskListGroup = taskListManager.createTaskListGroup (name, null, false);
            taskListManager.addTaskListGroup (responseTaskListGroup);

            // Modify the node to reference the new taskListGroup:
            fsProtocolNode.setResponseProcessName (responseTaskListGroup.getReferenceName());
            fsProtocolNode.setResponseProcessType (ProcessType.TASK_LIST_GROUP);

            // Persist the node:
            namespaceManager.persistNode (fsProtocolNode);
          }
          catch (Exception exception) {
            WebUtils.addError(errors, exception);
            return;
          }
        }
      } // end-if a fsProtocolNode exists
    } // end-if its a request/response protocol
    else {
      // Not associated with a policy:
      return;
    }

    // Associate this taskList with the taskListGroup, if there is one:
    if (taskListManager.getTaskList(taskListReferenceName) != null && taskListGroup != null) {
      try {
        // Register the taskList to the TaskListGroup:
        taskListGroup.addTaskListReferenceName (taskListReferenceName);
        taskListManager.modifyTaskListGroup (taskListGroup);

        // A new taskList/taskListGroup pair exist, so go to the new taskListGroup:
        taskListForm.setReferenceName(taskListGroup.getReferenceName());
      }
      catch (Exception exception) {
        WebUtils.addError(errors, exception);
      }
    }
  } // end of method associateTaskList
}
