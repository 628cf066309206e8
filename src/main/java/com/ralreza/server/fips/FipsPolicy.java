/*
 * The single FIPS setting object: a flag that starts off, stored under a fixed reference name and
 * marked as a system policy.
 */
package com.ralreza.server.fips;

import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;

/**
 * The FIPS setting of the server: whether only FIPS 140 approved algorithms and providers may be
 * used. {@link FipsManager} keeps the one instance, stored under the name {@value #POLICY_NAME}.
 */
public class FipsPolicy extends AbstractManagedObject
{
    /** The reference name of the one FIPS policy. */
    public static final String POLICY_NAME = "FipsPolicy";

    private boolean _fipsMode = false;

    /**
     * Creates the policy with FIPS mode off. The ValidationException the setter declares cannot
     * occur for the fixed name.
     */
    public FipsPolicy()
    {
        try
        {
            setReferenceName(POLICY_NAME);
        }
        catch (ValidationException ignored)
        {
        }
    }

    @Override
    public boolean isSystemPolicy()
    {
        return true;
    }

    public boolean isFipsMode()
    {
        return _fipsMode;
    }

    public void setFipsMode(boolean fipsMode)
    {
        _fipsMode = fipsMode;
    }

    @Override
    public FipsPolicy clone()
    {
        // A shallow copy is enough because the only field is a boolean.
        return (FipsPolicy) super.clone();
    }
}
