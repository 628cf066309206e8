/*
 * A managed load-test definition that holds the document, an optional task list, the remote policy
 * and path, the client count, the run mode and its limit. The string setters turn null into an
 * empty string and the run mode setter turns null into TIME, so these getters never return null.
 * The numeric setters store their values as given.
 */
package com.ralreza.server.testing;

import com.ralreza.server.AbstractManagedObject;
import com.ralreza.util.StringUtils;

/**
 * A load test: the stored document to send (optionally run through a task list first), the
 * remote policy and path to send it with, the number of virtual clients, and whether the test runs
 * for a time (in seconds) or a number of iterations per client. {@link PerformanceManager} keeps
 * the tests; {@link PerformanceRunner} runs them.
 */
public class PerformancePolicy extends AbstractManagedObject
{
    /** How long a test runs. */
    public enum RunMode
    {
        /** For the duration, in seconds. */
        TIME,
        /** For the number of iterations of each client. */
        ITERATIONS
    }

    /**
     * Every string field starts empty, and the setters keep it that way for null, so an empty
     * string stands for unset.
     */
    private String _document = "";
    private String _taskList = "";
    private String _remotePolicy = "";
    private String _remotePath = "";
    /**
     * New tests default to one client running for 10 seconds; the iterations count applies only
     * once the mode is ITERATIONS.
     */
    private int _virtualClients = 1;
    private RunMode _runMode = RunMode.TIME;
    private int _duration = 10;
    private int _iterations = 1;

    /**
     * @return the name of the stored document to send.
     */
    public String getDocument()
    {
        return _document;
    }

    public void setDocument(String document)
    {
        _document = StringUtils.nullToEmpty(document);
    }

    /**
     * @return the id of the task list the document is run through first; empty for none.
     */
    public String getTaskList()
    {
        return _taskList;
    }

    public void setTaskList(String taskList)
    {
        _taskList = StringUtils.nullToEmpty(taskList);
    }

    public String getRemotePolicy()
    {
        return _remotePolicy;
    }

    public void setRemotePolicy(String remotePolicy)
    {
        _remotePolicy = StringUtils.nullToEmpty(remotePolicy);
    }

    public String getRemotePath()
    {
        return _remotePath;
    }

    public void setRemotePath(String remotePath)
    {
        _remotePath = StringUtils.nullToEmpty(remotePath);
    }

    public int getVirtualClients()
    {
        return _virtualClients;
    }

    public void setVirtualClients(int virtualClients)
    {
        // No range check is made, so zero or negative counts are stored unchanged.
        _virtualClients = virtualClients;
    }

    public RunMode getRunMode()
    {
        return _runMode;
    }

    public void setRunMode(RunMode runMode)
    {
        // Falling back to TIME keeps the mode from ever being null.
        _runMode = runMode == null ? RunMode.TIME : runMode;
    }

    /**
     * @return the duration of a TIME test, in seconds.
     */
    public int getDuration()
    {
        return _duration;
    }

    public void setDuration(int duration)
    {
        _duration = duration;
    }

    /**
     * @return the iterations of each client in an ITERATIONS test.
     */
    public int getIterations()
    {
        return _iterations;
    }

    public void setIterations(int iterations)
    {
        _iterations = iterations;
    }

    @Override
    public PerformancePolicy clone()
    {
        // All fields are strings, ints or an enum, none of them mutable, so the copy from
        // super.clone shares nothing that can change.
        return (PerformancePolicy) super.clone();
    }
}
