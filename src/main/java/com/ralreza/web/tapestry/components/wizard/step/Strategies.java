/*
 * Before each render, sorts every Strategy constant into a static list and a dynamic list by
 * isDynamic, keeping declaration order within each list. REPLICATION is left out unless the
 * licensed product is CLOUD or the bound _strategy parameter already holds REPLICATION, so a
 * stored choice stays visible. getLabel and getTitle build message keys from whichever constant
 * _loopStrategy holds.
 */
package com.ralreza.web.tapestry.components.wizard.step;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.license.Product;
import com.ralreza.server.listener.groupremote.Strategy;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;

public class Strategies {

    public static final String PREFIX = "wizard.step.strategies.radio.";

    @Parameter(required = true)
    @Property
    private Strategy _strategy;
    @Property
    private List<Strategy> _static;
    @Property
    private List<Strategy> _dynamic;
    @Property
    private Strategy _loopStrategy;

    @SetupRender
    void setupRender() {
        Product product = LicenseManagerFactory.getLicenseManagerInstance().getProduct();
        _static = new ArrayList<Strategy>();
        _dynamic = new ArrayList<Strategy>();
        for (Strategy strategy : Strategy.values()) {
            // Any constant other than REPLICATION always passes; REPLICATION passes only on CLOUD
            // or when it is the current value.
            if (product == Product.CLOUD || strategy != Strategy.REPLICATION || _strategy == strategy) {
                if (strategy.isDynamic()) {
                    _dynamic.add(strategy);
                } else {
                    _static.add(strategy);
                }
            }
        }
    }

    public String getLabel() {
        return getResource(".label");
    }

    public String getTitle() {
        return getResource(".title");
    }

    private String getResource(String suffix) {
        // For REPLICATION and ".title" the key is wizard.step.strategies.radio.REPLICATION.title;
        // _loopStrategy must be set before this runs.
        return ResourceBundleWrapper.WEBADMIN.getString(PREFIX + _loopStrategy.name() + suffix);
    }
}
