package com.ralreza.server.restapi;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.management.ApiPolicyManager;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.process.ProcessException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Manager for managing REST API configurations.
 * <p/>
 */
@ManagedOperation(enabled = false)
@ManagedBy(value = RestApiPolicy.class)
public final class RestApiManager extends ApiPolicyManager<RestApiPolicy>
   {
   /**
    * Default policy name
    */
   public static final String POLICY_NAME = "RestApiPolicy";
   
   /**
    * REST API engine name.
    */
   public static final String ENGINE_NAME = "restApiEngine";

   /**
    * RestApiEngine looks up its policy by POLICY_NAME, so this value must stay equal to it.
    */
   private static final String DEFAULT_POLICY_NAME = "RestApiPolicy";
   
   /**
    * Shared, because a zero-length array has no elements that could be changed.
    */
   private static final RestApiPolicy[] EMPTY_POLICIES = new RestApiPolicy[0];

   private static RestApiManager instance;

   /**
    * Creates a new {@link RestApiManager}.
    * <p/>
    * <code>private</code> to prevent casual instantiation.
    */
   private RestApiManager()
      {
      super(RestApiPolicy.class, "PSC_REST_API_MANAGER_NAME", 3);
      }

   /**
    * Accessor method for the singleton.
    *
    * @return Returns the {@link RestApiManager} instance.
    */
   @ManagedOperation
   public static synchronized RestApiManager getInstance()
      {
      // Synchronized lazy creation, so that concurrent first callers share one manager.
      if (instance == null)
         {
         instance = new RestApiManager();
         }
      return instance;
      }

   @Override
   protected String getDefaultPolicyName()
      {
      return DEFAULT_POLICY_NAME;
      }

   @Override
   protected String getContextName()
      {
      return ENGINE_NAME;
      }

   @Override
   protected String getDirectoryName()
      {
      // The same text as the policy name.
      return "RestApiPolicy";
      }
   
   @Override
   protected RestApiPolicy[] newPolicyArray()
      {
      return EMPTY_POLICIES;
      }

   @Override
   protected String getAddErrorKey()
      {
      return "REST_API_MGR_COULD_NOT_ADD_DEFAULT_POLICY";
      }

   @Override
   protected String getListenerErrorKey()
      {
      return "REST_API_MGR_FAILED_TO_LISTENER";
      }

   @Override
   protected String getConflictMessageKey()
      {
      return "REST_API_MGR_VIRTUAL_DIRECTORY_EXISTS";
      }

   @Override
   protected void startProcess() throws ProcessException
      {
      // Starting twice is harmless because startContainer keeps an existing container. Stopping
      // destroys the container and clears the Swagger listing cache.
      RestApiEngine.getEngine().startContainer();
      
      }

   @Override
   protected void stopProcess()
      {
      RestApiEngine.getEngine().reset();
      }

   /**
    * Returns the set of ConfigurationParameter objects representing those managed
    * objects which must be initialized before those managed by this class.
    *
    * @return A unique ordered list of ConfigurationParameter objects.
    */
   @Override
   public final Set<ConfigurationParameter<?>> getDependencies()
      {
      // A LinkedHashSet keeps insertion order, so the dependency list is returned in a fixed
      // order. The policy repository must be initialised before this manager.
      Set<ConfigurationParameter<?>> dependencies = new LinkedHashSet<ConfigurationParameter<?>>();
      dependencies.add(new ConfigurationParameter<RestApiPolicy>(RestApiPolicy.class, new RestApiPolicyRepository()));
      return dependencies;
      }

   /**
    * Add an REST API policy to the management model.
    *
    * @param restApiPolicy Object to be added.
    *
    * @throws ManagerException The policy could not be added.
    */
   @ManagedOperation
   public final void addRestApiPolicy(RestApiPolicy restApiPolicy) throws ManagerException
      {
      addPolicy(restApiPolicy);
      }

   /**
    * Changes an REST API policy in the management model.
    *
    * @param restApiPolicy Object to be changed.
    *
    * @throws ManagerException The policy could not be changed.
    */
   @ManagedOperation
   public final void modifyRestApiPolicy(RestApiPolicy restApiPolicy) throws ManagerException
      {
      modifyPolicy(restApiPolicy);
      }

   /**
    * Removes an REST API policy from the management model.
    *
    * @param name The name of the policy to be deleted.
    *
    * @throws ManagerException    The policy could not be removed.
    * @throws DependencyException The policy is still in use.
    */
   @ManagedOperation
   public final void removeRestApiPolicy(String name) throws ManagerException, DependencyException
      {
      removePolicy(name);
      }

   /**
    * Gets an REST API policy object from the management model.
    *
    * @param name The name of the policy to retrieve from the management model.
    *
    * @return The retrieved REST API policy.
    */
   @ManagedOperation
   public final RestApiPolicy getRestApiPolicy(String name)
      {
      return findPolicy(name);
      }

   /**
    * Gets all REST API policy objects from the management model.
    *
    * @return RestApiPolicy[] Array of REST API policy objects.
    */
   @ManagedOperation
   public final RestApiPolicy[] getRestApiPolicies()
      {
      return getAllPolicies();
      }

   /**
    * Gets a list of policy names.
    *
    * @return String[] Array of policy names.
    */
   public final String[] getPolicyNames()
      {
      return getAllPolicyNames();
      }
   }
