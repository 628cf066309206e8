/*
 * Backs a performance-test page in the Struts framework. The mapping parameter selects the work:
 * save a policy built from the form, start a new one, run a one-shot test in the request thread,
 * start a background run, cancel it, or poll for progress. A background run's Results and thread
 * sit in static fields guarded by LOCK, so later requests from any user see the same run.
 * getPerformancePolicy validates every form field into ActionErrors, and saving or running goes
 * ahead only when no errors were added. Test runs also show request and response bodies and
 * headers, read from the HTTP connection by reflection, from JMS message properties, or from the
 * process state's header map.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.jms.JmsMessageTypeFormatter;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.testing.PerformanceManager;
import com.ralreza.server.testing.PerformancePolicy;
import com.ralreza.server.testing.PerformanceRunner;
import com.ralreza.server.testing.Results;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.MultiMap;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.PerfUtilityForm;
import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.Message;
import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

import sun.net.www.MessageHeader;

public class PerfUtilityAction extends Action
{
  /**
   * Upper bounds checked in getPerformancePolicy; each range starts at 1, so virtual clients may
   * be 1 to 128, duration 1 to 7200 and iterations 1 to 1000.
   */
  private static final int MAX_CLIENTS = 128;
  private static final int MAX_DURATION = 7200;
  private static final int MAX_ITERATION = 1000;
  /**
   * Monitor held by the poll, start and populateForm paths while they read or replace _results and
   * _perfThread.
   */
  private static final Object LOCK = new Object();
  /**
   * Results of the latest background run; one-shot test runs never set it. It is null until the
   * first run and is kept after the run finishes so the page can still show it.
   */
  private static Results _results;
  /**
   * Thread of the current background run; it is dropped when a poll finds the test done or when
   * the run is cancelled.
   */
  private static PerfThread _perfThread;

  /* (non-Javadoc)
   * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception
  {
    // Helpers add validation and runtime errors here, and findForward uses them at the end to
    // choose the forward.
    final ActionErrors errors = WebUtils.getOrCreateErrors(request);
    final PerfUtilityForm perfForm = (PerfUtilityForm) form;

    try
    {
      // The mapping's parameter picks the branch: save or apply, new, and anything else (run,
      // test, cancel or a plain poll) goes to the run branch.
      final String parameter = mapping.getParameter();
      //Save button/Save&Apply button was pressed
      if ("save".equals(parameter) || "apply".equals(parameter))
      {
        // The dropdown is rebuilt whether or not the save succeeded, so the page can render again.
        saveTest(perfForm, errors);
        populateDropdown(perfForm);
      }
      // New button was pressed
      else if ("new".equals(parameter))
      {
        // With this flag set, saveTest adds rather than modifies, and getPerformancePolicy uses
        // the display name as the reference name.
        perfForm.setNewTest(true);
        populateDropdown(perfForm);
      }
      // Run, Stop or Test button pressed
      else
      {
        final Results results;
        // A snapshot of the results and the running flag is taken under the lock; later steps
        // decide based on this snapshot.
        synchronized(LOCK)
        {
          // No test is running
          if (_results == null || _results.isTestDone())
          {
            results = _results;
            _perfThread = null;
            perfForm.setTestRunning(false);

            // Sets a Stop response header whenever nothing is running or the run has finished.
            response.setHeader("Stop", "true");
          }

          // The test just started or is running.  Save the Results object
          else
          {
            // A background thread that caught a ProcessException stores it; rethrowing it here
            // sends it to the catch below, which reports it as a page error.
            if (_perfThread != null && _perfThread.getException() != null) // thread exited to due an exception
            {
              throw _perfThread.getException();
            }

            perfForm.setTest(false);
            perfForm.setTestRunning(true);
            perfForm.setShowResults(true);
            perfForm.setResults(_results);
            results = _results;
          }
        }

        // A cancelTest or stop request came in.
        if ("cancel".equals(parameter) && _perfThread != null)
        {
          // Cancellation works through the shared Results object; the thread reference and running
          // flag are then cleared outside the lock.
          _perfThread.cancelTest();
          _perfThread = null;
          perfForm.setTestRunning(false);
          perfForm.setResults(results);
          populateDropdown(perfForm);
        }

        else
        {
          // When the stored policy is used as is, the form is refreshed from that policy before
          // any run starts.
          if (perfForm.isUsePolicyValues())
          {
            populateForm(perfForm);
          }

          // A new run may start only when no thread is held and this request did not see a run in
          // progress.
          if (_perfThread == null && !perfForm.isTestRunning())
          {
            synchronized(LOCK)
            {
              // Another request may have started a run since the check above
              if (_perfThread != null && _results != null && !_results.isTestDone())
              {
                populateForm(perfForm);
              }
              //Run or Test button was pressed
              else if ("run".equals(parameter))
              {
                // Run starts a background thread; test runs synchronously and then needs the
                // dropdown rebuilt for the page.
                run(perfForm, errors, false);
              }
              else if ("test".equals(parameter))
              {
                run(perfForm, errors, true);
                populateDropdown(perfForm);
              }
              else
              {
                // Any other parameter, such as a poll, only refreshes the form.
                populateForm(perfForm);
              }
            }
          }
          else
          {
            // A run is in progress, so populateForm shows the results and returns before it
            // reloads the policy.
            populateForm(perfForm);
          }
        }
      }
    }

    catch (Exception e)
    {
      // Every exception, including one rethrown from the background thread, becomes a page error
      // instead of escaping the action.
      WebUtils.addError(errors, e);
    }

    return WebUtils.findForward(request, mapping, errors);
  }

  /**
   * Builds and validates the policy, stores it only when validation added no errors, and copies
   * the stored reference name back so later requests address the saved policy.
   */
  private void saveTest(PerfUtilityForm perfForm, ActionErrors errors)
  {
    final PerformanceManager pm = PerformanceManager.getInstance();
    final PerformancePolicy policy = getPerformancePolicy(perfForm, errors);

    if (errors.isEmpty())
    {
      try
      {
        if (perfForm.isNewTest())
        {
          pm.addPerformancePolicy(policy);
          perfForm.setNewTest(false);
        }
        else
        {
          pm.modifyPerformancePolicy(policy);
        }
        perfForm.setReferenceName(policy.getReferenceName());
      }
      catch (ManagerException e)
      {
        WebUtils.addError(errors, e);
      }
    }
  }

  /**
   * Lists every AbstractRemotePolicy known to the CommunicationManager and wraps each as a UI
   * object to get its link URL. The selected policy also sets the remote URI built with the form's
   * remote path, and the list is sorted by name in ascending order.
   */
  private void populateDropdown(PerfUtilityForm perfForm)
  {
    final List<PerfUtilityForm.Remote> remoteList = new ArrayList<PerfUtilityForm.Remote>();
    final CommunicationManager cm = CommunicationManager.getInstance();
    final AbstractRemotePolicy[] remotePolicies = cm.listPoliciesOfType(AbstractRemotePolicy.class);
    final String selectedRemotePolicy = perfForm.getRemotePolicy();

    for (AbstractRemotePolicy policy : remotePolicies)
    {
      final UiAbstractNetworkPolicy uiPolicy = (UiAbstractNetworkPolicy)
          UiManagedObjectFactory.createUiManagedObject(policy);
      PerfUtilityForm.Remote remote = new PerfUtilityForm.Remote();
      remote.setName(policy.getDisplayName());
      String referenceName = policy.getReferenceName();
      remote.setReferenceName(referenceName);
      remote.setLinkUrl(uiPolicy.getLinkUrl());

      // A null selection matches no reference name, so the remote URI is left unchanged.
      if (referenceName.equals(selectedRemotePolicy))
      {
        perfForm.setRemoteUri(WebUtils.getRemoteUri(policy, perfForm.getRemotePath()));
      }

      remoteList.add(remote);
    }
    WebUtils.sortByProperty(remoteList, PerfUtilityForm.Remote.class, "name", true);
    perfForm.setRemotePolicyDropdown(remoteList);
  }

  /**
   * Shows results exactly when _results is non-null, and clears the request and response detail
   * fields that only a test run fills. While a run is in progress it stops there; otherwise it
   * copies the stored policy into the form, writing numbers as strings and the run mode as its
   * enum name.
   */
  private void populateForm(PerfUtilityForm perfForm)
  {
    synchronized(LOCK)
    {
      if (_results == null)
      {
        perfForm.setShowResults(false);
      }
      else
      {
        perfForm.setResults(_results);
        perfForm.setShowResults(true);
      }
    }
    perfForm.setResponseHeaders(null);
    perfForm.setRequestHeaders(null);
    perfForm.setRequest(null);
    perfForm.setResponse(null);

    if (perfForm.isShowResults() && perfForm.isTestRunning())
    {
      return; // if the test is running, we don't need to populate any fields after showing the results
    }

    // An unknown reference name, for example on a new test, gives null, and the form keeps what
    // the user entered.
    final PerformancePolicy policy = PerformanceManager.getInstance().getPerformancePolicy(
        perfForm.getReferenceName());

    if (policy != null)
    {
      perfForm.setReferenceName(policy.getReferenceName());
      perfForm.setDisplayName(policy.getDisplayName());
      perfForm.setDocument(policy.getDocument());
      perfForm.setTaskList(policy.getTaskList());
      perfForm.setRemotePolicy(policy.getRemotePolicy());
      perfForm.setRemotePath(policy.getRemotePath());

      perfForm.setVirtualClients(Integer.toString(policy.getVirtualClients()));
      perfForm.setTestMode(policy.getRunMode().name());
      perfForm.setIterations(Integer.toString(policy.getIterations()));
      perfForm.setDuration(Integer.toString(policy.getDuration()));
    }
    populateDropdown(perfForm);
  }

  /**
   * Callers in execute hold LOCK while this runs. A test run uses a local Results object, runs
   * synchronously and fills the detail fields. A full run publishes its Results in _results before
   * the thread starts, so a poll that arrives during the run finds them.
   */
  private void run(final PerfUtilityForm perfForm, final ActionErrors errors, final boolean test)
  throws Exception
  {
    final PerformancePolicy policy = getPerformancePolicy(perfForm, errors);
    perfForm.setTest(test);
    if (errors.isEmpty())
    {
      final Results results = new Results();
      results.setDisplayString(ManagedObjectUtil.describeWithName(policy));
      if (!test)
      {
        _results = results;
        perfForm.setResults(results);
      }
      perfForm.setShowResults(true);

      if (test)
      {
        // A runner error in test mode is recorded on the Results object rather than thrown, so it
        // is added to the page errors here.
        PerformanceRunner.runPolicy(policy, true, results);
        final Exception ex = results.getException();

        if (ex != null)
        {
          WebUtils.addError(errors, ex);
        }
        // With no process state, none of the body or header fields are filled.
        final ProcessState state = results.getProcessState();
        if (state != null)
        {
          final byte[] bytes = state.getBodyBytes();

          if (bytes != null)
          {
            perfForm.setRequest(escape(bytes));
          }
          final byte[] respBytes = state.getResponseBytes();
          if (respBytes != null)
          {
            perfForm.setResponse(escape(respBytes));
          }
          final HttpURLConnection con = state.getConnection();
          final Message jmsRequestMsg = (Message) state.getStateValue(ProcessStateKey.KEY_JMS_REQUEST_MESSAGE);
          List<Pair<String, String>> headers;
          // Request header source in order of preference: the live HTTP connection, then the JMS
          // request message properties, then the headers the state recorded.
          if (con != null)
          {
            headers = getHeaders(con, state);
          }
          else if (jmsRequestMsg != null)
          {
            headers = getHeaders(jmsRequestMsg);
          }
          else
          {
            headers = getHeaders(state.getRequestHeaders());
          }
          perfForm.setRequestHeaders(headers);

          MultiMap respHeaders = state.getResponseHeaders();
          final Message jmsReplyMsg = (Message) state.getStateValue(ProcessStateKey.KEY_JMS_REPLY_MESSAGE);
          // A JMS reply uses its message properties; otherwise the recorded response headers are
          // used, with the HTTP status line put first when a connection exists.
          if (jmsReplyMsg != null)
          {
            headers = getHeaders(jmsReplyMsg);
          }
          else
          {
            headers = getHeaders(respHeaders);
            addConnectionHeader(con, headers);
          }
          perfForm.setResponseHeaders(headers);
        }
        // A test passes only when the run counted zero errors.
        perfForm.setResult(results.getErrors() == 0);
      }

      else
      {
        //start a new thread
        _perfThread = new PerfThread(policy, false, results);
        // The thread starts only after _results points at its Results object, so pollers never see
        // a thread without results.
        _perfThread.start();
        perfForm.setTestRunning(true);
      }
    }
  }

  /**
   * Does nothing without a connection; otherwise it puts the status line first, under an empty
   * key.
   */
  private void addConnectionHeader(final HttpURLConnection con, final List<Pair<String, String>> headers)
  {
    if (con != null)
    {
      // The header with a null key holds the status line of the response.
      headers.add(0, new Pair<String, String>("", con.getHeaderField(null)));
    }
  }

  private String escape(byte[] bytes)
  {
    // Decodes as UTF-8, undoes XML escaping and then escapes for HTML, so "&lt;a&gt;" becomes
    // "<a>" and then "&lt;a&gt;" again, which the page displays as literal text.
    return StringEscapeUtils.escapeHtml(XmlUtils.unescape(
      StringUtils.newStringUtf8(bytes)));
  }

  /**
   * Joins the values of each header with commas.
   */
  private List<Pair<String, String>> getHeaders(MultiMap respHeaders)
  {
    final List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
    if(respHeaders != null)
    {
      for (String key : respHeaders.keys())
      {
        final List<String> values = respHeaders.getValues(key);
        final StringBuilder sb = new StringBuilder();
        for(String value : values)
        {
          sb.append(value).append(",");
        }
        // Drops the separator after the last value, so values a and b give "a,b," and then "a,b".
        if(sb.charAt(sb.length()-1)==',')
        {
          sb.deleteCharAt(sb.length()-1);
        }
        headers.add(new Pair<String, String>(key, sb.toString()));
      }
    }
    return headers;
  }

  /**
   * Get the MessageHeader from the given HttpURLConnection.
   *
   * @param con  the HttpURLConnection
   * @return MessageHeader headers of this request
   */
  private static MessageHeader getRequestHeaders(HttpURLConnection con)
  {
    MessageHeader headers = null;
    Object delegator = null;
    Class<?> conClass = con.getClass();

    try
    {
      // For HTTPS the connection object wraps a delegate held in a private field named delegate,
      // so the header search runs on that delegate instead.
      if (con instanceof HttpsURLConnection)
      {
        Field delegateField = conClass.getDeclaredField("delegate");
        delegateField.setAccessible(true);
        delegator = delegateField.get(con);

        headers = findMessageHeaders(delegator);
      }
      else
      {
        headers = findMessageHeaders(con);
      }
    }
    catch(Throwable e)
    {
      // Any reflection failure is printed, and the null result makes the caller fall back to the
      // state's recorded headers.
      e.printStackTrace();
    }

    return headers;
  }

  /**
   * Traverse up the hierarchy of the given Object
   * searching for a MessageHeader field object.
   *
   * @param delegator  the object to search
   * @return MessageHeader  may be null
   * @throws IllegalAccessException  if the field cannot be read
   */
  private static MessageHeader findMessageHeaders(Object delegator) throws IllegalAccessException
  {
    Class<?> clazz = delegator.getClass();
    MessageHeader headers = null;

    // Walks up from the runtime class until some class declares a field named requests. It returns
    // that field's value, which may itself be null, and returns null once the chain runs out.
    while(headers == null)
    {
      try
      {
        final Field delegateField = clazz.getDeclaredField("requests");
        delegateField.setAccessible(true);
        headers = (MessageHeader)delegateField.get(delegator);
        break;
      }
      catch(NoSuchFieldException nsfe)
      {
        // check the superclass
        clazz = clazz.getSuperclass();
        if(clazz == null)
        {
          break;
        }
      }
    }
    return headers;
  }

  /**
   * Thread class that runs the tests independent of
   * the servlet request.
   */
  public static class PerfThread extends Thread
  {
    /**
     * The Results object passed in here is the same one held in _results, so the runner's updates
     * are what polls display.
     */
    private final PerformancePolicy _perfPolicy;
    private final boolean _testMode;
    private final Results _threadResults;
    /**
     * Set only when the runner throws ProcessException; it stays null while running or after
     * success, and other exceptions are not caught here.
     */
    private ProcessException _exception;

    public PerfThread(PerformancePolicy perfPolicy, boolean testMode, Results results)
    {
      super("Performance Thread");
      // A daemon thread, so an unfinished run does not keep the JVM alive.
      setDaemon(true);
      _perfPolicy = perfPolicy;
      _testMode = testMode;
      _threadResults = results;
    }

    @Override
    public void run()
    {
      try
      {
        PerformanceRunner.runPolicy(_perfPolicy, _testMode, _threadResults);
      }
      catch (ProcessException e)
      {
        _exception = e;
      }
    }

    /**
     * Cancel the test
     */
    public void cancelTest()
    {
      // Signals the shared Results through PerformanceRunner instead of interrupting the thread.
      PerformanceRunner.signalResults(_threadResults);
    }

    /**
     * @return the exception
     */
    public ProcessException getException()
    {
      return _exception;
    }
  }

  /**
   * Prefers the headers actually sent on the connection and falls back to the state's recorded
   * headers when reflection finds none.
   */
  private List<Pair<String, String>> getHeaders(HttpURLConnection con, final ProcessState state)
  {
    final MessageHeader messageHeader = getRequestHeaders(con);
    List<Pair<String, String>> headers;
    if (messageHeader == null)
    {
      headers = getHeaders(state.getRequestHeaders());
    }
    else
    {
      headers = new ArrayList<Pair<String, String>>();
      for (int i = 0, n = messageHeader.getHeaders().size(); i < n; i++)
      {
        String key = messageHeader.getKey(i);
        String value = messageHeader.getValue(i);
        // An entry with a key but no value is shown as a bare line: the key text moves to the
        // value and the key becomes null.
        if (value == null)
        {
          value = key;
          key = null;
        }
        headers.add(new Pair<String, String>(key, value));
      }
    }
    return headers;
  }

  private List<Pair<String, String>> getHeaders(Message jmsRequestMsg)
  {
    final List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
    // Each JMS property becomes one name/value pair, in the key-set order of the returned map.
    final Map props = JmsMessageTypeFormatter.getMessageProperties(jmsRequestMsg);

    for (String name : (Set<String>) props.keySet())
    {
      String value = (String) props.get(name);
      headers.add(new Pair<String, String>(name, value));
    }
    return headers;
  }

  /**
   * Create or modify a PerformancePolicy from the PerfUtilityForm
   * @param form
   * @param errors
   * @return PerformancePolicy
   */
  private PerformancePolicy getPerformancePolicy(PerfUtilityForm form, ActionErrors errors)
  {
    // Starts from the stored policy with the form's reference name, or from a fresh one. With
    // use-policy values it returns that policy unvalidated. Otherwise each field is checked on its
    // own and errors are keyed by field name, so one submit reports every bad field.
    PerformancePolicy policy = PerformanceManager.getInstance().getPerformancePolicy(
        form.getReferenceName());

    if (policy == null)
    {
      policy = new PerformancePolicy();
    }

    if (form.isUsePolicyValues())
    {
      return policy;
    }

    //DisplayName
    final String displayName = form.getDisplayName();
    if (StringUtils.isEmpty((CharSequence) displayName))
    {
      errors.add("displayName", new ActionMessage("common.error.required"));
    }
    else
    {
      try
      {
        // Only a new test takes its reference name from the display name; an existing policy keeps
        // its reference name, and only its display name changes.
        if (form.isNewTest())
        {
          policy.setReferenceName(displayName);
        }
        policy.setDisplayName(displayName);
      }
      catch (ValidationException e)
      {
        // Invalid character in name
        errors.add("displayName", new ActionMessage("common.error.invalidChars"));
      }
    }

    //Virtual Clients
    int vClients = 1;
    try
    {
      // Any parsed number is set even when out of range, because the added error already blocks
      // save and run. For example "0" gives the range error, and "abc" gives the integer error and
      // leaves the default of 1.
      vClients = Integer.parseInt(form.getVirtualClients());

      if (vClients <= 0 || vClients > MAX_CLIENTS)
      {
        // Client Number is too large or invalid
        errors.add("virtualClients", new ActionMessage("perfUtility.error.virtualClients"));
          }
    }
    catch (NumberFormatException e)
    {
      // Invalid integer
      errors.add("virtualClients", new ActionMessage("common.error.int"));
    }
    policy.setVirtualClients(vClients);

    //Test Mode
    int duration;
    int iterations;
    // An unknown or missing mode name throws from valueOf, and execute's catch reports it.
    final PerformancePolicy.RunMode mode = PerformancePolicy.RunMode.valueOf(form.getTestMode());
    policy.setRunMode(mode);

    // Only the field for the chosen mode is parsed; the other one keeps its stored value.
    switch (mode)
    {

      //Test Duration
      case TIME:
        try
        {
          duration = Integer.parseInt(form.getDuration());

          // For example "7201" exceeds the limit and gets the duration error, but it is still
          // written to the policy.
          if (duration <= 0 || duration > MAX_DURATION)
          {
            // Duration is not valid
            errors.add("duration", new ActionMessage("perfUtility.error.duration"));
          }
          policy.setDuration(duration);
        }
        catch (NumberFormatException e)
        {
          // Invalid integer
          errors.add("duration", new ActionMessage("common.error.int"));
        }
        break;

      //Test Iterations
      case ITERATIONS:
        try
        {
          iterations = Integer.parseInt(form.getIterations());

          if (iterations <= 0 || iterations > MAX_ITERATION)
          {
            // Number of iterations is not valid
            errors.add("iterations", new ActionMessage("perfUtility.error.iteration"));
          }
          policy.setIterations(iterations);
        }
        catch (NumberFormatException e)
        {
          // Invalid Integer
          errors.add("iterations", new ActionMessage("common.error.int"));
        }
        break;
    }

    //Document
    policy.setDocument(form.getDocument());

    //TaskList
    policy.setTaskList(form.getTaskList());

    //Remote Policy
    final String remotePolicy = form.getRemotePolicy();
    if (StringUtils.isEmpty((CharSequence) remotePolicy))
    {
      errors.add("remotePolicy", new ActionMessage("common.error.required"));
    }
    else
    {
      final CommunicationManager cm = CommunicationManager.getInstance();
      try
      {
        // The named network policy must exist and be enabled; a missing one raises
        // PolicyNotFoundException and is reported under the remotePolicy field.
        final AbstractRemotePolicy remote = (AbstractRemotePolicy)cm.getNetworkPolicy(remotePolicy);
        if (!remote.isEnabled())
        {
          errors.add("remotePolicy", new ActionMessage("perfUtility.error.remotePolicy.disabled"));
        }
      }
      catch (PolicyNotFoundException e)
      {
        errors.add("remotePolicy", new ActionMessage("perfUtility.error.remotePolicy.exist"));
      }
    }
    // Set even when invalid, since errors stop the policy from being saved or run.
    policy.setRemotePolicy(remotePolicy);

    //Remote Path
    policy.setRemotePath(form.getRemotePath());

    return policy;
  }
}
