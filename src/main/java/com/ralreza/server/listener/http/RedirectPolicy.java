/*
 * A settings bean of four parallel groups, one per outcome: each group has a redirect flag, a
 * target URI, a use-Host flag and a process name and type, and two shared fields say whether and
 * under which query parameter the original URI is added. The getters and setters only store and
 * return values; nothing here builds a location, checks a URI or ties a flag to a non-null URI.
 * Each process type starts as TASK_LIST_GROUP and its setter turns null back into that default,
 * while the other fields may be null.
 */
package com.ralreza.server.listener.http;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.process.task.ProcessType;

/**
 * Where an HTTP listener sends the browser when no credentials are given, when authentication
 * fails or succeeds, and when processing ends in an error. Each case has its own location, may
 * take the host of the request's Host header and may name a process whose identifier is added to
 * the location.
 */
@ObjectType( displayKey = "REDIRECT_POLICY_TYPE" )
public class RedirectPolicy extends AbstractManagedObject
{
    /** Whether the client is redirected when no credentials are given. */
    private boolean _redirectNoCredentials;
    /** Where the client is sent when no credentials are given. */
    private String _noCredentialsUri;
    /** Whether the host of the request's Host header is used for that location. */
    private boolean _useHostOnNoCredentials;
    /** The process whose identifier is added to that location, if any. */
    private String _processNameOnNoCredentials;
    /** The type of that process. */
    private ProcessType _processTypeOnNoCredentials = ProcessType.TASK_LIST_GROUP;

    /** Whether the client is redirected when authentication fails. */
    private boolean _redirectOnAuthFails;
    /** Where the client is sent when authentication fails. */
    private String _onAuthFailsUri;
    /** Whether the host of the request's Host header is used for that location. */
    private boolean _useHostOnAuthFails;
    /** The process whose identifier is added to that location, if any. */
    private String _processNameOnAuthFails;
    /** The type of that process. */
    private ProcessType _processTypeOnAuthFails = ProcessType.TASK_LIST_GROUP;

    /** Whether the client is redirected when authentication succeeds. */
    private boolean _redirectOnAuthSuccess;
    /** Where the client is sent when authentication succeeds. */
    private String _onAuthSucceedsUri;
    /** Whether the host of the request's Host header is used for that location. */
    private boolean _useHostOnAuthSucceeds;
    /** The process whose identifier is added to that location, if any. */
    private String _processNameOnAuthSuccess;
    /** The type of that process. */
    private ProcessType _processTypeOnAuthSuccess = ProcessType.TASK_LIST_GROUP;

    /** Whether the client is redirected when processing ends in an error. */
    private boolean _redirectOnError;
    /** Where the client is sent when processing ends in an error. */
    private String _onErrorUri;
    /** Whether the host of the request's Host header is used for that location. */
    private boolean _useHostOnError;
    /** The process whose identifier is added to that location, if any. */
    private String _processNameOnError;
    /** The type of that process. */
    private ProcessType _processTypeOnError = ProcessType.TASK_LIST_GROUP;

    /** The name of the query parameter that carries the original URI. */
    private String _uriParameterName = "";
    /** Whether the original URI is added to the location. */
    private boolean _includeOriginalUri;

    /**
     * The four redirect flags are independent of each other and of their URIs; nothing here stops
     * a flag from being true while its URI is null.
     */
    public boolean isRedirectNoCredentials()
    {
        return _redirectNoCredentials;
    }

    public void setRedirectNoCredentials(boolean redirectNoCredentials)
    {
        _redirectNoCredentials = redirectNoCredentials;
    }

    public String getNoCredentialsUri()
    {
        return _noCredentialsUri;
    }

    public void setNoCredentialsUri(String noCredentialsUri)
    {
        // Stored as given, without any check of its form.
        _noCredentialsUri = noCredentialsUri;
    }

    public boolean isUseHostOnNoCredentials()
    {
        return _useHostOnNoCredentials;
    }

    public void setUseHostOnNoCredentials(boolean useHostOnNoCredentials)
    {
        // Only a flag is kept; this class never reads the Host header itself.
        _useHostOnNoCredentials = useHostOnNoCredentials;
    }

    public String getProcessNameOnNoCredentials()
    {
        return _processNameOnNoCredentials;
    }

    public void setProcessNameOnNoCredentials(String processNameOnNoCredentials)
    {
        _processNameOnNoCredentials = processNameOnNoCredentials;
    }

    public ProcessType getProcessTypeOnNoCredentials()
    {
        return _processTypeOnNoCredentials;
    }

    public void setProcessTypeOnNoCredentials(ProcessType processTypeOnNoCredentials)
    {
        // Null restores TASK_LIST_GROUP instead of being stored, so getProcessTypeOnNoCredentials
        // never returns null.
        _processTypeOnNoCredentials = (processTypeOnNoCredentials == null) ? ProcessType.TASK_LIST_GROUP : processTypeOnNoCredentials;
    }

    public boolean isRedirectOnAuthFails()
    {
        return _redirectOnAuthFails;
    }

    public void setRedirectOnAuthFails(boolean redirectOnAuthFails)
    {
        // Set apart from the no-credentials flag, so a request without credentials and a failed
        // login can be sent to different places or not redirected at all.
        _redirectOnAuthFails = redirectOnAuthFails;
    }

    public String getOnAuthFailsUri()
    {
        return _onAuthFailsUri;
    }

    public void setOnAuthFailsUri(String onAuthFailsUri)
    {
        // Like the other URIs, accepted without checks and returned unchanged by its getter.
        _onAuthFailsUri = onAuthFailsUri;
    }

    public boolean isUseHostOnAuthFails()
    {
        return _useHostOnAuthFails;
    }

    public void setUseHostOnAuthFails(boolean useHostOnAuthFails)
    {
        _useHostOnAuthFails = useHostOnAuthFails;
    }

    public String getProcessNameOnAuthFails()
    {
        return _processNameOnAuthFails;
    }

    public void setProcessNameOnAuthFails(String processNameOnAuthFails)
    {
        // The process name and its type are set by separate calls; changing the name leaves the
        // type as it was.
        _processNameOnAuthFails = processNameOnAuthFails;
    }

    public ProcessType getProcessTypeOnAuthFails()
    {
        return _processTypeOnAuthFails;
    }

    public void setProcessTypeOnAuthFails(ProcessType processTypeOnAuthFails)
    {
        // Same null rule as the no-credentials type: null becomes TASK_LIST_GROUP.
        _processTypeOnAuthFails = (processTypeOnAuthFails == null) ? ProcessType.TASK_LIST_GROUP : processTypeOnAuthFails;
    }

    public boolean isRedirectOnAuthSuccess()
    {
        return _redirectOnAuthSuccess;
    }

    public void setRedirectOnAuthSuccess(boolean redirectOnAuthSuccess)
    {
        // Independent of the failure flag, so both outcomes can redirect at once.
        _redirectOnAuthSuccess = redirectOnAuthSuccess;
    }

    public String getOnAuthSucceedsUri()
    {
        return _onAuthSucceedsUri;
    }

    public void setOnAuthSucceedsUri(String onAuthSucceedsUri)
    {
        // Its getter and setter say Succeeds while the flag and process members say Success; all
        // of them belong to one group.
        _onAuthSucceedsUri = onAuthSucceedsUri;
    }

    public boolean isUseHostOnAuthSucceeds()
    {
        return _useHostOnAuthSucceeds;
    }

    public void setUseHostOnAuthSucceeds(boolean useHostOnAuthSucceeds)
    {
        _useHostOnAuthSucceeds = useHostOnAuthSucceeds;
    }

    public String getProcessNameOnAuthSuccess()
    {
        return _processNameOnAuthSuccess;
    }

    public void setProcessNameOnAuthSuccess(String processNameOnAuthSuccess)
    {
        _processNameOnAuthSuccess = processNameOnAuthSuccess;
    }

    public ProcessType getProcessTypeOnAuthSuccess()
    {
        return _processTypeOnAuthSuccess;
    }

    public void setProcessTypeOnAuthSuccess(ProcessType processTypeOnAuthSuccess)
    {
        // Null becomes TASK_LIST_GROUP, the same default the field starts with.
        _processTypeOnAuthSuccess = (processTypeOnAuthSuccess == null) ? ProcessType.TASK_LIST_GROUP : processTypeOnAuthSuccess;
    }

    public boolean isRedirectOnError()
    {
        return _redirectOnError;
    }

    public void setRedirectOnError(boolean redirectOnError)
    {
        _redirectOnError = redirectOnError;
    }

    public String getOnErrorUri()
    {
        return _onErrorUri;
    }

    public void setOnErrorUri(String onErrorUri)
    {
        _onErrorUri = onErrorUri;
    }

    public boolean isUseHostOnError()
    {
        return _useHostOnError;
    }

    public void setUseHostOnError(boolean useHostOnError)
    {
        // Each use-Host flag belongs to its own group, so the error location can take the request
        // host while the others do not.
        _useHostOnError = useHostOnError;
    }

    public String getProcessNameOnError()
    {
        return _processNameOnError;
    }

    public void setProcessNameOnError(String processNameOnError)
    {
        _processNameOnError = processNameOnError;
    }

    public ProcessType getProcessTypeOnError()
    {
        return _processTypeOnError;
    }

    public void setProcessTypeOnError(ProcessType processTypeOnError)
    {
        // The error type follows the same null rule, so none of the four type fields can ever hold
        // null.
        _processTypeOnError = (processTypeOnError == null) ? ProcessType.TASK_LIST_GROUP : processTypeOnError;
    }

    public String getUriParameterName()
    {
        return _uriParameterName;
    }

    public void setUriParameterName(String uriParameterName)
    {
        // Unlike the type setters, this one stores null as given, so a reader must allow for null
        // after such a call.
        _uriParameterName = uriParameterName;
    }

    public boolean isIncludeOriginalUri()
    {
        return _includeOriginalUri;
    }

    public void setIncludeOriginalUri(boolean includeOriginalUri)
    {
        // The original URI is added under the name from getUriParameterName; this flag and that
        // name are one setting shared by all four locations.
        _includeOriginalUri = includeOriginalUri;
    }

    @Override
    public RedirectPolicy clone()
    {
        // The fields declared here are booleans, strings and enum values, so a field-by-field copy
        // shares nothing mutable with the original; the cast needs the parent's clone to keep the
        // runtime class.
        return (RedirectPolicy) super.clone();
    }
}
