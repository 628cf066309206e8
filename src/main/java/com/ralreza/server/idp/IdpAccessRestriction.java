/*
 * Mutable bean describing one restriction, filled in through its setters. The defaults are no
 * restriction and an empty source type set, so a bean left unfilled restricts nothing.
 */
package com.ralreza.server.idp;

import java.util.EnumSet;

/**
 * One restriction a sensor holds: the node and IDP group it belongs to, the rule, whether it was
 * set on requests or responses, whether it blocks or throttles, what it applies to (address or
 * user) and the address or user key it applies to.
 */
public final class IdpAccessRestriction {
    private Integer nodeId;
    private String idpGroupName;
    private String idpRuleName;
    private boolean request;
    /**
     * NONE until setAccessRestriction is called.
     */
    private IdpAction.Restriction accessRestriction = IdpAction.Restriction.NONE;
    /**
     * Never null: it starts empty, and the setter replaces null with an empty set.
     */
    private EnumSet<Sensor.TriggerSource> sourceType = EnumSet.noneOf(Sensor.TriggerSource.class);
    private String source;

    public Integer getNodeId() {
        return nodeId;
    }

    public void setNodeId(Integer nodeId) {
        this.nodeId = nodeId;
    }

    public String getIdpGroupName() {
        return idpGroupName;
    }

    public void setIdpGroupName(String idpGroupName) {
        this.idpGroupName = idpGroupName;
    }

    public String getIdpRuleName() {
        return idpRuleName;
    }

    public void setIdpRuleName(String idpRuleName) {
        this.idpRuleName = idpRuleName;
    }

    /**
     * @return true for a restriction set on requests, false for one set on responses
     */
    public boolean isRequest() {
        return request;
    }

    public void setRequest(boolean request) {
        this.request = request;
    }

    public IdpAction.Restriction getAccessRestriction() {
        return accessRestriction;
    }

    public void setAccessRestriction(IdpAction.Restriction accessRestriction) {
        this.accessRestriction = accessRestriction;
    }

    /**
     * @return what the restriction applies to: the address, the user or both
     */
    public EnumSet<Sensor.TriggerSource> getSourceType() {
        // Returns a copy, so changes made by the caller do not reach the stored set.
        return sourceType.clone();
    }

    public void setSourceType(EnumSet<Sensor.TriggerSource> sourceType) {
        // A null argument is stored as an empty set. Any other set is copied, so the caller's
        // later changes to it are not seen here.
        this.sourceType = sourceType == null ? EnumSet.noneOf(Sensor.TriggerSource.class) : sourceType.clone();
    }

    /**
     * @return the address or user key the restriction applies to
     */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
