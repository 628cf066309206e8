package com.ralreza.server.idp;

import com.ralreza.util.DeepObjects;

/**
 * Container for an IDP Response, which holds one criteria.
 *
 */
public class IdpResponseCriteria
{
    /**
     * The IdpType this object represents.  Set to PROJECT by default.
     */
    private IdpRequest.IdpType type = IdpRequest.IdpType.PROJECT;

    /**
     * The unique identifier for the criterion
     */
    private Integer criterionId;

    /**
     * Criteria, if set, will contain a value in this field.
     */
    private String name;

    /**
     * Specifies whether the everyone quota would be exceeded.
     */
    private boolean everyoneTrigger;

    /**
     * Specifies whether the per-source-IP Enforcer settings would need to be
     * updated.
     */
    private boolean ipTrigger;

    /**
     * Specifies whether per-user Enforcer settings would need to be updated.
     */
    private boolean userTrigger;

    /**
     * Specifies whether operation access for everyone has been disabled.
     */
    private boolean everyoneBlocked;

    /**
     * Specifies whether operation access for the IP address is blocked.
     */
    private boolean ipBlocked;

    /**
     * Specifies whether operation access for the user is blocked.
     */
    private boolean userBlocked;

    /**
     * Specifies whether operation access for everyone has been throttled.
     */
    private boolean everyoneThrottled;

    /**
     * Specifies whether operation access for the IP address is throttled.
     */
    private boolean ipThrottled;

    /**
     * Specifies whether operation access for the user is throttled.
     */
    private boolean userThrottled;

    /**
     * When everyoneTrigger is true, everyoneTriggerValue holds the value
     * to use for the everyone sensor.
     */
    private long everyoneTriggerValue;

    /**
     * When ipTrigger is set, this is the value to use to calculate the
     * new sensor baseline.
     */
    private long ipTriggerValue;

    /**
     * When userTrigger is set, this is the value to use to calculate the new
     * sensor baseline.
     */
    private long userTriggerValue;

    /**
     *  The block value for everyone, used when everyoneBlocked is set.
     */
    private int everyoneBlockedValue;

    /**
     *  The block value for the IP address, used when ipBlocked is set.
     */
    private int ipBlockedValue;

    /**
     *  The block value for the user, used when userBlocked is set.
     */
    private int userBlockedValue;

    /**
     *  The throttle value for everyone, used when everyoneThrottled is set.
     */
    private int everyoneThrottledValue;

    /**
     *  The throttle value for the IP address, used when ipThrottled is set.
     */
    private int ipThrottledValue;

    /**
     *  The throttle value for the user, used when userThrottled is set.
     */
    private int userThrottledValue;

    /**
     * Stores the username for the user for which this response was created.
     */
    private String label;

    /**
     * Stores the IP address for the connection for which this response was
     * created.
     */
    private String sourceId;

    /**
     * Specifies whether this response reports low memory.
     */
    private boolean lowMemory;

    /**
     * Get the type of IDP Enforcer this object represents.
     *
     * @return The type of IDP Enforcer this object represents.
     */
    public final IdpRequest.IdpType getType() {
        // Defaults to PROJECT, so a response added to IdpResponseMap without setType is filed
        // under PROJECT.
        return type;
    }

    /**
     * Set the type of IDP Enforcer this object represents.
     *
     * @param type The type of IDP Enforcer this object represents.
     */
    public final void setType(IdpRequest.IdpType type) {
        // Must not be null once the response goes into IdpResponseMap or through
        // IdpEngine.responsesToXml: both call toString() on it.
        this.type = type;
    }

    /**
     * Determine whether the everyone quota would be exceeded, or not.
     *
     * @return true if everyone would exceed quota, false otherwise.
     */
    public final boolean isEveryoneTrigger() {
        // responsesToXml writes everyoneTriggerValue only while this is true; otherwise the value
        // is not sent, whatever it holds.
        return everyoneTrigger;
    }

    /**
     * Set the whether or not the everyone quota is exceeded.
     *
     * @param everyoneTrigger true if everyone would exceed quota, false
     *                        otherwise.
     */
    public final void setEveryoneTrigger(boolean everyoneTrigger) {
        // Set the flag and its value together, since a value set without its flag is dropped when
        // encoding.
        this.everyoneTrigger = everyoneTrigger;
    }

    /**
     * Determine whether the ipTriggerValue should be used to update its
     * associated sensor baseline.
     *
     * @return true if the ipTriggerValue should be used, false otherwise.
     */
    public final boolean isIpTrigger() {
        // Same pairing as everyoneTrigger: ipTriggerValue is encoded only while this flag is set.
        return ipTrigger;
    }

    /**
     * Set whether the ipTriggerValue should be used to update its
     * associated sensor baseline.
     *
     * @param ipTrigger true if the ipTriggerValue should be considered,
     *                  false otherwise.
     */
    public final void setIpTrigger(boolean ipTrigger) {
        this.ipTrigger = ipTrigger;
    }

    /**
     * Determine whether the userTriggerValue should be used to update its
     * associated sensor baseline.
     *
     * @return true if the userTriggerValue should be used, false otherwise.
     */
    public final boolean isUserTrigger() {
        // userTriggerValue is encoded only while this flag is set.
        return userTrigger;
    }

    /**
     * Set whether the userTriggerValue should be used to update its
     * associated sensor baseline.
     *
     * @param userTrigger true if the userTriggerValue should be considered,
     *                    false otherwise.
     */
    public final void setUserTrigger(boolean userTrigger) {
        this.userTrigger = userTrigger;
    }

    /**
     * Get the response value to use to modify the Everyone sensor.
     *
     * @return The sensor value to use to re-calculate the sensor baseline.
     */
    public final long getEveryoneTriggerValue() {
        // Long, unlike the int block and throttle values. It is 0 until set.
        return everyoneTriggerValue;
    }

    /**
     * Set the sensor value to use during re-calculation of the Everyone
     * sensor baseline.
     *
     * @param everyoneTriggerValue  The value to use to modify the Everyone
     *                              sensor.
     */
    public final void setEveryoneTriggerValue(long everyoneTriggerValue) {
        this.everyoneTriggerValue = everyoneTriggerValue;
    }

    /**
     * Get the response value to use to modify the per-IP Address sensor.
     *
     * @return The sensor value to use to re-calculate the sensor baseline.
     */
    public final long getIpTriggerValue() {
        // 0 until set, and ignored in the XML while ipTrigger is false.
        return ipTriggerValue;
    }

    /**
     * Set the sensor value to use during re-calculation of the per-IP Address
     * sensor baseline.
     *
     * @param ipTriggerValue The value to use to modify the per-IP Address
     *                       sensor.
     */
    public final void setIpTriggerValue(long ipTriggerValue) {
        this.ipTriggerValue = ipTriggerValue;
    }

    /**
     * Get the response value to use to modify the per-user sensor.
     *
     * @return The sensor value to use to re-calculate the sensor baseline.
     */
    public final long getUserTriggerValue() {
        // 0 until set, and ignored in the XML while userTrigger is false.
        return userTriggerValue;
    }

    /**
     * Set the sensor value to use during re-calculation of the per-user
     * sensor baseline.
     *
     * @param userTriggerValue The value to use to modify the per-user sensor.
     */
    public final void setUserTriggerValue(long userTriggerValue) {
        this.userTriggerValue = userTriggerValue;
    }

    /**
     * Get user label for the user for which this response was generated.
     *
     * @return The user label for the user for which this response was generated.
     */
    public final String getLabel() {
        // Not encoded by responsesToXml, but part of equals and hashCode, so responses for
        // different users are unequal.
        return label;
    }

    /**
     * Set the user label for the user.
     *
     * @param label The user label for the user.
     */
    public final void setLabel(String label) {
        this.label = label;
    }

    /**
     * Get the source id for the connection for which this response was generated.
     *
     * @return The source id for the connection, or NULL if there is none.
     */
    public final String getSourceId() {
        // Null until set. Like the label, it is not encoded but takes part in equals and hashCode.
        return sourceId;
    }

    /**
     * Set the connection source ID for the connection.
     *
     * @param sourceId The source ID for the connection.
     */
    public final void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * Marks this response as reporting low memory.
     */
    public final void enableLowMemory() {
        // Once set, responsesToXml writes only type, criterion, name and lowMemory, and skips
        // every trigger, block and throttle element even when set.
        setLowMemory(true);
    }

    /**
     * Get the criterion object id. This id serves as the unique identifier for
     * the criterion.
     *
     * @return The criterion ID
     * @see IdpCriterion for a list of valid criterion IDs
     */
    public final Integer getCriterionId() {
        // Null until set; responsesToXml calls toString() on it, so it must be set before
        // encoding.
        return criterionId;
    }

    /**
     * Set the criterion ID
     *
     * @param id The criterion ID
     */
    public final void setCriterionId(Integer id) {
        criterionId = id;
    }

    /**
     * Whether this response reports low memory.
     *
     * @return true if this response reports low memory, false otherwise
     */
    public final boolean isLowMemory() {
        return lowMemory;
    }

    /**
     * Set whether this response reports low memory.
     *
     * @param lowMemory true if this response reports low memory, false otherwise
     */
    public final void setLowMemory(boolean lowMemory) {
        this.lowMemory = lowMemory;
    }

    /**
     * Get the reference name of the object to which this criterion applies to.
     *
     * @return The reference name of the object to which this criterion applies to.
     */
    public final String getName() {
        // Null until set; encoded as the name element of the response.
        return name;
    }

    /**
     * Set the reference name of the object to which this criterion applies to.
     *
     * @param name The reference name of the object to which this criterion applies to.
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Does this response object send word that operation access for everyone
     * has been blocked?
     *
     * @return true if the response asks the server to block operation access
     * for everyone, false if not.
     */
    public final boolean isEveryoneBlocked() {
        // Each block and throttle flag works the same way: its int value is encoded only while the
        // flag is true.
        return everyoneBlocked;
    }

    /**
     * Set whether the response asks the server to block operation access for
     * everyone.
     *
     * @param everyoneBlocked true if everyone is blocked from accessing the
     *                        operation, false if not.
     */
    public final void setEveryoneBlocked(boolean everyoneBlocked) {
        this.everyoneBlocked = everyoneBlocked;
    }

    /**
     * Does this response object send word that operation access for the
     * connection host IP address has been blocked?
     *
     * @return true if the response asks the server to block operation access
     * for a host IP address, false if not.
     */
    public final boolean isIpBlocked() {
        return ipBlocked;
    }

    /**
     * Set whether the response asks the server to block operation access for
     * the connection host IP address.
     *
     * @param ipBlocked true if the host IP address is blocked from accessing
     *                  the operation, false if not.
     */
    public final void setIpBlocked(boolean ipBlocked) {
        this.ipBlocked = ipBlocked;
    }

    /**
     * Does this response object send word that operation access for a specific
     * user has been blocked?
     *
     * @return true if the response asks the server to block operation access
     * for a user, false if not.
     */
    public final boolean isUserBlocked() {
        return userBlocked;
    }

    /**
     * Set whether the response asks the server to block operation access for a
     * specific user.
     *
     * @param userBlocked true if the specific user is blocked from accessing
     *                    the operation, false if not.
     */
    public final void setUserBlocked(boolean userBlocked) {
        this.userBlocked = userBlocked;
    }

    /**
     * Does this response object send word that operation access for everyone
     * has been throttled?
     *
     * @return true if the response asks the server to throttle operation access
     * for everyone, false if not.
     */
    public final boolean isEveryoneThrottled() {
        return everyoneThrottled;
    }

    /**
     * Set whether the response asks the server to throttle operation access for
     * everyone.
     *
     * @param everyoneThrottled true if the response asks the server to throttle
     * operation access for everyone, false if not.
     */
    public final void setEveryoneThrottled(boolean everyoneThrottled) {
        this.everyoneThrottled = everyoneThrottled;
    }

    /**
     * Does this response object send word that operation access for the
     * connection host IP address has been throttled?
     *
     * @return true if the response asks the server to throttle operation access
     * for a host IP address, false if not.
     */
    public final boolean isIpThrottled() {
        return ipThrottled;
    }

    /**
     * Set whether the response asks the server to throttle operation access
     * for the connection host IP address.
     *
     * @param ipThrottled When true, the host IP address is throttled from
     *                    accessing the operation.
     */
    public final void setIpThrottled(boolean ipThrottled) {
        this.ipThrottled = ipThrottled;
    }

    /**
     * Does this response object send word that operation access for a specific
     * user has been throttled?
     *
     * @return true if the response asks the server to throttle operation access
     * for a user, false if not.
     */
    public final boolean isUserThrottled() {
        return userThrottled;
    }

    /**
     * Set whether the response asks the server to throttle operation access for
     * a specific user.
     *
     * @param userThrottled true if the specific user is throttled from
     *                      accessing the operation, false if not.
     */
    public final void setUserThrottled(boolean userThrottled) {
        this.userThrottled = userThrottled;
    }

    /**
     * Get everyoneBlockedValue
     * @return the everyoneBlockedValue
     */
    public final int getEveryoneBlockedValue() {
        // 0 until set; encoded only when everyoneBlocked is true.
        return everyoneBlockedValue;
    }

    /**
     * Set everyoneBlockedValue
     * @param everyoneBlockedValue the everyoneBlockedValue to set
     */
    public final void setEveryoneBlockedValue(int everyoneBlockedValue) {
        this.everyoneBlockedValue = everyoneBlockedValue;
    }

    /**
     * Get ipBlockedValue
     * @return the ipBlockedValue
     */
    public final int getIpBlockedValue() {
        // 0 until set; encoded only when ipBlocked is true.
        return ipBlockedValue;
    }

    /**
     * Set ipBlockedValue
     * @param ipBlockedValue the ipBlockedValue to set
     */
    public final void setIpBlockedValue(int ipBlockedValue) {
        this.ipBlockedValue = ipBlockedValue;
    }

    /**
     * Get userBlockedValue
     * @return the userBlockedValue
     */
    public final int getUserBlockedValue() {
        // 0 until set; encoded only when userBlocked is true.
        return userBlockedValue;
    }

    /**
     * Set userBlockedValue
     * @param userBlockedValue the userBlockedValue to set
     */
    public final void setUserBlockedValue(int userBlockedValue) {
        this.userBlockedValue = userBlockedValue;
    }

    /**
     * Get everyoneThrottledValue
     * @return the everyoneThrottledValue
     */
    public final int getEveryoneThrottledValue() {
        // 0 until set; encoded only when everyoneThrottled is true.
        return everyoneThrottledValue;
    }

    /**
     * Set everyoneThrottledValue
     * @param everyoneThrottledValue  the everyoneThrottledValue to set
     */
    public final void setEveryoneThrottledValue(int everyoneThrottledValue) {
        this.everyoneThrottledValue = everyoneThrottledValue;
    }

    /**
     * Get ipThrottledValue
     * @return the ipThrottledValue
     */
    public final int getIpThrottledValue() {
        // 0 until set; encoded only when ipThrottled is true.
        return ipThrottledValue;
    }

    /**
     * Set the ipThrottledValue
     * @param ipThrottledValue the ipThrottledValue to set
     */
    public final void setIpThrottledValue(int ipThrottledValue) {
        this.ipThrottledValue = ipThrottledValue;
    }

    /**
     * Get userThrottledValue
     * @return the userThrottledValue
     */
    public final int getUserThrottledValue() {
        // 0 until set; encoded only when userThrottled is true.
        return userThrottledValue;
    }

    /**
     * Set the userThrottledValue
     * @param userThrottledValue the userThrottledValue to set
     */
    public final void setUserThrottledValue(int userThrottledValue) {
        this.userThrottledValue = userThrottledValue;
    }

    /**
     * True if any criteria has triggered Throttled.
     *
     * @return True if everyone, user, or IP is throttled.
     */
    public final boolean isThrottled() {
        // Block and trigger flags are not considered, so a response that only blocks returns
        // false.
        return isEveryoneThrottled() || isUserThrottled() || isIpThrottled();
    }

    /**
     * Are two IdpResponseCriteria objects equal?
     *
     * @param obj The object to compare this object to.
     * @return true if both objects have equal values, false otherwise.
     */
    @Override
    public final boolean equals(Object obj) {
        boolean val = false;

        if (obj instanceof IdpResponseCriteria) {
            IdpResponseCriteria otherResponse = (IdpResponseCriteria) obj;

            // Null names, types, source IDs and labels are compared through DeepObjects. The value
            // fields are compared as stored even when their flags are false, so two responses that
            // encode to the same XML can still be unequal.
            val = DeepObjects.deepEquals(otherResponse.getName(), getName())
                    && DeepObjects.deepEquals(otherResponse.getType(), getType())
                    && DeepObjects.areEqual(otherResponse.isEveryoneTrigger(), isEveryoneTrigger())
                    && DeepObjects.areEqual(otherResponse.getEveryoneTriggerValue(), getEveryoneTriggerValue())
                    && DeepObjects.areEqual(otherResponse.isIpTrigger(), isIpTrigger())
                    && DeepObjects.areEqual(otherResponse.getIpTriggerValue(), getIpTriggerValue())
                    && DeepObjects.areEqual(otherResponse.isUserTrigger(), isUserTrigger())
                    && DeepObjects.areEqual(otherResponse.getUserTriggerValue(), getUserTriggerValue())
                    && DeepObjects.areEqual(otherResponse.isEveryoneBlocked(), isEveryoneBlocked())
                    && DeepObjects.areEqual(otherResponse.getEveryoneBlockedValue(), getEveryoneBlockedValue())
                    && DeepObjects.areEqual(otherResponse.isIpBlocked(), isIpBlocked())
                    && DeepObjects.areEqual(otherResponse.getIpBlockedValue(), getIpBlockedValue())
                    && DeepObjects.areEqual(otherResponse.isUserBlocked(), isUserBlocked())
                    && DeepObjects.areEqual(otherResponse.getUserBlockedValue(), getUserBlockedValue())
                    && DeepObjects.areEqual(otherResponse.isEveryoneThrottled(), isEveryoneThrottled())
                    && DeepObjects.areEqual(otherResponse.getEveryoneThrottledValue(), getEveryoneThrottledValue())
                    && DeepObjects.areEqual(otherResponse.isIpThrottled(), isIpThrottled())
                    && DeepObjects.areEqual(otherResponse.getIpThrottledValue(), getIpThrottledValue())
                    && DeepObjects.areEqual(otherResponse.isUserThrottled(), isUserThrottled())
                    && DeepObjects.areEqual(otherResponse.getUserThrottledValue(), getUserThrottledValue())
                    && DeepObjects.areEqual(otherResponse.isLowMemory(), isLowMemory())
                    && DeepObjects.deepEquals(otherResponse.getSourceId(), getSourceId())
                    && DeepObjects.deepEquals(otherResponse.getLabel(), getLabel());
        }

        return val;
    }

    /**
     * Compute the hashcode for this object, based on the values of the
     * member variables of the object.
     *
     * @return The hashcode.
     */
    @Override
    public int hashCode() {
        // Lists exactly the fields compared in equals, so equal objects get equal hashes; a field
        // added to one must be added to the other. Primitives are boxed into the array.
        return DeepObjects.hash(new Object[]{getName(),
                getType(),
                isEveryoneTrigger(),
                getEveryoneTriggerValue(),
                isIpTrigger(),
                getIpTriggerValue(),
                isUserTrigger(),
                getUserTriggerValue(),
                isEveryoneBlocked(),
                getEveryoneBlockedValue(),
                isIpBlocked(),
                getIpBlockedValue(),
                isUserBlocked(),
                getUserBlockedValue(),
                isEveryoneThrottled(),
                getEveryoneThrottledValue(),
                isIpThrottled(),
                getIpThrottledValue(),
                isUserThrottled(),
                getUserThrottledValue(),
                isLowMemory(),
                getSourceId(),
                getLabel()});
    }

}
