/*
 * Keeps the named request filter policies for HTTP listeners and, for each integer key, a cache of
 * parsed filter expressions that is used to pick a request handler. Policy edits go through
 * addRequestFilterPolicy and modifyRequestFilterPolicy. Both reject duplicate filter names, and
 * for system default policies the modify path recomputes each filter's modified flag against the
 * factory defaults. When the policy directory finishes loading, reconcileDefaultPolicies creates
 * or updates one default policy per RequestFilterPolicyType, merging factory filters into stored
 * ones and importing legacy filters from the preferences repository once. At run time putFilters
 * parses the enabled filters of a key into ASTs, and matchHandler evaluates them in priority order
 * and builds a codec handler for the first match.
 */
package com.ralreza.server.listener.http.filter;

import antlr.CommonAST;
import antlr.RecognitionException;
import antlr.TokenStreamException;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ValidationException;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.filter.expression.FilterExpressionLexer;
import com.ralreza.server.listener.http.filter.expression.FilterExpressionParser;
import com.ralreza.server.listener.http.filter.expression.FilterExpressionWalker;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.util.ArrayUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.ManagedObjectDescriptorValidator;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;

@ManagedOperation(enabled=false)
@ManagedBy(value =RequestFilterPolicy.class)
public final class RequestManager extends ManagerBase
{
  /**
   * Directory under which every policy is stored; it is also the only name skipped when reading or
   * clearing legacy filter nodes in the preferences repository.
   */
  private static final String POLICY_TYPE_NAME = "RequestFilterPolicy";
  /**
   * Shared by getDirectoryNames and the repository methods, so the policy directory node is never
   * mistaken for a legacy filter.
   */
  private static final String[] RESERVED_NAMES = new String[]{POLICY_TYPE_NAME};
  /**
   * Typed empty array handed to listObjects so the result has the RequestFilterPolicy array type.
   */
  private static final RequestFilterPolicy[] EMPTY_POLICIES = new RequestFilterPolicy[0];
  /**
   * Created lazily by getInstance under the class lock.
   */
  private static RequestManager instance;
  /**
   * Cache from key (the target id that matchHandler looks up) to that key's enabled filters and
   * their parsed expressions. Insertion order is priority order, which gives matchHandler its
   * first-match-wins rule. All access in putFilters, removeFilters, getParsedFilters and onReset
   * holds this instance's lock.
   */
  private final Map<Integer, Map<RequestFilter, CommonAST>> parsedFiltersByKey = new LinkedHashMap<>();
  
  private RequestManager()
  {
    super("PSC_REQUEST_MANAGER_NAME", 4);
  }
  
  @ManagedOperation
  public final static synchronized RequestManager getInstance()
  {
    if(instance == null) instance = new RequestManager();
    return instance;
  }
  
  @ManagedOperation
  public final void addRequestFilterPolicy(RequestFilterPolicy p)
     throws ManagerException, ValidationException
  {
    // Validation runs before addObject, so a policy with duplicate filter names is never stored.
    validateFilterNames(p);
    addObject(POLICY_TYPE_NAME, p);
  }

  @ManagedOperation
  public final void modifyRequestFilterPolicy(RequestFilterPolicy p)
     throws ManagerException, ValidationException
  {
    validateFilterNames(p);
    // Flags are set on the incoming filters before modifyObject stores the policy, so they are
    // saved with it.
    markModifiedFilters(p);
    modifyObject(POLICY_TYPE_NAME, p);
  }

  /**
   * Throws on the first filter whose name was already seen; a null filter array passes. Example:
   * names A, B, A fail on the third filter.
   */
  private final void validateFilterNames(RequestFilterPolicy p)
     throws ValidationException
  {
    Set<String> seen = new LinkedHashSet<>();
    RequestFilter[] fs = p.getRequestFilters();
    if(fs != null)
    {
      for(RequestFilter f: fs)
      {
        String name = f.getName();
        if(seen.contains(name))
          throw new ValidationException(
             ResourceBundleWrapper.LOGGING.getString("REQMGR_DUPLICATE_NAME", name));
        seen.add(name);
        
      }
    }
  }
  
  private final void markModifiedFilters(RequestFilterPolicy p)
  {
    // Only system default policies track modified flags; other policies pass through untouched.
    if(p.isSystemDefault())
    {
      RequestFilterPolicy d = getRequestFilterPolicy(p.getReferenceName());
      Map<String, RequestFilter> dfs = new LinkedHashMap<>();
      RequestFilter[] fs = d.getRequestFilters();
      if(fs != null)
      {
        for(RequestFilter f: fs)
        {
          dfs.put(f.getName(), f);
        }
      }
      fs = p.getRequestFilters();
      if(fs != null)
      {
        for(RequestFilter f: fs)
        {
          // A filter deeply equal to its stored counterpart keeps its current flag; only new or
          // changed filters are re-evaluated.
          if(! DeepObjects.deepEquals(f, dfs.get(f.getName())))
          {
            // The flag becomes true when the filter differs from the factory default of the same
            // name, so editing a filter back to its default clears it. A filter with no default of
            // that name is always flagged, because Objects.equals(null, f) is false for a non-null
            // f.
            f.setModified(! Objects.equals(findDefaultFilter(f, d), f));
          }
        }
      }
    }
  }

  /**
   * Builds fresh factory filters for the policy's type and scans them by name; returns null when
   * none matches.
   */
  private RequestFilter findDefaultFilter(RequestFilter f, RequestFilterPolicy p)
  {
    RequestFilterPolicyType t = RequestFilterPolicyType.getByName(p.getReferenceName());
    RequestFilter[] dfs = getDefaultFilters(t);
    String n = f.getName();
    for(RequestFilter d: dfs) if(d.getName().equals(n)) return d;
    return null;
  }

  @ManagedOperation
  public final void removeRequestFilterPolicy(String n)
    throws ManagerException, DependencyException
  {
    removeObject(POLICY_TYPE_NAME, n);
  }
  
  @ManagedOperation
  public final RequestFilterPolicy getRequestFilterPolicy(String n)
  {
    return (RequestFilterPolicy) getObject(POLICY_TYPE_NAME, n);
  }
  
  @ManagedOperation
  public final RequestFilterPolicy[] getRequestFilterPolicies()
  {
    return listObjects(POLICY_TYPE_NAME, false, EMPTY_POLICIES);
  }
  
  public final String[] getPolicyNames()
  { return listNames(POLICY_TYPE_NAME, false); }
  
  @Override
  protected final String[] getDirectoryNames()
  {  return RESERVED_NAMES.clone();  }

  @Override
  protected final void onDirectoryLoading(String name){}
  @Override
  protected final void onObjectsLoaded(String name, ManagedObject[] objects)
  {
    // Reconciliation waits until the policy directory is loaded, because it reads the existing
    // policies to choose between add and modify.
    if(POLICY_TYPE_NAME.equals(name))
    {
      reconcileDefaultPolicies();
      auditLogger.info("REQMGR_POLICY_DEFAULT_LOAD");
    }
  }

  /**
   * One fresh default policy per type, in enum order.
   */
  private final List<RequestFilterPolicy> buildDefaultPolicies()
  {
    List<RequestFilterPolicy> ps = new ArrayList<>();
    for(RequestFilterPolicyType t: RequestFilterPolicyType.values())
    {
      ps.add(createDefaultPolicy(t));
    }
    return ps;
  }

  public final RequestFilterPolicy createDefaultPolicy(RequestFilterPolicyType t)
  {
    String n = t.getName();
    RequestFilterPolicy p = new RequestFilterPolicy();
    // A ValidationException from the name setters is rethrown unchecked as IllegalStateException.
    try
    {
      p.setReferenceName(n);
      p.setDisplayName(n);
    }
    catch(ValidationException ve)
    { throw new IllegalStateException(ve); }
    p.setSystemDefault(true);
    p.setHidden(t.isHidden());
    p.setRequestFilters(getDefaultFilters(t)); 
    return p;
  }
  
  /**
   * Replaces each default policy with fresh factory filters and adds any that are missing. The
   * first ManagerException or ValidationException stops the loop as an IllegalStateException.
   */
  public final void installDefaultPolicies()
  {
    for(RequestFilterPolicy p: buildDefaultPolicies())
    {
      try
      {
        RequestFilterPolicy t = getRequestFilterPolicy(p.getReferenceName());
        if(t == null) addRequestFilterPolicy(p);
        else
        {
          // Carries the stored policy's admin domain over to the replacement.
          p.setAdminDomain(t.getAdminDomain());
          // Going through modifyRequestFilterPolicy means name validation and markModifiedFilters
          // run on the replacement.
          modifyRequestFilterPolicy(p);
        }
      }
      catch(ManagerException | ValidationException e)
      {  throw new IllegalStateException(e); }
    }
  }
  
  /**
   * Unlike installDefaultPolicies, this keeps user edits: each type's policy is created if
   * missing, otherwise merged with the factory filters. It is stored only when its filters
   * changed. Each type has its own try, so a failure is logged and the remaining types still run.
   */
  @SuppressWarnings("deprecation")
  private final void reconcileDefaultPolicies()
  {
    for(RequestFilterPolicyType t: RequestFilterPolicyType.values())
    {
      String n = t.getName();
      try
      {
        RequestFilterPolicy o = getRequestFilterPolicy(n);
        boolean add = (o == null);
        RequestFilterPolicy p;
        if(add)
        {
          p = new RequestFilterPolicy();
          p.setReferenceName(n);
          p.setDisplayName(n);
        }
        else
        {
          // Works on a clone; the original o is compared with the merged result before deciding to
          // store.
          p = o.clone();
        }
        RequestFilter[] fs;
        if(add)
        {          
          // Load request filters from repository only if this is 
          // the RequestFilterPolicyType.DEFAULT case, otherwise
          // start from an empty array of Request Filters.
          if(DeepObjects.deepEquals(RequestFilterPolicyType.DEFAULT, t))
            fs = loadFiltersFromRepository();
          else
            fs = new RequestFilter[] {};
        }
        else
        {
          fs = p.getRequestFilters();
        }
        RequestFilter[] defaultFilters = getDefaultFilters(t);
        // See mergeFilters: stored filters stay first, factory filters fill in or replace
        // unmodified ones, and priorities are renumbered.
        fs = mergeFilters(fs, defaultFilters); 
        p.setRequestFilters(fs);
        p.setSystemDefault(true);
        p.setHidden(t.isHidden());
        
        if(add)
        {
          addRequestFilterPolicy(p);
          // Legacy repository filters are cleared only after the DEFAULT policy was added. If
          // addRequestFilterPolicy throws, the nodes stay and are imported again on the next load.
          if(DeepObjects.deepEquals(RequestFilterPolicyType.DEFAULT,t))  
            clearRepositoryFilters();
        }
        else
        {
          // Skips the store when merging changed nothing.
          if(!Arrays.deepEquals(o.getRequestFilters(), p.getRequestFilters()))
            modifyRequestFilterPolicy(p);
        }
      }
      catch(Exception ex) 
      { 
        systemLog.error("REQMGR_POLICY_DEFAULT_LOAD_ERROR", new Object[]{n, ex.getMessage()}, ex);
      }
    }
  }

  @Override
  protected final synchronized void onReset()
  { parsedFiltersByKey.clear(); }
  

  @Override
  public final Set<ConfigurationParameter<?>> getDependencies()
  {
    Set<ConfigurationParameter<?>> a = new LinkedHashSet<>();
    a.add(new ConfigurationParameter<>(
          RequestFilterPolicy.class, new RequestFilterPolicyStore()));
    return a;
  }

  /**
   * Legacy Request Filter names mapped to their current names.
   */
  private static final Map<String, String> LEGACY_FILTER_NAMES = new LinkedHashMap<>();

  static
  {
    // Keys are old filter names as they may appear in stored policies; values are current factory
    // names, so mergeFilters matches an old filter under its new name.
    LEGACY_FILTER_NAMES.put("Multipart Filter 1.1", RequestFilterFactory.RequestFilterType.MULTIPART.getName());
    LEGACY_FILTER_NAMES.put("Multipart Filter 1.2", RequestFilterFactory.RequestFilterType.MULTIPART_1_2.getName());
    LEGACY_FILTER_NAMES.put("DIME Filter", RequestFilterFactory.RequestFilterType.DIME.getName());
    LEGACY_FILTER_NAMES.put("MTOM Filter", RequestFilterFactory.RequestFilterType.MTOM.getName());
    LEGACY_FILTER_NAMES.put("HTML Filter", RequestFilterFactory.RequestFilterType.HTML.getName());
    LEGACY_FILTER_NAMES.put("One Way Response Filter", RequestFilterFactory.RequestFilterType.ONE_WAY.getName());
    LEGACY_FILTER_NAMES.put("SOAP 1.1 Filter", RequestFilterFactory.RequestFilterType.SOAP_1_1.getName());
    LEGACY_FILTER_NAMES.put("SOAP 1.2 Filter", RequestFilterFactory.RequestFilterType.SOAP_1_2.getName());
  }


  /**
   * Merges legacy Req Filters (from repository) with new updated Req Filters.
   * The expectation is legacy should always be the ones requiring updates
   * to match new updated Req Filters unless the modified flag is set.
   * First, will comb through each default / installed Request Filter and 
   * if it isn't found in legacy object, then add it to the list.
   * Legacy names listed in LEGACY_FILTER_NAMES are matched under their
   * new names.
   * Then if it is found in the legacy object and is the same, then just skip.
   * However, if it differs and the legacy object has the modified flag set, 
   * then don't update legacy object and post an ignore message.
   * If the legacy object differs and the modified flag is false, then 
   * just update legacy with the new updated default filter.
   *
   * Once the legacy object is done, the new add list is appended to the
   * end of the legacy object and all priorities are renumbered from 1.
   */
  private static final RequestFilter[] mergeFilters(RequestFilter[] orig_filters,
                                                    RequestFilter[] new_filters)
  {
    auditLogger.info("REQMGR_MERGING");
    List<RequestFilter> adds = new ArrayList<>();
    // Each factory filter is found by a linear scan of the stored array. The first stored filter
    // whose name, or its mapped current name, equals the factory name wins.
    for(RequestFilter tmpFilter : new_filters)
    {
      RequestFilter filter = null;
      int idx = -1;
      for(int i=0;i<orig_filters.length;i++)
      {
        String name = orig_filters[i].getName();
        if(LEGACY_FILTER_NAMES.getOrDefault(name, name).equals(tmpFilter.getName()))
        {
          filter = orig_filters[i];
          idx = i;
          break;
        }
      }
      if(filter == null)
      {
        auditLogger.fine("REQMGR_MERGE_ADDING", tmpFilter.getName());
        adds.add(tmpFilter);
      }
      else
      {
        boolean equals = tmpFilter.equals(filter);
        if(filter.isModified() && !equals)
        {
          auditLogger.warning("REQMGR_MERGE_WARN_MODIFIED", filter.getName());
        }
        else if(!equals)
        {
          auditLogger.fine("REQMGR_MERGE_UPDATING", tmpFilter.getName());
          // The caller's array is changed in place; a replaced legacy filter takes the factory
          // filter's current name.
          orig_filters[idx] = tmpFilter;
        }
        else if(auditLogger.isDebugEnabled())
        {
          auditLogger.debug("REQMGR_MERGE_NO_CHANGE", tmpFilter.getName());
        }
      }
    }
    RequestFilter[] filters;
    if(!adds.isEmpty())
    {
      // Inserting the stored filters at index 0 keeps them first, with new factory filters after
      // them in factory order. Example: stored [A, B] and factory [B', C], with B unmodified and
      // different from B', give [A, B', C] with priorities 1, 2, 3.
      adds.addAll(0, Arrays.asList(orig_filters));
      filters = adds.toArray(new RequestFilter[0]);
    }
    else
    {
      filters = orig_filters;
    }
    for(int i=0;i<filters.length;i++)
    {
      // Renumbering mutates the filter objects themselves, including factory filters that are now
      // in the result.
      filters[i].setPriority(i+1);
    }
    return filters;
  }

  public final String generateUniqueName(String fromValue)
    throws ManagerException
  { return ManagedObjectSupport.generateUniqueName(RequestFilterPolicy.class, fromValue, true); }
  
  /**
   * Wraps the checked ManagerException from the named variant as IllegalStateException.
   */
  public final RequestFilterPolicy createPolicy()
  {
    try
    { return createPolicy(null); }
    catch(ManagerException me)
    {  throw new IllegalStateException(me); }
  }
  
  public final RequestFilterPolicy createPolicy(String fromValue)  
    throws ManagerException
  {
    RequestFilterPolicy c = new RequestFilterPolicy();
    String n = ManagedObjectSupport.generateNameFrom(RequestFilterPolicy.class, fromValue);
    try
    { 
      c.setReferenceName(n);
      c.setDisplayName(n);
    } 
    catch(ValidationException ve)
    {  throw new IllegalStateException(ve); }
    // New policies start with the DEFAULT type's factory filters.
    c.setRequestFilters(getDefaultFilters(RequestFilterPolicyType.DEFAULT));
    return c;
  }
  
  public final RequestFilter[] getDefaultFilters(RequestFilterPolicyType t)
  {  return RequestFilterFactory.createRequestFilters(t.getDefaultRequestFilterTypes()); }
    
  /**
   * Sets priorities 1..n in array order on the filter objects and throws on the first repeated
   * name. Example: [X, Y] gives X=1 and Y=2.
   */
  private final static RequestFilter[] 
    assignPriorities(RequestFilter[] filters) 
      throws DuplicateRequestFilterException
  {
    Set<String> keys = new HashSet<>();
    RequestFilter[] _filters = new RequestFilter[filters.length];
    int i = 0;
    int p = 1; // assign the priority values starting at 1      
    for(RequestFilter filter : filters)
    {
      if(keys.contains(filter.getName()))
      {
        throw new DuplicateRequestFilterException(
           ResourceBundleWrapper.LOGGING.getString("REQMGR_DUPLICATE_NAME", filter.getName()));
      }
                
      keys.add(filter.getName());
      filter.setPriority(p);
      _filters[i] = filter;
      ++i;
      ++p;
    }
    return ArrayUtils.toTypedArray(RequestFilter.class, _filters);
  }

  /**
   * Replaces any earlier entry for the key. On duplicate names the exception is thrown before the
   * put, leaving the previous entry in place.
   */
  public final synchronized void putFilters(Integer key, RequestFilter[] rawFilters)
                                            throws DuplicateRequestFilterException
  {
    RequestFilter[] filters = assignPriorities(rawFilters);    

    // Disabled or unparsable filters are left out of the map, so they can never match.
    Map<RequestFilter, CommonAST> parsedFilters = parseExpressions(filters);
    parsedFiltersByKey.put(key, parsedFilters);
  }

  /**
   * getParsedFilters then logs an error for this key and returns an empty map.
   */
  public final synchronized void removeFilters(Integer key)
  { parsedFiltersByKey.remove(key); }
    
  @SuppressWarnings("deprecation")
  private final static RequestFilter[] loadFiltersFromRepository()
  {
    try 
    {
      // Each non-reserved child node of this class's preferences node holds one legacy filter
      // bean.
      PreferencesWrapper prefs = getRepository();
      List<String> raw_filter_names = new ArrayList(Arrays.asList(prefs.getChildNames()));
      raw_filter_names.removeAll(Arrays.asList(RESERVED_NAMES));
      String[] filter_names = (String[]) raw_filter_names.toArray(new String[0]);
      RequestFilter[] filters;
      int cnt = filter_names.length;
      filters = new RequestFilter[cnt];
      auditLogger.info("Loading "+cnt+" request filters from repository");    
      for(int i=0;i<cnt;++i)
      {
        filters[i] = new RequestFilter();
        try
        {
          // A node that fails to load is logged at debug level and stays a freshly constructed
          // filter in its slot.
          prefs.fillBean(filter_names[i],filters[i]);
        } 
        catch ( Exception e )
        { auditLogger.debug( "PW_FAILED_TO_RETRIEVE",e ); }         
      }

      RequestFilter[] ordered_filters = new RequestFilter[cnt];
      try
      {
        // Place each filter at the slot given by its priority.
        for(int i=0; i<cnt;++i)
        {
          // Priorities are 1-based slots. A priority of 0 or above cnt throws from the index. A
          // duplicate priority leaves a null slot, which the next loop turns into the same
          // exception.
          ordered_filters[filters[i].getPriority()-1] = filters[i];
        }
        for(int i=0; i<cnt;++i)
        {
          if(ordered_filters[i] == null) throw new ArrayIndexOutOfBoundsException();
        }
      }
      catch(ArrayIndexOutOfBoundsException oobe) 
      {
        auditLogger.error("REQMGR_RECOVERING_CORRUPT_FILTERS");
        // This code is to recover from missing or duplicate priority numbers
        // specified in the filter set.
        Arrays.sort(filters,(a,b)->((DeepObjects.compare(a.getPriority(), b.getPriority()))));
        ordered_filters = filters;
      }
      return ordered_filters;
    } 
    catch(BackingStoreException e)
    { 
      auditLogger.info("REQMGR_LOADING_ERROR", e);
      // An unreadable repository yields no legacy filters, so the DEFAULT policy starts from
      // factory filters only.
      return new RequestFilter[0]; 
    } 
  }

  @SuppressWarnings("deprecation")
  private final static void clearRepositoryFilters()
  {
    try 
    {
      // Removes every non-reserved child node, which is what loadFiltersFromRepository reads. A
      // BackingStoreException is swallowed, and any nodes not yet removed stay.
      PreferencesWrapper prefs = getRepository();
      String[] filter_names = prefs.getChildNames();
      for(String filter_name:filter_names)
      {
        if(!Arrays.asList(RESERVED_NAMES).contains(filter_name))
          prefs.childNode(filter_name).removeNode();
      }
      prefs = new PreferencesWrapper(RequestManager.class);
    }   
    catch(BackingStoreException e)
    { 
    }        
  }

  public final RequestHandler matchHandler(RequestContext context,
                                           ProcessState state, boolean allowNoMatch)
                                             throws ConstraintException,
                                             LowMemoryException
  {
    // Filters are keyed by the state's target id; a null or uncached id gives an empty map, so
    // nothing matches.
    Map<RequestFilter, CommonAST> filters = getParsedFilters(state.getTargetId());
    boolean debug = systemLog.isDebugEnabled();

    RequestFilter matching_filter = null;
    HandlerRef ref = context.getHandlerRef();
    // Iteration follows the cached map's insertion order, which is priority order, so the matching
    // filter with the lowest priority number wins.
    for(RequestFilter filter : filters.keySet())
    {
      ref.check();
      CommonAST exp = (CommonAST) filters.get(filter);
      if(matchesAst(exp, context))
      {
        matching_filter = filter;
        break;
      }

      if(debug) auditLogger.fine(filter + " did not match");
    }
    
    // No match is acceptable here, so no event is recorded and no handler is built.
    if(matching_filter == null && allowNoMatch)
    // no matching filter but no filter required
    { return null; }

    // Without a match, the event is recorded with IdpManager. If that throws ConstraintException,
    // a RequestManagerException is attached as its cause and it is rethrown; otherwise
    // createHandler receives null and returns null.
    if(matching_filter == null)
    {
      String msg = ResourceBundleWrapper.LOGGING.getString("REQMGR_NO_MATCH");
      try
      {
        state.setFilterContext(context);
        IdpManager.getInstance().recordNamedValue(
					     IdpCriterion.EVT_NO_HTTP_FILTER_MATCH.getId(),msg,"",state);
      }
      catch(ConstraintException ce)
      {
        ce.initCause(new RequestManagerException(msg));
        throw ce;
      }
    }
    return createHandler(matching_filter, state);
  }
    
  private final RequestHandler createHandler(RequestFilter matching_filter, ProcessState state)
  {
    // Uses a CodecPool handler matching the filter's handler type; FORM, MTOM, FORM_DATA,
    // STREAMING and REST also receive the filter's handler args. A null filter or an unlisted type
    // gives null.
    BaseRequestFilter handler = null;

    boolean debug_info = systemLog.isLoggable(Level.FINE);
    CodecPool codecPool = CodecPool.getInstance();
    if (matching_filter != null)
    {
      switch (matching_filter.getRequestHandlerType())
      {
        case RAW:
          handler = codecPool.createRawHandler();
          break;

        case SWA:
          handler = codecPool.createSwaHandler();
          break;

        case SIMPLE:
          handler = codecPool.createSimpleHandler();
          break;

        case FORM:
          handler = codecPool.createFormHandler(matching_filter.getHandlerArgs());
          break;

        case MTOM:
          handler = codecPool.createMtomHandler(matching_filter.getHandlerArgs());
          break;

        case DIME:
          handler = codecPool.createDimeHandler();
          break;

        case FORM_DATA:
          handler = codecPool.createFormDataHandler(matching_filter.getHandlerArgs());
          break;

        case FORM_DATA_REST_API:
          handler = codecPool.createFormDataRestApiHandler();
          break;

        case STREAMING:
          handler = codecPool.createStreamingHandler(matching_filter.getHandlerArgs());
          break;

        case REST:
          handler = codecPool.createRestHandler(matching_filter.getHandlerArgs());
          break;

        default:
          systemLog.fine("Matched a RF, but handler type is unknown.");
      }
            
      if(debug_info && handler != null)
      {
        Object[] params = new Object[]
              {
                matching_filter.getName(),
                ResourceBundleWrapper.LOGGING.getString(matching_filter.getRequestHandlerType().getMessageKey())
              };
        systemLog.fine("REQMGR_MATCHED", params);
      }
      // The filter's encoding goes to state.setSessionId when isRequestOrNone is true. Otherwise
      // the client encoding is used, provided client conversion is on. Nothing is set when no
      // handler was built.
      if(handler!=null && matching_filter.isConvertEncoding() && state.isRequestOrNone())
      {
        state.setSessionId(matching_filter.getEncoding());
      }
      else if(handler!=null && matching_filter.isClientConvertEncoding() && !state.isRequestOrNone())
      {
        state.setSessionId(matching_filter.getClientEncoding());
      }
    }
    return handler;
  }
    
  /**
   * Returns the cached map itself, not a copy. A null id quietly gives an empty map, while an
   * uncached id also gives an empty map but logs an error.
   */
  public final synchronized Map<RequestFilter, CommonAST> getParsedFilters(Integer namespaceId)
  {
    Map<RequestFilter, CommonAST> filters = null;
    if(namespaceId == null)
    {
      filters = Collections.emptyMap();
    }
    else
    {
      filters = parsedFiltersByKey.get(namespaceId);
      if (filters == null)
      {
        systemLog.error("REQMGR_NULL");
        filters = Collections.emptyMap();
      }
    }
    return filters;
  }

  /**
   * A fresh walker is made per evaluation; a RecognitionException while evaluating counts as no
   * match rather than an error.
   */
  private final boolean matchesAst(CommonAST exp, RequestContext ctxt)
  {
    boolean debug = systemLog.isLoggable(Level.FINE);
    FilterExpressionWalker w = new FilterExpressionWalker();
    try
    { return w.evaluate(exp, ctxt); }
    catch(RecognitionException re)
    {
      if(debug) systemLog.debug("REQMGR_RECOGNITION_FAILED", re);
      return false;
    }
  }
  
  /**
   * Only checks syntax: lexes and parses expr and throws on the first error. The tree it builds is
   * discarded.
   */
  public final static void validateExpression(String expr) 
    throws RecognitionException, TokenStreamException
  {
    StringReader r = new StringReader(expr);
    FilterExpressionLexer lexer = new FilterExpressionLexer(r);
    FilterExpressionParser parser = new FilterExpressionParser(lexer);
    parser.parseExpression();
    parser.getAST();
  }

  private final static Map<RequestFilter, CommonAST> 
    parseExpressions(RequestFilter[] filters)
  {
    Map<RequestFilter, CommonAST> parsedFilters = new LinkedHashMap<>();
    for(RequestFilter filter : filters)
    {
      if(!filter.isEnabled()) continue;
      String name = filter.getName();
      String expr = filter.getExpression();
      Object[] params = new Object[] { name, expr };
      try
      {
        // Each filter is parsed on its own. Any Throwable is logged with the filter's name and
        // expression, and the loop moves on to the next filter.
        CommonAST ast = FilterExpressions.ExpressionParser.parse(expr);
        parsedFilters.put(filter, ast);
        if(systemLog.isFinestEnabled())
        {
          if(ast != null) systemLog.debug("REQMGR_PARSE_TREE", ast.toStringTree());
          else systemLog.debug("Null parse tree received");
        }
      } 
      catch(RecognitionException re)
      {  systemLog.error("REQMGR_RECOGNITION_FAILED", params, re); }
      catch(TokenStreamException tse)
      {  systemLog.error("REQMGR_TOKENIZATION_FAILED", params, tse); }
      catch(Throwable t)
      {  systemLog.error("REQMGR_UNKNOWN_PARSE_ERR", params, t);  }
    }
    return parsedFilters;
  }
  
  /**
   * Reuses the first stored policy whose filter array deep-equals fs, order included. Otherwise it
   * adds a new non-default policy named from the node and returns the stored copy read back from
   * the manager.
   */
  public final RequestFilterPolicy findOrCreatePolicy( 
    Node n, RequestFilter[] fs)
  {
    for(RequestFilterPolicy p: getRequestFilterPolicies())
    {
      if(Arrays.deepEquals(fs, p.getRequestFilters())) return p;
    }
    // Null when the node is unbound; createPolicy then generates a name from null.
    String fromIdentity = derivePolicyName(n);
    try
    {
      RequestFilterPolicy p = createPolicy(fromIdentity);
      p.setRequestFilters(fs);
      p.setSystemDefault(false);
      addRequestFilterPolicy(p);
      return getRequestFilterPolicy(p.getReferenceName());
    }
    catch(ManagerException | ValidationException e)
    { throw new IllegalStateException(e); }
  }
  
  /**
   * <P>Derive the source name for the request filter policy based on the
   * domain of the given node and the node itself.</P>
   *
   * <P>The name will be either the domain's display name or
   * a concatenation of the domain's display name and
   * {@link Node#getDisplayName()} separated by a dash (-) if the
   * Service Name is needed.</P>
   * 
   * <P>If there already exists an entry for the Domain Name only,
   * then go on and concatenate the Service Name.
   * If there is any collision, then go with just a Domain Name.</P>
   */     
  public String derivePolicyName(Node node)
  {
    NamespaceManager manager = NamespaceManager.getInstance();           
    try 
    {
      String domainName = StringUtils.spacesToUnderscores
                              (manager.getProjectOf(node).getDisplayName());  
      if(getRequestFilterPolicy(domainName) == null)
      { return domainName; }
      else
      {
        String domainPlusServiceName = domainName 
           + '-' + StringUtils.spacesToUnderscores(node.getDisplayName());
        // Example: project "Sales" and node "Orders" give "Sales" if that name is free, else
        // "Sales-Orders" if that is free, else "Sales" again.
        return (getRequestFilterPolicy(domainPlusServiceName) != null)
           ? domainName : domainPlusServiceName;          
      }
    } 
    catch(UnboundNodeException e)
    { return null; }
  }
  
  public final void copyPolicy(String nameToClone)
  throws ManagerException, ValidationException
  {
    ManagedObjectDescriptor overview =
      ManagedObjectDescriptor.create(RequestFilterPolicy.class, nameToClone);
    // The existence check runs before the lookup and clone below.
    ManagedObjectDescriptorValidator.EXISTS_VALIDATOR.validate(overview); 
    RequestFilterPolicy orig = getRequestFilterPolicy(nameToClone);
    RequestFilterPolicy clone = orig.clone();
    String cloneName = generateUniqueName(orig.getDisplayName());
    clone.setReferenceName(cloneName);
    clone.setDisplayName(cloneName);
    // A copy is never a system default, so markModifiedFilters leaves its flags alone on later
    // edits.
    clone.setSystemDefault(false);
    addRequestFilterPolicy(clone);
    clone = getRequestFilterPolicy(clone.getReferenceName());
  }

  @SuppressWarnings("deprecation")
  private final static PreferencesWrapper getRepository()
  {
    // Builds a new wrapper on each call over this class's preferences node; loading and clearing
    // legacy filters use the same node.
    return new PreferencesWrapper(RequestManager.class);
  }  
}
