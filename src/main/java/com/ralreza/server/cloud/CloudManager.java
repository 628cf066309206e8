/*
 * Keeps the server's cloud policies as managed objects in one directory of a ManagerBase, and
 * routes cloud operations for a policy to a provider handler chosen by the policy's type. Callers
 * reach the single shared instance through getInstance, which creates it lazily under the class
 * lock. The add, modify, get, list and remove operations all pass the same directory key to the
 * base class, and getDirectoryNames reports that key so the base knows what to load.
 * getDependencies exposes the policies through a CloudPolicyAccessor, which calls back into this
 * singleton.
 */
package com.ralreza.server.cloud;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.util.Pair;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@ManagedOperation(enabled = false)
@ManagedBy(value = CloudPolicy.class)
public final class CloudManager extends ManagerBase
{
  /**
   * Directory key used by every policy operation here and returned by getDirectoryNames, so all of
   * these must keep using the same value.
   */
  private static final String cloudPoliciesKey = "cloudPolicies";
  /**
   * Handlers are shared static instances, one per provider field, used by every policy whose type
   * maps to that field in getHandler.
   */
  private static final CloudPolicyHandler amazonEc2Handler =
       new Ec2CloudProvider();
  private static final CloudPolicyHandler goGridHandler =
       new GoGridPolicyHandler();
  private static final CloudPolicyHandler rackSpaceHandler = null;
  private static final CloudPolicyHandler opSourceHandler = null;
  private static final CloudPolicyHandler azureHandler = null;
  /**
   * Set lazily by getInstance and guarded by the class lock of that synchronized method.
   */
  private static CloudManager instance;

  private CloudManager()
  {
    super("PSC_CLOUD_MANAGER_NAME", 3);
  }

  @ManagedOperation
  public CloudPolicy[] getCloudPolicies()
  {
    return listObjects(cloudPoliciesKey, false, new CloudPolicy[] {});
  }

  public String[] getCloudPolicyNames()
  {
    return listNames(cloudPoliciesKey, false);
  }

  @ManagedOperation
  public void addCloudPolicy(CloudPolicy policy) throws ManagerException
  {
    addObject(cloudPoliciesKey, policy);
  }

  @ManagedOperation
  public void modifyCloudPolicy(CloudPolicy policy) throws ManagerException
  {
    modifyObject(cloudPoliciesKey, policy);
  }

  @ManagedOperation
  public CloudPolicy getCloudPolicy(String name)
  {
    return (CloudPolicy) getObject(cloudPoliciesKey, name);
  }

  @ManagedOperation
  public void removeCloudPolicy(String name)
       throws ManagerException, DependencyException
  {
    // Looking the policy up first makes removing an unknown name a silent no-op instead of a call
    // into removeObject.
    if (getCloudPolicy(name) != null)
    {
      removeObject(cloudPoliciesKey, name);
    }
  }

  @ManagedOperation
  public static synchronized CloudManager getInstance()
  {
    // The check and the creation run under the class lock, so concurrent first callers all get the
    // same instance.
    if (instance == null)
    {
      instance = new CloudManager();
    }
    return instance;
  }

  @Override
  protected String[] getDirectoryNames()
  {
    // Only one directory is managed, so this array must list the same key the add, modify, get,
    // list and remove methods use.
    return new String[] { cloudPoliciesKey };
  }

  @Override
  public final Set<ConfigurationParameter<?>> getDependencies()
  {
    // LinkedHashSet keeps insertion order; the single entry ties the CloudPolicy type to an
    // accessor that reads and writes through this manager.
    Set<ConfigurationParameter<?>> set =
         new LinkedHashSet<ConfigurationParameter<?>>();
    set.add(
         new ConfigurationParameter<>(CloudPolicy.class,
                                      new CloudPolicyAccessor()));
    return set;
  }

  /**
   * The load and reset hooks do nothing; policy lookups here go through the base class on each
   * call.
   */
  @Override
  protected void onDirectoryLoading(String s)
  {
  }

  @Override
  protected void onObjectsLoaded(String s, ManagedObject[] managedObjects)
  {
  }

  @Override
  protected synchronized void onReset()
  {
  }

  /**
   * Each cloud operation below resolves the handler from the policy type on every call and returns
   * the handler's result unchanged; a CloudException from getHandler or from the handler reaches
   * the caller.
   */
  public void launchPolicy(CloudPolicy policy) throws CloudException
  {
    getHandler(policy).refreshInstances(policy);
  }

  public List<String> getServerIds(CloudPolicy policy) throws CloudException
  {
    return getHandler(policy).launchInstances(policy);
  }

  public void setServerIds(CloudPolicy policy, List<String> identifiers)
       throws CloudException
  {
    getHandler(policy).terminateInstances(policy, identifiers);
  }

  public List<String> getServerNames(CloudPolicy policy) throws CloudException
  {
    return getHandler(policy).listInstanceAddresses(policy);
  }

  public void stopPolicy(CloudPolicy policy) throws CloudException
  {
    getHandler(policy).applyDefaults(policy);
  }

  public List<Pair<String, String>> getInstanceDetails(CloudPolicy policy)
       throws CloudException
  {
    return getHandler(policy).listImages(policy);
  }

  public List<Pair<String, String>> getPolicyOptions(CloudPolicy policy)
       throws CloudException
  {
    return getHandler(policy).listRegions(policy);
  }

  public List<Pair<String, String>> getInstanceInfo(CloudPolicy policy)
       throws CloudException
  {
    return getHandler(policy).listKeyPairs(policy);
  }

  public List<Pair<String, String>> getPricing(CloudPolicy policy)
       throws CloudException
  {
    return getHandler(policy).listSecurityGroups(policy);
  }

  public List<Pair<String, String>> getServerStates(CloudPolicy policy)
       throws CloudException
  {
    return getHandler(policy).listAvailabilityZones(policy);
  }

  public List<Pair<String, String>> getNetworkInfo(CloudPolicy policy)
       throws CloudException
  {
    return getHandler(policy).listInstanceTypes(policy);
  }

  public List<Pair<String, String>> getStorageInfo(CloudPolicy policy)
       throws CloudException
  {
    return getHandler(policy).listKernels(policy);
  }

  public List<Pair<String, String>> getRegions(CloudPolicy policy)
       throws CloudException
  {
    return getHandler(policy).listRamdisks(policy);
  }

  /**
   * Maps the policy's short type code to a handler field; the int constants of CloudPolicy are
   * compile-time values in short range, so they are valid case labels.
   */
  private static CloudPolicyHandler getHandler(CloudPolicy policy)
       throws CloudException
  {
    short type = policy.getType();
    CloudPolicyHandler handler;
    switch (type)
    {
      case CloudPolicy.AMAZON_EC2:
        handler = amazonEc2Handler;
        break;
      case CloudPolicy.GO_GRID:
        handler = goGridHandler;
        break;
      case CloudPolicy.RACK_SPACE:
        handler = rackSpaceHandler;
        break;
      case CloudPolicy.OP_SOURCE:
        handler = opSourceHandler;
        break;
      case CloudPolicy.AZURE:
        handler = azureHandler;
        break;
      default:
        // Any code other than the five listed, for example 7, fails here with a localized message
        // built from that type.
        throw new CloudException(ResourceBundleWrapper.LOGGING
             .getString("CLOUD_UNKNOWN_TYPE", type));
    }
    return handler;
  }
}
