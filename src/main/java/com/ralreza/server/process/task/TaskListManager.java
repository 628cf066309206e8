package com.ralreza.server.process.task;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.filter.FilterManager;
import com.ralreza.server.filter.RegexFilterPolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.JmsMessageHelper;
import com.ralreza.util.ResourceCloser;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.Stage;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jaxen.JaxenException;

/**
 * Mediates the interaction with the different types of managers required for
 * maintaining task lists. The single instance is obtained through the static
 * getInstance() method.
 */
@ManagedOperation(enabled = false)
@ManagedBy(value = { AbstractTask.class, TaskList.class, TaskListGroup.class, Document.class, DocumentSettings.class })
public final class TaskListManager extends ManagerBase {
    // Directory names for the different managed objects.

    private static final String DEFAULT_TASKS_KEY = "tasks";

    private static final String TASK_LISTS_KEY = "taskLists";

    private static final String TASK_LIST_GROUPS_KEY = "taskListGroups";

    private static final String DOCUMENTS_KEY = "documents";

    private static final String DOC_SETTINGS_KEY = "docSettings";

    private static final TaskList[] EMPTY_TASK_LISTS = new TaskList[0];

    private static final TaskListGroup[] EMPTY_TASK_LIST_GROUPS = new TaskListGroup[0];

    private static final Document[] EMPTY_DOCUMENTS = new Document[0];

    /**
     * Constant for referencing the system request task list group
     */
    public static final String SYSTEM_REQUEST_REFERENCE = "SYSTEM_REQUEST";

    /**
     * Constant for referencing the system response task list group
     */
    public static final String SYSTEM_RESPONSE_REFERENCE = "SYSTEM_RESPONSE";

    /**
     * The directory names for the different managed objects that are associated
     * with task lists.
     */
    private static final String[] MANAGED_COLLECTION_NAMES = new String[] { DOCUMENTS_KEY, DOC_SETTINGS_KEY, DEFAULT_TASKS_KEY, TASK_LISTS_KEY, TASK_LIST_GROUPS_KEY };

    private static TaskListManager instance;

    /**
     * Helper used to look up and invalidate task lists.
     */
    private final transient JmsMessageHelper taskListProcessor = JmsMessageHelper.getInstance();

    /**
     * Thread pool for TaskList executions
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Hidden constructor
     */
    private TaskListManager() {
        super("PSC_TASK_LIST_MANAGER", 4);
    }

    // The single instance is created lazily under the class lock.
    @ManagedOperation
    public static synchronized TaskListManager getInstance() {
        if (instance == null) {
            instance = new TaskListManager();
        }
        return instance;
    }

    @Override
    public synchronized Stage advance() throws Exception {
        return super.advance();
    }

    @Override
    public void onReset() {
        // Drops everything the task list processor has cached.
        taskListProcessor.reset();
    }

    @Override
    public void execute() throws Exception {
        WSAddressing.shutdown();
        ResourceCloser.close(executorService);
        super.execute();
    }

    // The tasks directory never cascades, while the other directories follow the base rule.
    @Override
    protected boolean isCascadeEnabled(String name) {
        return super.isCascadeEnabled(name) && !DEFAULT_TASKS_KEY.equals(name);
    }

    /**
     * @see ManagerBase#isCaseInsensitive(String)
     */
    @Override
    public boolean isCaseInsensitive(String directory) {
        // Only the tasks directory reports false here, so task names are compared case-sensitively
        // and the others are not.
        return !DEFAULT_TASKS_KEY.equals(directory);
    }

    @Override
    public String[] getDirectoryNames() {
        // A copy is returned so callers cannot alter the shared static array.
        return (String[]) MANAGED_COLLECTION_NAMES.clone();
    }

    @Override
    public void onDirectoryLoading(String name) {
        // No-op impl
    }

    // Runs once per directory as it finishes loading and fills in required defaults or migrates
    // loaded objects. Failures here are logged rather than thrown.
    @Override
    public void onObjectsLoaded(String name, ManagedObject[] managedObjects) {
        if (DOCUMENTS_KEY.equals(name)) {
            // Force load of default Documents.
            if (getDocument("SoapDocument.xml") == null) {
                // Each default document is added in its own try so that one failure is logged
                // without blocking the rest.
                try {
                    addDocument(Document.getDefaultDocument());
                } catch (Exception e) {
                    systemLog.warning("TASK_LIST_MGR_FAILED_TO_CREATE_DEFAULT_DOCUMENT", e);
                }
            }
            // Prefer the existing Soap12Document
            if (getDocument("Soap12Document.xml") == null) {
                try {
                    addDocument(Document.getSoap12Document());
                } catch (Exception e) {
                    systemLog.warning("TASK_LIST_MGR_FAILED_TO_CREATE_DEFAULT_DOCUMENT", e);
                }
            }
            if (getDocument("WSTrustUsernameToken.xml") == null) {
                try {
                    addDocument(Document.getWsTrustUtDocument());
                } catch (Exception e) {
                    systemLog.warning("TASK_LIST_MGR_FAILED_TO_CREATE_DEFAULT_DOCUMENT", e);
                }
            }
            if (getDocument("WSTrustSaml.xml") == null) {
                try {
                    addDocument(Document.getWsTrustSamlDocument());
                } catch (Exception e) {
                    systemLog.warning("TASK_LIST_MGR_FAILED_TO_CREATE_DEFAULT_DOCUMENT", e);
                }
            }
            try {
                // Unlike the other defaults, this document is overwritten on every load whenever
                // its stored bytes differ from the built-in ones, so edits to it do not survive a
                // reload.
                Document existingObject = getDocument("WSTrustSoap11Request.xml");
                Document newObject = Document.getWsTrust13Document();
                if (existingObject == null) {
                    addDocument(newObject);
                } else {
                    byte[] newDocumentBytes = newObject.getDocument();
                    if (!Arrays.equals(existingObject.getDocument(), newDocumentBytes)) {
                        existingObject.setDocument(newDocumentBytes);
                        modifyDocument(existingObject);
                    }
                }
            } catch (Exception e) {
                systemLog.warning("TASK_LIST_MGR_FAILED_TO_CREATE_DEFAULT_DOCUMENT", e);
            }
            // Remove the systemDefault flag on the WSTrust 1.3 document
            Document wst13 = getDocument("WSTrust13Document.xml");
            if (wst13 != null && wst13.isSystemDefault()) {
                wst13.setSystemDefault(false);
                try {
                    modifyDocument(wst13);
                } catch (Exception e) {
                    systemLog.warning("TASK_LIST_MGR_FAILED_TO_CREATE_DEFAULT_DOCUMENT", e);
                }
            }
        } else if (DOC_SETTINGS_KEY.equals(name)) {
            DocumentSettings docSettings = null;
            // getObject is not itself synchronized, so the lookup takes this manager's lock like
            // the public accessors do.
            synchronized (this) {
                docSettings = (DocumentSettings) getObject(DOC_SETTINGS_KEY, "DocumentSettings");
            }
            // A single settings object under the fixed name "DocumentSettings" is created on first
            // load. createTaskList reads its default document through getDocumentSettings.
            if (docSettings == null) {
                try {
                    docSettings = new DocumentSettings();
                    docSettings.setReferenceName("DocumentSettings");
                    docSettings.setDisplayName("DocumentSettings");
                    docSettings.setSystemDefault(true);
                    saveDocumentSettings(docSettings);
                } catch (Exception e) {
                    systemLog.warning("TASK_LIST_MGR_FAILED_TO_CREATE_DEFAULT_DOC_SETTINGS", e);
                }
            }
        } else if (TASK_LISTS_KEY.equals(name)) {
            // Duplicates are split before back-references are set. Once every task name appears in
            // only one loaded list, propagateTaskListReference gives each task a single owner. In
            // the other order, a shared task would end up pointing at whichever list came last.
            fixDuplicateTaskReferences(managedObjects);
            propagateTaskListReference(managedObjects);
        } else if (TASK_LIST_GROUPS_KEY.equals(name)) {
            /* ensure default task list groups exist */
            TaskListGroup taskListGroup = getTaskListGroup(SYSTEM_REQUEST_REFERENCE);
            // Both system groups share one try, so a failure adding the request group also skips
            // the response group.
            try {
                if (taskListGroup == null) {
                    taskListGroup = new TaskListGroup();
                    taskListGroup.setReferenceName(SYSTEM_REQUEST_REFERENCE);
                    taskListGroup.setDisplayName("System Request Group");
                    taskListGroup.setSystemDefault(true);
                    taskListGroup.setType(TaskListGroup.Type.SYSTEM);
                    addTaskListGroup(taskListGroup);
                }
                taskListGroup = getTaskListGroup(SYSTEM_RESPONSE_REFERENCE);
                if (taskListGroup == null) {
                    taskListGroup = new TaskListGroup();
                    taskListGroup.setReferenceName(SYSTEM_RESPONSE_REFERENCE);
                    taskListGroup.setDisplayName("System Response Group");
                    taskListGroup.setSystemDefault(true);
                    taskListGroup.setType(TaskListGroup.Type.SYSTEM);
                    addTaskListGroup(taskListGroup);
                }
            } catch (Exception e) {
                e.printStackTrace();
                systemLog.error("Programming error", e);
            }
        } else if (DEFAULT_TASKS_KEY.equals(name)) {
            normalizeTasks(managedObjects);
        }
    }

    // The set of seen names spans every loaded list, so a task named by two lists, or twice in one
    // list, is a duplicate from its second occurrence on. The first occurrence is always kept as
    // it is. A later occurrence is replaced by a fresh copy owned by the current list, or dropped
    // if the task no longer exists. The set records the original name, not the copy's name.
    void fixDuplicateTaskReferences(ManagedObject[] managedObjects) {
        Set uniqueReferences = new HashSet();
        for (ManagedObject managedObject : managedObjects) {
            TaskList list = (TaskList) managedObject;
            String[] references = list.getTaskReferenceNames();
            boolean dirty = false;
            for (int j = 0; j < references.length; j++) {
                String reference = references[j];
                if (uniqueReferences.contains(reference)) {
                    try {
                        AbstractTask task = getTask(reference);
                        if (task == null) {
                            String[] args = { reference, ManagedObjectUtil.describe(list) };
                            systemLog.info("TASK_LIST_MGR_FIXING_MISSING_TASK", args);
                            // Entries are nulled here and compacted once the inner loop ends, so
                            // the index j stays aligned with the array being walked.
                            references[j] = null;
                            dirty = true;
                        } else {
                            String[] args = { ManagedObjectUtil.describe(task), ManagedObjectUtil.describe(list) };
                            systemLog.info("TASK_LIST_MGR_FIXING_TASK", args);
                            references[j] = copyTask(list.getReferenceName(), task);
                            list.setTaskReferenceNames(references);
                            list.setMarkedToBeSaved(true);
                        }
                    } catch (ValidationException e) {
                        systemLog.debug("", reference);
                    } catch (ManagerException e) {
                        systemLog.debug("", reference);
                    }
                }
                uniqueReferences.add(reference);
            }
            if (dirty) {
                list.setMarkedToBeSaved(true);
                list.setTaskReferenceNames(Arrays.stream(references).filter(Objects::nonNull).toArray(String[]::new));
            }
        }
    }

    @Override
    public final Set<ConfigurationParameter<?>> getDependencies() {
        // A LinkedHashSet keeps the stores in the order they are added.
        Set<ConfigurationParameter<?>> dependencies = new LinkedHashSet<>();
        dependencies.add(new ConfigurationParameter<>(AbstractTask.class, new TaskRepository()));
        dependencies.add(new ConfigurationParameter<>(TaskList.class, new TaskListStore()));
        dependencies.add(new ConfigurationParameter<>(TaskListGroup.class, new TaskListGroupStore()));
        dependencies.add(new ConfigurationParameter<>(Document.class, new DocumentManager()));
        dependencies.add(new ConfigurationParameter<>(DocumentSettings.class, new DocumentSettingsStore()));
        return dependencies;
    }

    // Public synchronized CRUD methods

    /**
     * Method to return an existing Document by name
     *
     * @param name
     *            name to search form
     *
     * @return Returns the Document or null if it does not exist
     */
    @ManagedOperation
    public synchronized Document getDocument(String name) {
        return (Document) getObject(DOCUMENTS_KEY, name);
    }

    /**
     * Method to add a new Document
     *
     * @param document
     *            Document to add
     *
     * @throws ManagerException
     *             if there is a problem persisting the new Document
     */
    @ManagedOperation
    public synchronized void addDocument(Document document) throws ManagerException {
        addObject(DOCUMENTS_KEY, document);
    }

    /**
     * Method to modify an existing Document
     *
     * @param document
     *            Document to modify
     *
     * @throws ManagerException
     *             if there is a problem persisting the changed document
     */
    @ManagedOperation
    public synchronized void modifyDocument(Document document) throws ManagerException {
        modifyObject(DOCUMENTS_KEY, document);
    }

    /**
     * Method to remove a existing Document
     *
     * @param name
     *            name of the Document to remove
     *
     * @throws ManagerException
     *             if there is a problem removing the Document
     * @throws DependencyException
     *             if there is a dependency problem removing the Document
     */
    @ManagedOperation
    public synchronized void removeDocument(String name) throws ManagerException, DependencyException {
        removeObject(DOCUMENTS_KEY, name);
    }

    /**
     * Method to return the currently available set of Documents
     *
     * @return Array of Document objects
     */
    @ManagedOperation
    public synchronized Document[] getDocuments() {
        return listObjects(DOCUMENTS_KEY, false, EMPTY_DOCUMENTS);
    }

    /**
     * Method to return the Document names
     *
     * @return an array of String references for each Document
     */
    public synchronized String[] getDocumentNames() {
        return listNames(DOCUMENTS_KEY, false);
    }

    /**
     * Method to return an existing TaskListGroup by name
     *
     * @param name
     *            name to search form
     *
     * @return Returns the TaskListGroup or null if it does not exist
     */
    @ManagedOperation
    public synchronized TaskListGroup getTaskListGroup(String name) {
        return (TaskListGroup) getObject(TASK_LIST_GROUPS_KEY, name);
    }

    /**
     * Method to add a new TaskListGroup
     *
     * @param taskListGroup
     *            TaskListGroup to add
     *
     * @throws ManagerException
     *             if there is a problem persisting the new TaskListGroup
     */
    @ManagedOperation
    public synchronized void addTaskListGroup(TaskListGroup taskListGroup) throws ManagerException {
        addObject(TASK_LIST_GROUPS_KEY, taskListGroup);
    }

    /**
     * Method to modify an existing TaskListGroup
     *
     * @param taskListGroup
     *            TaskListGroup to modify
     *
     * @throws ManagerException
     *             if there is a problem persisting the changed TaskListGroup
     */
    @ManagedOperation
    public synchronized void modifyTaskListGroup(TaskListGroup taskListGroup) throws ManagerException {
        modifyObject(TASK_LIST_GROUPS_KEY, taskListGroup);
    }

    /**
     * Method to remove a existing TaskListGroup
     *
     * @param name
     *            name of the TaskListGroup to remove
     *
     * @throws ManagerException
     *             if there is a problem removing the TaskListGroup
     * @throws DependencyException
     *             if there is a dependency problem removing the TaskListGroup
     */
    @ManagedOperation
    public synchronized void removeTaskListGroup(String name) throws ManagerException, DependencyException {
        removeObject(TASK_LIST_GROUPS_KEY, name);
    }

    /**
     * Method to return the currently available TaskListGroup
     *
     * @return Array of TaskListGroup objects
     */
    @ManagedOperation
    public synchronized TaskListGroup[] getTaskListGroups() {
        return listObjects(TASK_LIST_GROUPS_KEY, false, EMPTY_TASK_LIST_GROUPS);
    }

    /**
     * Method to return the TaskListGroup names
     *
     * @return an array of String references for each TaskListGroup
     */
    public synchronized String[] getTaskListGroupNames() {
        return listNames(TASK_LIST_GROUPS_KEY, false);
    }

    /**
     * Method to return an existing TaskList by name
     *
     * @param name
     *            name to search form
     *
     * @return Returns the TaskList or null if it does not exist
     */
    @ManagedOperation
    public synchronized TaskList getTaskList(String name) {
        return (TaskList) getObject(TASK_LISTS_KEY, name);
    }

    /**
     * Method to return an existing TaskList by name through the task list
     * processor.
     *
     * @param name
     *            name to search for
     *
     * @return Returns TaskList by its name
     */
    public synchronized TaskList getCachedTaskList(String name) {
        // Reads through the task list processor's cache, not from the tasks list directory.
        return taskListProcessor.getTaskList(name);
    }

    /**
     * Method to add a new TaskList
     *
     * @param taskList
     *            TaskList to add
     *
     * @throws ManagerException
     *             if there is a problem persisting the new TaskList
     */
    @ManagedOperation
    public synchronized void addTaskList(TaskList taskList) throws ManagerException {
        // addObject may change the reference name. The old name is kept so that, if it did change,
        // the tasks' back-references can be moved to the new one. The reference name must be
        // non-null.
        String oldName = taskList.getReferenceName();
        addObject(TASK_LISTS_KEY, taskList);
        if (!oldName.equals(taskList.getReferenceName()))
            updateTaskListReferences(taskList);
    }

    // Points every task of the list at the list's current reference name. Tasks that cannot be
    // found are skipped, and a failed save is printed without stopping the loop.
    private void updateTaskListReferences(TaskList taskList) {
        String[] referenceNames = taskList.getTaskReferenceNames();
        String listReferenceName = taskList.getReferenceName();
        for (String referenceName : referenceNames) {
            AbstractTask task = getTask(referenceName);
            if (task != null) {
                task.setTaskListReferenceName(listReferenceName);
                try {
                    modifyTask(task);
                } catch (ManagerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Method to modify an existing TaskList
     *
     * @param taskList
     *            TaskList to modify
     *
     * @throws ManagerException
     *             if there is a problem persisting the changed TaskList
     */
    @ManagedOperation
    public synchronized void modifyTaskList(TaskList taskList) throws ManagerException {
        // References to tasks that no longer exist are dropped before persisting, so the stored
        // list only names tasks present at this point.
        removeMissingTasks(taskList);
        String oldName = taskList.getReferenceName();
        modifyObjectQuietly(TASK_LISTS_KEY, taskList);
        if (!oldName.equals(taskList.getReferenceName()))
            updateTaskListReferences(taskList);
        // The cached copy held by the task list processor is discarded so the next lookup sees
        // this version. The event fires in finally, so listeners hear of the change even if
        // invalidation throws.
        try {
            taskListProcessor.invalidate(taskList.getReferenceName());
        } finally {
            DependencyManager.getInstance().fireEvent(taskList, ManagedObjectEventType.MODIFY);
        }
    }

    private void removeMissingTasks(TaskList taskList) {
        for (String taskName : taskList.getTaskReferenceNames()) {
            if (getTask(taskName) == null)
                taskList.removeTaskReferenceName(taskName);
        }
    }

    /**
     * Method to remove a existing TaskList
     *
     * @param name
     *            name of the taskList to remove
     *
     * @throws ManagerException
     *             if there is a problem removing the taskList
     * @throws DependencyException
     *             if there is a dependency problem removing the taskList
     */
    @ManagedOperation
    public synchronized void removeTaskList(String name) throws ManagerException, DependencyException {
        // The list is fetched before removal, since afterwards its task names could no longer be
        // read. Its tasks are removed with it. A dependency failure on one task is logged and the
        // rest continue, while a ManagerException propagates.
        TaskList cfgObj = getTaskList(name);
        removeObject(TASK_LISTS_KEY, name);
        if (cfgObj != null) {
            for (String taskName : cfgObj.getTaskReferenceNames()) {
                try {
                    removeTask(taskName);
                } catch (DependencyException e) {
                    systemLog.warning("TASK_LIST_MGR_UNABLE_TO_REMOVE_TASK", taskName, e);
                }
            }
        }
        taskListProcessor.invalidate(name);
    }

    /**
     * Method to return the currently available set of TaskLists
     *
     * @return Array of TaskList objects
     */
    @ManagedOperation
    public synchronized TaskList[] getTaskLists() {
        return listObjects(TASK_LISTS_KEY, false, EMPTY_TASK_LISTS);
    }

    /**
     * Method to return the TaskList names
     *
     * @return an array of String references for each TaskList
     */
    public synchronized String[] getTaskListNames() {
        return listNames(TASK_LISTS_KEY, false);
    }

    /**
     * Method to create a new TaskList with a unique name
     *
     * @return new unique TaskList
     */
    @ManagedOperation
    public synchronized TaskList createTaskList() {
        return createTaskList(null);
    }

    /**
     * Method to create a new TaskList with a unique name based upon the
     * requested name
     *
     * @param name
     *            optional name to base generated name off of
     *
     * @return new unique TaskList
     */
    @ManagedOperation
    public synchronized TaskList createTaskList(String name) {
        TaskList cfgObj = new TaskList();
        try {
            String displayName = (name == null) ? generateDefaultTaskListName() : uniqueTaskListName(name);
            cfgObj.setReferenceName(displayName);
            cfgObj.setDisplayName(displayName);
            // If the configured default document is gone, lists fall back to SoapDocument.xml,
            // which document loading recreates when missing.
            String docName = getDocumentSettings().getDefaultDocument();
            if (getDocument(docName) == null) {
                docName = "SoapDocument.xml";
            }
            cfgObj.setSampleDocument(docName);
            cfgObj.setEnabled(true);
        } catch (ValidationException e) {
            e.printStackTrace();
        }
        return cfgObj;
    }

    private synchronized String generateDefaultTaskListName() {
        return uniqueTaskListName(ResourceBundleWrapper.LOGGING.getString("TASK_LIST_MGR_TASK_DISPLAY_NAME"));
    }

    /**
     * Method to return a unique TaskList reference name based upon the name
     * suggested
     *
     * @param suggestedName
     *            The suggested name of the TaskList
     *
     * @return A unique TaskList reference name
     */
    public synchronized String uniqueTaskListName(final String suggestedName) {
        // Suggestions over 80 characters are discarded for the localized default name. Otherwise
        // digits are appended from 2 upward: "Orders" taken gives "Orders2", then "Orders3".
        String suggestedCheckedName = suggestedName;
        if (suggestedCheckedName.length() > 80)
            return generateDefaultTaskListName();
        int count = 2;
        while (getTaskList(suggestedCheckedName) != null) {
            suggestedCheckedName = suggestedName + count;
            count++;
        }
        return suggestedCheckedName;
    }

    /**
     * Method returning a configured Task
     *
     * @param name
     *            Name of the Task
     *
     * @return Returns the Task or null if it does not exist
     */
    @ManagedOperation
    public synchronized AbstractTask getTask(String name) {
        return (AbstractTask) getObject(DEFAULT_TASKS_KEY, name);
    }

    @ManagedOperation
    public synchronized AbstractTask[] getTasks() {
        return listObjects(DEFAULT_TASKS_KEY, false, new AbstractTask[0]);
    }

    /**
     * Method to return configured Task names
     *
     * @return String array containing the set of configured Task names
     */
    public synchronized String[] getTaskNames() {
        return listNames(DEFAULT_TASKS_KEY, false);
    }

    /**
     * Method to add a new Task
     *
     * @param task
     *            AbstractTask to create
     *
     * @throws ManagerException
     *             Thrown if the Task providers report an error when creating
     *             the Task
     */
    @ManagedOperation
    public synchronized void addTask(AbstractTask task) throws ManagerException {
        normalizeTask(task);
        addObject(DEFAULT_TASKS_KEY, task);
    }

    /**
     * Method modifying an existing Task
     *
     * @param task
     *            The Task to modify
     *
     * @throws ManagerException
     *             Thrown if the Task providers report an error when modifying
     *             the Task
     */
    @ManagedOperation
    public synchronized void modifyTask(AbstractTask task) throws ManagerException {
        normalizeTask(task);
        modifyObjectQuietly(DEFAULT_TASKS_KEY, task);
        try {
            // Both the owning list's cached copy and the task's own cache are cleared, because a
            // cached list would otherwise keep running the old task settings.
            taskListProcessor.invalidate(task.getTaskListReferenceName());
            task.flushCache();
        } finally {
            DependencyManager.getInstance().fireEvent(task, ManagedObjectEventType.MODIFY);
        }
    }

    /**
     * Method to delete an existing configured Task
     *
     * @param referenceName
     *            Name of Task to delete
     *
     * @throws ManagerException
     *             Thrown if the Task providers report an error when deleting
     *             the Task
     */
    @ManagedOperation
    public synchronized void removeTask(String referenceName) throws ManagerException, DependencyException {
        removeObject(DEFAULT_TASKS_KEY, referenceName);
    }

    /**
     * @return The document settings
     */
    @ManagedOperation
    public synchronized DocumentSettings getDocumentSettings() {
        return (DocumentSettings) getObject(DOC_SETTINGS_KEY, "DocumentSettings");
    }

    private synchronized void saveDocumentSettings(DocumentSettings cfgObj) throws ManagerException {
        addObject(DOC_SETTINGS_KEY, cfgObj);
    }

    /**
     * @param cfgObj
     *            The document settings
     * @throws ManagerException
     *             if there is a problem persisting the document settings
     */
    @ManagedOperation
    public synchronized void modifyDocumentSettings(DocumentSettings cfgObj) throws ManagerException {
        modifyObject(DOC_SETTINGS_KEY, cfgObj);
    }

    /**
     * Generates the first available task name based upon the suggested name
     *
     * @param name
     *            Suggested name for the task
     *
     * @return The first available task name based upon the suggested name
     */
    public synchronized String uniqueTaskName(String name) {
        // On a clash the base is cut so the counter still fits within 80 characters. For count 2
        // the budget is 79 characters plus "2", and for count 10 it is 78 plus "10". For example,
        // "Check" taken gives "Check2", then "Check3".
        String checkedName = truncateName(name);
        int count = 2;
        while (getTask(checkedName) != null) {
            int max = 80 - digitCount(count);
            checkedName = StringUtils.abbreviate(max, name, "") + count;
            count++;
        }
        return checkedName;
    }

    /**
     * Method to truncate a task name if it is too long
     *
     * @param name
     *            The name to be truncated
     *
     * @return A name that is truncated if necessary
     */
    public static String truncateName(String name) {
        // Names are always trimmed. Names of 80 characters or more are abbreviated to 80 with no
        // suffix and trimmed again, because the cut can leave trailing spaces.
        String trimmedName = name.trim();
        if (trimmedName.length() >= 80) {
            return StringUtils.abbreviate(80, trimmedName, "").trim();
        }
        return trimmedName;
    }

    /**
     * Method to determine how many digits the provided base 10 number contains.
     * This is used for naming.
     *
     * @param number
     *            The number of interest
     *
     * @return The number of digits the number contains in base 10
     */
    private int digitCount(int number) {
        return Integer.toString(number).length();
    }

    /**
     * Method to generate the first available document name based upon the
     * suggested name
     *
     * @param name
     *            Suggested name for the document
     *
     * @return The first available name based upon the suggested name
     */
    public synchronized String uniqueDocumentName(final String name) {
        // Same scheme as task list names, but an over-long suggestion restarts from "Document",
        // e.g. "Document2".
        String checkedName = name;
        if (checkedName.length() > 80)
            return uniqueDocumentName("Document");
        int count = 2;
        while (getDocument(checkedName) != null) {
            checkedName = name + count;
            count++;
        }
        return checkedName;
    }

    /**
     * Method to evaluate whether or not the provided document matches the
     * identify criteria
     *
     * @param document
     *            Document that is to be tested
     * @param identify
     *            Identify against which to test the provided document
     *
     * @return true if the provided document matches the provided Identify
     *         construct
     *
     * @throws DataFunnelExportException
     *             Thrown if there is a transformation error in creating the
     *             DataFunnel constructed around the provided document
     */
    public boolean matchesDocument(final byte[] document, Identify identify) throws DataFunnelExportException, JaxenException {
        return matchesIdentify(new DataFunnel(document, null), new ProcessState(), identify);
    }

    /**
     * Method to evaluate whether or not the incoming request, as represented
     * by the provided document, matches that TaskList's initiator Identify
     *
     * @param funnel
     *            DataFunnel around which the data congregates
     * @param tl
     *            Process state under which context the process is running
     * @param taskList
     *            TaskList for which to evaluate whether or not the initiator
     *            Identify matches the provided document
     *
     * @return true if the incoming request matches the initiator Identify
     * @throws DataFunnelExportException
     *             Thrown if there is a transformation error while accessing the
     *             DataFunnel
     * @throws JaxenException
     *             Thrown if there is a transformation error while making an
     *             XPath or XML call
     */
    public boolean matchesTaskList(DataFunnel funnel, ProcessState tl, TaskList taskList) throws DataFunnelExportException, JaxenException {
        // The initiator is the first task. Resolved tasks are preferred, and otherwise the first
        // reference name is looked up. A list with no tasks matches everything. So does a list
        // whose first task is not an Identify, including a first reference naming a task that does
        // not exist.
        AbstractTask initiatorTask = null;
        boolean identifyMatch = false;
        List tasks = taskList.getTasks();
        if (tasks == null || tasks.isEmpty()) {
            String[] referenceNames = taskList.getTaskReferenceNames();
            if (!(referenceNames.length == 0)) {
                initiatorTask = getTask(referenceNames[0]);
            } else {
                identifyMatch = true;
            }
        } else {
            initiatorTask = (AbstractTask) tasks.get(0);
        }
        if (!identifyMatch) {
            if (initiatorTask instanceof Identify) {
                identifyMatch = matchesIdentify(funnel, tl, (Identify) initiatorTask);
            } else
                identifyMatch = true;
        }
        return identifyMatch;
    }

    /**
     * Method to evaluate whether or not the incoming request, as represented
     * by the provided document, matches the provided Identify
     *
     * @param funnel
     *            DataFunnel around which the data congregates
     * @param processState
     *            Process state under which context the process is running
     * @param identify
     *            Identify against which the provided document is to be
     *            evaluated
     *
     * @return true if the incoming request matches the initiator Identify
     * @throws DataFunnelExportException
     *             Thrown if there is a transformation error while accessing the
     *             DataFunnel
     * @throws JaxenException
     *             Thrown if there is a transformation error while making an
     *             XPath or XML call
     */
    public boolean matchesIdentify(DataFunnel funnel, ProcessState processState, Identify identify) throws DataFunnelExportException, JaxenException {
        return identify.matches(funnel, processState);
    }

    /**
     * Prefixes the namespace to the task or tasklist if not already prefixed.
     *
     * @param namespace
     *            The namespace for resolving conflicts.
     * @param resourceName
     *            The name of the resource.
     * @return The qualified name
     */
    public static final String qualifyReferenceName(String namespace, String resourceName) {
        // The check is "contains anywhere", not "starts with". ("Orders", "Validate") gives
        // "Orders-Validate". ("Orders", "MyOrdersTask") is returned unchanged.
        if (resourceName.contains(namespace))
            return resourceName;
        return String.format("%s-%s", namespace, resourceName);
    }

    /**
     * Create a task list group
     *
     * @param displayName
     *            The display name
     * @param taskListIds
     *            The task list IDs
     * @param hidden
     *            true if this task list group is hidden; false otherwise
     * @return The task list group
     * @throws ManagerException
     *             Thrown if there is a problem getting the reference name for
     *             the task list group
     */
    @ManagedOperation
    public TaskListGroup createTaskListGroup(String displayName, String[] taskListIds, boolean hidden) throws ManagerException {
        // Builds the group without persisting it, so the caller must add it. A display name that
        // cannot be used falls back to a generated name, and a null id array is treated as empty.
        TaskListGroup taskListGroup = new TaskListGroup();
        String name = ManagedObjectSupport.generateNameFrom(TaskListGroup.class, displayName);
        try {
            taskListGroup.setDisplayName(name);
            taskListGroup.setReferenceName(name);
        } catch (ValidationException ex) {
            try {
                name = ManagedObjectSupport.generateName(TaskListGroup.class);
                taskListGroup.setDisplayName(name);
                taskListGroup.setReferenceName(name);
            } catch (ValidationException e1) {
                e1.printStackTrace();
            }
        }
        if (taskListIds == null) {
            taskListIds = new String[0];
        }
        taskListGroup.setPseudoTaskListGroup(TaskListGroup.convertToPseudoTaskListGroup(taskListIds));
        taskListGroup.setHidden(hidden);
        return taskListGroup;
    }

    // Only tasks whose back-reference differs are saved, so reloading unchanged data writes
    // nothing. Save failures are ignored.
    private void propagateTaskListReference(ManagedObject[] managedObjects) {
        for (ManagedObject managedObject : managedObjects) {
            TaskList taskList = (TaskList) managedObject;
            String taskListReferenceName = taskList.getReferenceName();
            String[] taskNames = taskList.getTaskReferenceNames();
            for (String taskName : taskNames) {
                AbstractTask task = getTask(taskName);
                if (task != null) {
                    if (!taskListReferenceName.equals(task.getTaskListReferenceName())) {
                        task.setTaskListReferenceName(taskListReferenceName);
                        try {
                            modifyTask(task);
                        } catch (ManagerException e) {
                            // ignored
                        }
                    }
                }
            }
        }
    }

    private void normalizeTasks(ManagedObject[] managedObjects) {
        for (ManagedObject mo : managedObjects) {
            if (mo instanceof AbstractTask) {
                AbstractTask task = (AbstractTask) mo;
                normalizeTask(task);
            }
        }
    }

    // Each branch moves legacy fields into their current form and then empties the legacy source.
    // Because of that, a second call finds nothing to convert and leaves the task unmarked. Only
    // the first matching branch runs.
    private final void normalizeTask(AbstractTask task) {
        if (task instanceof Validation) {
            Validation vt = (Validation) task;
            XPath[] elements = vt.getXPaths();
            if (elements.length > 0) {
                vt.setMarkedToBeSaved(true);
                for (XPath element : elements) {
                    vt.addValidationElement(new ValidationElement(element));
                }
                vt.setXPaths(new XPath[0]);
            }
        } else if (task instanceof ProtocolHeaderMapper) {
            ProtocolHeaderMapper mapper = (ProtocolHeaderMapper) task;
            if (!mapper.getMapHeaderElements().isEmpty()) {
                mapper.setMarkedToBeSaved(true);
                convertMapHeaderElements(mapper);
            }
        } else if (task instanceof Match) {
            Match match = (Match) task;
            if (!match.getPolicyNames().isEmpty()) {
                match.setMarkedToBeSaved(true);
                populateHeaderFilters(match);
            }
        } else if (task instanceof QueryDataSource) {
            QueryDataSource qds = (QueryDataSource) task;
            // Tasks loaded without the compatibility flag are switched into single-result-set
            // compatibility mode once. After that the flag counts as set and is left alone.
            if (!qds.isSingleResultSetCompatibilityModeFlagSet()) {
                qds.setSingleResultSetCompatibilityMode(true);
                qds.setMarkedToBeSaved(true);
            }
        }
    }

    public final TaskList copyTaskListById(final String relatedTaskListName, final String copyTaskListName) throws ManagerException, ValidationException {
        // The source list is looked up by name, and the copy is stored under the second name.
        return copyTaskList(copyTaskListName, getTaskList(relatedTaskListName));
    }

    /**
     * Copy a task list and its dependant tasks.
     *
     * @param copyTaskListName
     *            The name for the new cloned list.
     * @param relatedTaskList
     *            The task list to be cloned.
     * @return The copied tasklist
     * @throws ManagerException
     *             Thrown if there is a problem updating the manager
     * @throws ValidationException
     *             Thrown if there is a problem with one of the tasks validation
     */
    public TaskList copyTaskList(final String copyTaskListName, final TaskList relatedTaskList) throws ManagerException, ValidationException {
        // Every task is copied and renamed for the new list, so the copy shares no task with the
        // source. When the copy name equals the source name, the existing list is modified in
        // place and ends up pointing at the new copies.
        TaskList copiedTaskList = relatedTaskList.clone();
        String[] relatedListTaskReferenceNames = relatedTaskList.getTaskReferenceNames();
        String[] copiedListTaskTaskReferenceNames = new String[relatedListTaskReferenceNames.length];
        for (int i = 0; i < relatedListTaskReferenceNames.length; i++) {
            AbstractTask relatedTask = getTask(relatedListTaskReferenceNames[i]);
            if (relatedTask != null)
                copiedListTaskTaskReferenceNames[i] = copyTask(copyTaskListName, relatedTask);
        }
        copiedTaskList.setReferenceName(copyTaskListName);
        copiedTaskList.setDisplayName(copyTaskListName);
        copiedTaskList.setTaskReferenceNames(Arrays.stream(copiedListTaskTaskReferenceNames).filter(Objects::nonNull).toArray(String[]::new));
        if (copyTaskListName.equals(relatedTaskList.getReferenceName()))
            modifyTaskList(copiedTaskList);
        else {
            addTaskList(copiedTaskList);
        }
        return copiedTaskList;
    }

    /**
     * Copy a task and add prefix of taskListName to its name
     *
     * @param taskListName
     *            The task list name
     * @param task
     *            The task
     * @return The name of the new Task
     * @throws ValidationException
     *             Thrown if there is a problem with the tasks validation
     * @throws ManagerException
     *             Thrown if there is a problem updating the manager
     */
    String copyTask(String taskListName, AbstractTask task) throws ValidationException, ManagerException {
        // The copy gets a unique name derived from the list name and the display name, e.g. list
        // "Orders" and task "Validate" give "Orders-Validate", or "Orders-Validate2" if that is
        // taken. It is owned by the given list.
        AbstractTask copy = task.clone();
        String name = uniqueTaskName(qualifyReferenceName(taskListName, task.getDisplayName()));
        copy.setReferenceName(name);
        copy.setTaskListReferenceName(taskListName);
        addTask(copy);
        return name;
    }

    // Each policy name becomes a header filter typed by the policy's mode: 0 gives DOCUMENT, 1
    // gives ELEMENTS and 4 gives QUERY. Policies that cover attachments get a second,
    // attachment-typed filter. Policies with any other mode produce no filter, yet all names are
    // cleared afterwards.
    private static void populateHeaderFilters(Match match) {
        FilterManager filterManager = FilterManager.getInstance();
        List headerFilters = match.getHeaderFilters();
        List policyNames = match.getPolicyNames();
        for (Object o : policyNames) {
            String policyName = (String) o;
            RegexFilterPolicy policy = filterManager.getRegexFilterPolicy(policyName);
            int regexFilterPolicyMode = policy.getMode();
            MatchHeaderFilter filter = new MatchHeaderFilter();
            IdentifyHeaderCondition.ValueType value = null;
            IdentifyHeaderCondition.ValueType attachmentValue = null;
            switch(regexFilterPolicyMode) {
                case 0:
                    value = IdentifyHeaderCondition.ValueType.DOCUMENT;
                    attachmentValue = IdentifyHeaderCondition.ValueType.ATTACHMENTS;
                    break;
                case 1:
                    value = IdentifyHeaderCondition.ValueType.ELEMENTS;
                    attachmentValue = IdentifyHeaderCondition.ValueType.ATTACHMENT_ELEMENTS;
                    break;
                case 4:
                    value = IdentifyHeaderCondition.ValueType.QUERY;
                    attachmentValue = IdentifyHeaderCondition.ValueType.ATTACHMENT_ELEMENTS;
                    break;
                default:
                    continue;
            }
            filter.setFilterType(value);
            filter.setPolicyName(policyName);
            headerFilters.add(filter);
            if (policy.isAttachments()) {
                filter = new MatchHeaderFilter();
                filter.setFilterType(attachmentValue);
                filter.setPolicyName(policyName);
                headerFilters.add(filter);
            }
        }
        policyNames.clear();
    }

    // TO_HEADER maps the attribute or constant to the header. Any other direction maps the header
    // to the attribute. The legacy elements are cleared so the conversion happens once.
    private static void convertMapHeaderElements(ProtocolHeaderMapper mapper) {
        ProtocolHeaderMapper.MappingDirection mappingDirection = mapper.getMappingDirection();
        ProtocolHeaderMapper.AttributeType attributeType = mapper.getAttributeType();
        List mapHeaderElements = mapper.getMapHeaderElements();
        List entries = mapper.getEntries();
        for (Object o : mapHeaderElements) {
            MapHeaderElement element = (MapHeaderElement) o;
            String headerName = element.getHeaderName();
            String attributeName = element.getAttributeNameOrValue();
            ProtocolHeaderMapperEntry entry = new ProtocolHeaderMapperEntry();
            if (mappingDirection == ProtocolHeaderMapper.MappingDirection.TO_HEADER) {
                entry.setSourceType(toValueType(attributeType));
                entry.setSourceName(attributeName);
                entry.setTargetType(IdentifyHeaderCondition.ValueType.HEADER);
                entry.setTargetName(headerName);
            } else {
                entry.setSourceType(IdentifyHeaderCondition.ValueType.HEADER);
                entry.setSourceName(headerName);
                entry.setTargetType(toValueType(attributeType));
                entry.setTargetName(attributeName);
            }
            entries.add(entry);
        }
        mapHeaderElements.clear();
        mapper.setMapHeaderElements(mapHeaderElements);
        mapper.setEntries(entries);
    }

    // Only X509_ATTRIBUTE and CONSTANT keep their own type. Every other attribute type maps to
    // ATTRIBUTE.
    private static IdentifyHeaderCondition.ValueType toValueType(ProtocolHeaderMapper.AttributeType attributeType) {
        IdentifyHeaderCondition.ValueType type;
        switch(attributeType) {
            case X509_ATTRIBUTE:
                type = IdentifyHeaderCondition.ValueType.X509_ATTRIBUTE;
                break;
            case CONSTANT:
                type = IdentifyHeaderCondition.ValueType.CONSTANT;
                break;
            default:
                type = IdentifyHeaderCondition.ValueType.ATTRIBUTE;
                break;
        }
        return type;
    }

    // Runs on a cached pool, which creates threads on demand with no upper bound. execute shuts
    // this pool down along with the manager.
    public <V> Future<V> submitTask(Callable<V> task) {
        return executorService.submit(task);
    }

    /**
     * Replace a task in a task list with the provided task
     *
     * @param taskList
     *            The task list whose element is to be replaced
     * @param task
     *            The task used to replace the task with the provided
     *            reference name
     * @param emulationElementReferenceName
     *            The qualified task name for the element to be replaced
     * @param taskDisplayName
     *            The task display name used in conjunction with the task list's
     *            key to generate a qualified task name
     *
     * @throws com.ralreza.server.DependencyException
     *             Thrown if there is a problem removing the previous element
     * @throws com.ralreza.server.ManagerException
     *             Thrown if there is a problem persisting the new task
     * @throws ValidationException
     *             Thrown if there is a validation error with the provided task
     */
    public void replaceTask(TaskList taskList, AbstractTask task, String emulationElementReferenceName, String taskDisplayName) throws ValidationException, ManagerException, DependencyException {
        // The order matters. The new task must exist before the list references it, because
        // modifyTaskList drops references to missing tasks. The old task is removed only after the
        // persisted list no longer points at it. Every occurrence of the replaced name in the list
        // is swapped.
        task.setReferenceName(uniqueTaskName(qualifyReferenceName(taskList.getReferenceName(), taskDisplayName)));
        addTask(task);
        String[] referenceNames = taskList.getTaskReferenceNames();
        for (int i = 0; i < referenceNames.length; i++) {
            if (emulationElementReferenceName.equals(referenceNames[i])) {
                referenceNames[i] = task.getReferenceName();
            }
        }
        modifyTaskList(taskList);
        removeTask(emulationElementReferenceName);
    }
}
