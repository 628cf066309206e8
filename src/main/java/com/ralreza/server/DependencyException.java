package com.ralreza.server;

import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Set;

/**
 * Exception thrown when a managed object still has dependents.
 */
public class DependencyException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    /** Target dependency. */
    private final ManagedObject _dependency;

    /** Objects that depend on the target. */
    private final Set<ManagedObjectDescriptor<?>> _dependents;

    /**
     * Ctor.
     *
     * @param msg exception message
     * @param dep target dependency
     * @param deps objects that depend on the target.
     */
    public DependencyException(final String msg, final ManagedObject dep,
        final Set<ManagedObjectDescriptor<?>> deps)
    {
        // The caller builds this message; getDependencyMessage rebuilds a localized one from the
        // same dependency and dependents.
        super(msg);
        _dependency = dep;
        _dependents = deps;
    }

    /** Get the localized dependency message. */
    public String getDependencyMessage()
    {
        // The second parameter joins every dependent description into one string, so the bundle
        // entry always receives exactly two parameters.
        final String[] messageParams = new String[] {
            ManagedObjectUtil.describeWithName(_dependency),
            StringUtils.join((Object[]) ManagedObjectUtil.describeDescriptors(_dependents))
        };
        return ResourceBundleWrapper.LOGGING.getString("DEPM_EXIST_DEPENDENCY", messageParams);
    }

    /** Get the target dependency. */
    public final ManagedObject getDependency()
    {
        return _dependency;
    }

    /** Get the dependents. */
    public final Set<ManagedObjectDescriptor<?>> getDependents()
    {
        // This is the set given to the constructor, not a copy, so changes through it are seen by
        // every holder.
        return _dependents;
    }
}
