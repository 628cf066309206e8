/*
 * Describes an appliance model by its name and the interface names used for its WAN, LAN,
 * management and failover ports. The constructors chain from the fewest arguments to the full set
 * and fill in defaults. Every field except the management-port flag is fixed once the model is
 * built. Each series test compares the model name against a fixed name set, so membership depends
 * only on the exact, case-sensitive name given at construction. Subclasses supply only the
 * hardware check.
 */
package com.ralreza.system;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * An appliance model: its name, the network interfaces that serve as WAN, LAN, management and
 * failover ports, and the series it belongs to (told by its name). Each model decides in
 * {@link #matchesHardwareConfiguration(String)} whether the hardware found is its own.
 */
public abstract class ApplianceModelImpl implements ApplianceModel {

    private static final Set<String> SERIES_15XX = names(MODEL_1500, MODEL_1501, MODEL_1502, MODEL_1503,
            MODEL_1503D, MODEL_1504, MODEL_1505, MODEL_1505D, MODEL_1506);
    private static final Set<String> SERIES_25X = names(MODEL_2563, MODEL_2563D, MODEL_2564);
    private static final Set<String> SERIES_3X = names(MODEL_3563, MODEL_3563D, MODEL_3564);
    private static final Set<String> SERIES_45X_REV_A = names(MODEL_4563, MODEL_4563D, MODEL_4564);
    private static final Set<String> SERIES_45X_REV_B = names(MODEL_4563_B, MODEL_4563D_B, MODEL_4564_B);
    private static final Set<String> SERIES_45X_REV_C = names(MODEL_4563_C, MODEL_4563D_C, MODEL_4564_C);
    /**
     * The 5xxx set also holds the revision C names, so is5xModel is true for them, while
     * SERIES_5X_REV_C singles them out for isRevCModel.
     */
    private static final Set<String> SERIES_5X = names(MODEL_5563, MODEL_5563D, MODEL_5564, MODEL_5563_C,
            MODEL_5563D_C, MODEL_5564_C);
    private static final Set<String> SERIES_5X_REV_C = names(MODEL_5563_C, MODEL_5563D_C, MODEL_5564_C);
    private static final Set<String> SERIES_6X = names(MODEL_6563, MODEL_6564);
    private static final Set<String> VIRTUAL_IMAGES = names(MODEL_VMWARE, MODEL_DOCKER, MODEL_AMI, MODEL_AZURE,
            MODEL_VMWARE_HSM);

    private final String name;
    private final String wan;
    private final String lan;
    private final String mgmt;
    private final String failover;
    private final boolean legacy;
    /**
     * The only mutable field: it starts true and changes only through setThirdInterfacePresent. It
     * is independent of mgmt, so getMgmt still returns a name when this is false.
     */
    private boolean thirdInterfacePresent = true;

    /**
     * A model without appliance ports of its own (a software install): the classic port names
     * eth0, eth1 and eth2 stand for WAN, LAN and management, the management port also for failover.
     */
    public ApplianceModelImpl(final String name) {
        // A subclass built with only a name ends up with wan ETH0, lan ETH1, ETH2 as both mgmt and
        // failover, and not legacy.
        this(name, ETH0, ETH1, ETH2, false);
    }

    /**
     * A model with three ports; failover runs over the management port.
     */
    public ApplianceModelImpl(final String name, final String wan, final String lan, final String mgmt,
            final boolean legacy) {
        // Passes mgmt twice, so getFailover and getMgmt return the same name.
        this(name, wan, lan, mgmt, mgmt, legacy);
    }

    /**
     * A model with a port of its own for failover.
     */
    public ApplianceModelImpl(final String name, final String wan, final String lan, final String mgmt,
            final String failover, final boolean legacy) {
        this.name = name;
        this.wan = wan;
        this.lan = lan;
        this.mgmt = mgmt;
        this.failover = failover;
        this.legacy = legacy;
    }

    private static Set<String> names(final String... names) {
        // Duplicate names collapse. Lookups use equals, so a name that differs only in case
        // belongs to no series.
        return new HashSet<>(Arrays.asList(names));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public abstract boolean matchesHardwareConfiguration(String lspci);

    /**
     * @return {@code true} unless the model was marked as having no third (management) port.
     */
    @Override
    public boolean hasMgmtInterface() {
        return thirdInterfacePresent;
    }

    /**
     * Marks whether the model has its third (management) port; models with fewer ports (cloud
     * images, some 15xx models) have not.
     */
    public void setThirdInterfacePresent(final boolean present) {
        this.thirdInterfacePresent = present;
    }

    @Override
    public String getLan() {
        return lan;
    }

    @Override
    public String getWan() {
        return wan;
    }

    @Override
    public String getMgmt() {
        return mgmt;
    }

    @Override
    public String getFailover() {
        return failover;
    }

    @Override
    public boolean isLegacy() {
        return legacy;
    }

    @Override
    public boolean is15xxModel() {
        return SERIES_15XX.contains(name);
    }

    @Override
    public boolean is25xModel() {
        return SERIES_25X.contains(name);
    }

    @Override
    public boolean is3xModel() {
        return SERIES_3X.contains(name);
    }

    /**
     * @return {@code true} for every revision of the 4xxx series.
     */
    @Override
    public boolean is4xModel() {
        // A name in any of the three revision sets counts. Revisions A and B go through their own
        // tests, and revision C through its set directly.
        return is45xRevAModel() || is45xRevBModel() || SERIES_45X_REV_C.contains(name);
    }

    @Override
    public boolean is45xRevAModel() {
        return SERIES_45X_REV_A.contains(name);
    }

    @Override
    public boolean is45xRevBModel() {
        return SERIES_45X_REV_B.contains(name);
    }

    /**
     * @return {@code true} for every revision of the 5xxx series.
     */
    @Override
    public boolean is5xModel() {
        return SERIES_5X.contains(name);
    }

    @Override
    public boolean isVirtualImage() {
        // Only the listed image names count; a model marked as having no third port is not thereby
        // virtual.
        return VIRTUAL_IMAGES.contains(name);
    }

    /**
     * @return {@code true} for the revision C models of the 4xxx and 5xxx series.
     */
    @Override
    public boolean isRevCModel() {
        // Because both sets are combined, any 4xxx or 5xxx revision C name gives true, and such a
        // name also passes is4xModel or is5xModel.
        return SERIES_45X_REV_C.contains(name) || SERIES_5X_REV_C.contains(name);
    }

    @Override
    public boolean is6xModel() {
        return SERIES_6X.contains(name);
    }

    @Override
    public String toString() {
        // Prints the bare name, so logs show the same text that the series tests compare.
        return name;
    }
}
