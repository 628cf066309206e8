/*
 * Lists, as enum constants, the policy fields that may be overridden per agent. Each is tied to
 * the policy class that holds it, a policy type label, a bean property name and the data type of
 * its value. Callers walk getAll to build the editable fields. The display getters return empty
 * strings so the policy's and the field's own names are shown, and no field has related fields.
 */
package com.ralreza.server.gdm;

import com.ralreza.server.gdm.EditableField.DataType;
import com.ralreza.server.listener.ftp.FtpPolicy;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The policy fields whose values a managed machine policy may override when configuration is
 * published to an agent: the communication fields of the listener and remote policies (the
 * address and port a listener binds to, the server a remote policy connects to). Each becomes an
 * {@link EditableField}.
 */
public enum FieldDescriptor
{
    /**
     * The HTTP fields span two policy classes, listener and remote, while all three FTP fields
     * belong to FtpPolicy. Listener addresses and ports use different data types from remote
     * addresses.
     */
    HTTP_LISTENER_IP(HttpListenerPolicy.class, "HTTP Listener", "ListenerIp", DataType.DT_IP_HOST_NO_MGMT),
    HTTP_LISTENER_PORT(HttpListenerPolicy.class, "HTTP Listener", "ListenerPort", DataType.DT_PORT_NO_WA_GDM),
    HTTP_REMOTE_IP(HttpRemotePolicy.class, "HTTP Remote", "RemoteServerIp", DataType.DT_IP_HOST),
    FTP_LISTENER_IP(FtpPolicy.class, "FTP", "ListenerIp", DataType.DT_IP_HOST_NO_MGMT),
    FTP_LISTENER_PORT(FtpPolicy.class, "FTP", "ListenerPort", DataType.DT_PORT_NO_WA_GDM),
    FTP_REMOTE_IP(FtpPolicy.class, "FTP", "RemoteServerIp", DataType.DT_IP_HOST);

    private final Class<?> targetClass;
    private final String policyType;
    private final String fieldName;
    private final DataType dataType;

    FieldDescriptor(Class<?> targetClass, String policyType, String fieldName, DataType dataType)
    {
        this.targetClass = targetClass;
        this.policyType = policyType;
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    /**
     * @return all descriptors, in declaration order.
     */
    public static List<FieldDescriptor> getAll()
    {
        // values() gives a new array on each call, so each list is separate. Arrays.asList makes
        // it fixed-size, so add or remove throws.
        return Arrays.asList(values());
    }

    /** @return the policy class the field belongs to. */
    public Class<?> getTargetClass()
    {
        return targetClass;
    }

    /** @return the policy type shown with the field. */
    public String getPolicyType()
    {
        return policyType;
    }

    /** @return "": the display name of the policy itself is shown. */
    public String getDisplayPolicyName()
    {
        return "";
    }

    /** @return the name of the bean property. */
    public String getFieldName()
    {
        return fieldName;
    }

    /** @return "": the field name itself is shown. */
    public String getDisplayFieldResource()
    {
        return "";
    }

    public DataType getDataType()
    {
        return dataType;
    }

    /** @return the fields edited together with this one; none. */
    public List<FieldDescriptor> getRelatedFields()
    {
        return Collections.emptyList();
    }
}
