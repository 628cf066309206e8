/*
 * Base for the tasks of a task list: it keeps the settings every task shares, namely the enabled
 * flag, the on-error mode, the error template name and the name of the owning task list, and
 * leaves the work itself to execute in subclasses. Equality and hashing are built from these
 * settings plus the reference and display names. The link methods turn the owning list's name and
 * this task's reference name into URL parameters.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.Template;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.Linkable;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Represents a task to perform on some data.
 */
@ListLink(url=AbstractTask.LIST_LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "task.png")
public abstract class AbstractTask extends AbstractManagedObject implements Linkable {
    public static final String LIST_LINK_URL = "/showTaskList.do?referenceName=%s";
    private boolean _enabled;
    /**
     * Always 0 or 1 once set through setOnError; 0 by default.
     */
    private int _onError;
    private String _taskListReferenceName;
    private String _strErrorTemplate = "";

    protected AbstractTask() {
    }

    public abstract String getTaskName();

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public int getOnError() {
        return _onError;
    }

    public void setOnError(int onError) {
        try {
            // A value other than 0 or 1, for example 2, makes checkOnError throw; this surfaces as
            // IllegalArgumentException and leaves the old value in place.
            checkOnError(onError);
        } catch (TaskParserException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        _onError = onError;
    }

    public final String getTaskListReferenceName() {
        return _taskListReferenceName;
    }

    public final void setTaskListReferenceName(String strTaskListReferenceName) {
        _taskListReferenceName = strTaskListReferenceName;
    }

    @DependsOn(type = Template.class)
    public String getErrorTemplateName() {
        return _strErrorTemplate;
    }

    public void setErrorTemplateName(String strErrorTemplate) {
        // Null is ignored, so the old name stays and getErrorTemplateName never returns null,
        // which equals relies on.
        if (strErrorTemplate != null) {
            _strErrorTemplate = strErrorTemplate;
        }
    }

    /**
     * Checks the supplied handle on error setting.
     * 
     * @param onError
     *            on error setting
     * @throws TaskParserException
     *             if the supplied value is invalid
     */
    private static void checkOnError(final int onError) throws TaskParserException {
        if (!(onError == 0 || onError == 1)) {
            throw new TaskParserException(ResourceBundleWrapper.LOGGING.getString("TL_INVALID_ON_ERROR", onError));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AbstractTask)) {
            return false;
        }

        AbstractTask rhs = (AbstractTask) o;
        // The task list name is not compared, so equal tasks in two lists match; hashCode uses the
        // same five values, keeping it consistent with this test.
        return rhs.getReferenceName().equals(getReferenceName()) && rhs.getDisplayName().equals(getDisplayName())
                && rhs.getErrorTemplateName().equals(getErrorTemplateName()) && rhs._enabled == _enabled
                && rhs._onError == _onError;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getReferenceName(), getDisplayName(), _enabled, _onError, _strErrorTemplate);
    }

    public abstract boolean supportsStreaming();

    /**
     * Performs this task on the data of the funnel.
     *
     * @param funnel the data to process
     * @param state the state of the running request
     * @throws ProcessException if the task fails
     * @throws ConstraintException if a constraint of the request is broken
     */
    public abstract void execute(DataFunnel funnel, ProcessState state) throws ProcessException, ConstraintException;

    /**
     * Determines if this task is an identify task.
     * 
     * @return true if this task is an identify task
     */
    public boolean isIdentify() {
        return false;
    }

    @Override
    protected void validateName(String name) {
        // task names are not validated
    }

    @Override
    @XmlTransient
    public String getReferenceName() {
        return super.getReferenceName();
    }

    @Override
    @XmlTransient
    public String getDisplayName() {
        return super.getDisplayName();
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        Map<String, String> map = super.getDisplayParameterMap();
        // Adds two rows to the inherited map: enabled shown as yes or no, and the task type from
        // the subclass's getTaskName, which may be null.
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ENABLED"), LogUtils.yesNo(isEnabled()));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_TYPE"), getTaskName());
        return map;
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    protected void flushCache() {

    }

    @Override
    public AbstractTask clone() {
        return (AbstractTask) super.clone();
    }

    @Override
    public String[] getLinkParams() {
        // Returns two values: the owning list's reference name, and the id ProcessDisplay.idFor
        // returns for that list and this task's reference name, as decimal text.
        String strTaskListReferenceName = getTaskListReferenceName();
        return new String[] { strTaskListReferenceName,
                Integer.toString(ProcessDisplay.idFor(strTaskListReferenceName, getReferenceName())) };
    }

    @Override
    public String getListParam() {
        return getTaskListReferenceName();
    }

    /**
     * Returns false here; subclasses that refer to task list groups can override it.
     */
    public boolean referencesTaskListGroup(String groupName) {
        return false;
    }
}
