/*
 * Maps each product line to the lower-case name it has in license and product files, and finds a
 * product again from such a name. The lookup scans values() in declaration order, trims the input
 * and ignores case. It returns null rather than throwing when nothing matches. Every constant
 * shares the same final methods, so no product differs in implicit features or upgrade offers.
 */
package com.ralreza.license;

import java.util.Collections;
import java.util.Set;

/**
 * The product lines a license or the product file can name. No product grants a feature that its
 * license does not list.
 */
public enum Product
{
    XWALL("xwall"),
    SENTRY("sentry"),
    PRESIDIO("presidio"),
    FIA("fia"),
    SENTRYSTS("sentrysts"),
    SCC("scc"),
    CLOUD("cloud");

    private final String _name;

    Product(final String name)
    {
        _name = name;
    }

    /**
     * Returns the name used for this product in the license file and the product file.
     */
    public final String getName()
    {
        return _name;
    }

    /**
     * Returns the features this product has without the license listing them: none.
     */
    public final Set<Feature> getImplicitlySupportedFeatureSet()
    {
        // Collections.emptySet is immutable, so a caller cannot add features to the returned set.
        return Collections.emptySet();
    }

    /**
     * Returns <b>true</b> if feature upgrades are offered for this product.
     */
    public final boolean marketFeatureUpgrades()
    {
        return true;
    }

    /**
     * Returns the product with the given name, ignoring case and surrounding blanks, or
     * <b>null</b>.
     */
    public static final Product getByName(final String name)
    {
        if (name == null)
        {
            return null;
        }
        // Trimming first means " Sentry " matches SENTRY, because equalsIgnoreCase then compares
        // "Sentry" with "sentry". The match is whole-name, so "sentry" never matches SENTRYSTS.
        final String trimmed = name.trim();
        for (final Product product : values())
        {
            if (product._name.equalsIgnoreCase(trimmed))
            {
                return product;
            }
        }
        // Unknown, empty or blank names fall through to here, so callers must check for null.
        return null;
    }
}
