/*
 * Holds the settings of a scheduled run: the stored document to send, the request and response
 * processes around it, the remote policy and path, and the schedule. Setters never store null:
 * strings become empty, enum-typed values fall back to their defaults and the day set is copied.
 * When usePeriod is true, the period and time unit set the schedule; otherwise the time of day,
 * interval and days do. clone copies the day set so the copy can be edited on its own.
 */
package com.ralreza.server.gateway;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.repository.Interval;
import com.ralreza.util.StringUtils;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Runs a stored document through a request process, a remote policy and a response process on a
 * schedule: either every period, or at a time of day on the days of an interval (as backups do).
 * {@link GatewayManager} keeps the policies and their timer tasks.
 */
@ObjectType(displayKey = "SCHEDULED_POLICY_TYPE")
public class ScheduledPolicy extends AbstractManagedObject
{
    private boolean _enabled = false;
    private String _document = "";
    private String _requestProcessName = "";
    private ProcessType _requestProcessType = ProcessType.TASK_LIST;
    private String _responseProcessName = "";
    private ProcessType _responseProcessType = ProcessType.TASK_LIST;
    private String _remotePolicy = "";
    private String _remotePath = "";
    private boolean _usePeriod = true;
    /**
     * With the default unit of MINUTES, a new policy has a period of 60 minutes, that is, one
     * hour.
     */
    private long _period = 60;
    private TimeUnit _timeUnit = TimeUnit.MINUTES;
    private String _time = Interval.DEFAULT_TIME;
    private Interval _interval = Interval.DAILY;
    /**
     * A TreeSet keeps the days sorted in ascending order and drops duplicates; for example, adding
     * 3, 1 and 3 leaves [1, 3].
     */
    private Set<Integer> _days = new TreeSet<>();

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    /**
     * @return the name of the stored document sent on each run
     */
    public String getDocument()
    {
        return _document;
    }

    public void setDocument(String document)
    {
        _document = StringUtils.nullToEmpty(document);
    }

    public String getRequestProcessName()
    {
        return _requestProcessName;
    }

    public void setRequestProcessName(String requestProcessName)
    {
        _requestProcessName = StringUtils.nullToEmpty(requestProcessName);
    }

    public ProcessType getRequestProcessType()
    {
        return _requestProcessType;
    }

    public void setRequestProcessType(ProcessType requestProcessType)
    {
        // A null type falls back to TASK_LIST, the same value the field starts with, instead of
        // being stored.
        _requestProcessType = requestProcessType == null ? ProcessType.TASK_LIST : requestProcessType;
    }

    public String getResponseProcessName()
    {
        return _responseProcessName;
    }

    public void setResponseProcessName(String responseProcessName)
    {
        _responseProcessName = StringUtils.nullToEmpty(responseProcessName);
    }

    public ProcessType getResponseProcessType()
    {
        return _responseProcessType;
    }

    public void setResponseProcessType(ProcessType responseProcessType)
    {
        _responseProcessType = responseProcessType == null ? ProcessType.TASK_LIST : responseProcessType;
    }

    /**
     * @return the name of the remote policy the document is sent to; empty sends nothing
     */
    @DependsOn(type = AbstractRemotePolicy.class, dependencyType = DependencyType.STRONG)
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

    /**
     * @return true to run every period, false to run at the time of day on the interval's days
     */
    public boolean isUsePeriod()
    {
        return _usePeriod;
    }

    public void setUsePeriod(boolean usePeriod)
    {
        _usePeriod = usePeriod;
    }

    public long getPeriod()
    {
        return _period;
    }

    public void setPeriod(long period) throws ValidationException
    {
        // Zero and negative periods are rejected and the old period stays; no upper bound is
        // checked.
        if (period <= 0)
        {
            throw new ValidationException("The period must be greater than zero: " + period);
        }
        _period = period;
    }

    public TimeUnit getTimeUnit()
    {
        return _timeUnit;
    }

    public void setTimeUnit(TimeUnit timeUnit)
    {
        _timeUnit = timeUnit == null ? TimeUnit.MINUTES : timeUnit;
    }

    /**
     * @return the time of day, "HH:mm"
     */
    public String getTime()
    {
        return _time;
    }

    public void setTime(String time) throws ValidationException
    {
        // The pattern allows a one- or two-digit hour from 0 to 23 and a two-digit minute, so
        // "7:05" and "23:59" pass while "24:00" and "7:5" are rejected.
        if (time == null || !time.matches("([01]?\\d|2[0-3]):[0-5]\\d"))
        {
            throw new ValidationException("The time must have the form HH:mm: " + time);
        }
        // The value is stored exactly as given, so "7:05" is not padded to "07:05".
        _time = time;
    }

    public Interval getInterval()
    {
        return _interval;
    }

    public void setInterval(Interval interval)
    {
        _interval = interval == null ? Interval.DAILY : interval;
    }

    /**
     * @return the days of the week (1 is Sunday) or of the month (32 is the last day) to run on
     */
    public Set<Integer> getDays()
    {
        // The live set is returned, so changes made through it reach this policy.
        return _days;
    }

    public void setDays(Set<Integer> days)
    {
        // The argument is copied into a new TreeSet, so later changes to the caller's set have no
        // effect and the days always come back sorted.
        _days = days == null ? new TreeSet<>() : new TreeSet<>(days);
    }

    /**
     * The copy gets its own set of days.
     */
    @Override
    public ScheduledPolicy clone()
    {
        ScheduledPolicy clone = (ScheduledPolicy) super.clone();
        // The other fields are shared with the original; the day set is the only collection field,
        // so it alone is copied.
        clone._days = new TreeSet<>(_days);
        return clone;
    }
}
