/*
 * Holds the configuration of an SFTP listener and gives a copy of itself to the listener that runs
 * it. Most settings are plain fields, serialized to XML and exposed to the API through their
 * getters. Some answers are fixed: the gateway always checks logins itself and always processes
 * files. The algorithm sets are read from the system policy on every call. The forwarding remote
 * is stored only by name and is looked up in CommunicationManager on each call, so a missing
 * remote turns proxying off instead of causing an error.
 */
package com.ralreza.server.listener.sftp;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractTcpListenerPolicy;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.Protocol;
import com.ralreza.util.StringUtils;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Listener policy of an SFTP server: clients log in with a password or a public key, the files
 * they put are run through the task lists and may be sent on to an SFTP remote policy. The
 * ciphers, MACs and key exchanges are those of the system policy.
 */
@TaskLink(url = SftpListenerPolicy.LINK_URL)
@ObjectType(displayKey = "SFTP_LISTENER_POLICY_TYPE")
@XmlRootElement(name = "sftpListenerPolicy")
@XmlType(name = "")
public class SftpListenerPolicy extends AbstractTcpListenerPolicy implements SftpListenerConfig
{
    /**
     * %s is filled with the policy's reference name.
     */
    public static final String LINK_URL = "/showSftpListener.do?referenceName=%s";

    /**
     * The value returned by getDefaultNamePrefix.
     */
    public static final String DEFAULT_NAME_PREFIX = "SftpListenerPolicy";

    /**
     * Empty by default, so no banner is shown unless one is set.
     */
    private String _banner = "";

    /**
     * The SSH key the server identifies itself with, unless the system key is used.
     */
    private String _sshKey = "";
    /**
     * False by default, so a new policy identifies itself with _sshKey.
     */
    private boolean _useSystemKey;

    /**
     * A new policy allows password logins and refuses public key logins until
     * _allowClientPublicKey is set.
     */
    private boolean _allowClientPasswordAuth = true;
    private boolean _allowClientPublicKey;
    private String _authorizedSshKeys = "";

    /**
     * The ACL policy a client's login is checked against.
     */
    private String _acl = "";
    /**
     * A new policy starts with the unrestricted IP ACL policy.
     */
    private String _ipAclPolicy = AclManager.UNRESTRICTED_POLICY_NAME;

    /**
     * The SFTP remote policy the received files are sent to; empty when none.
     */
    private String _sftpRemotePolicy = "";
    /**
     * False by default, so the remote's response is not written back to the client unless this is
     * set.
     */
    private boolean _sendResponseToClient;

    public SftpListenerPolicy()
    {
        super();
        try
        {
            // Starts a new policy on the system default SSH port; the catch exists only because
            // setListenerPort declares ValidationException.
            setListenerPort(SystemPolicy.DEFAULT_SSH_PORT);
        }
        catch (ValidationException e)
        {
            // the default port is valid
        }
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public String getBanner()
    {
        return _banner;
    }

    public void setBanner(String banner)
    {
        _banner = banner;
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public String getSshKey()
    {
        return _sshKey;
    }

    public void setSshKey(String sshKey)
    {
        _sshKey = sshKey;
    }

    @Override
    public boolean isUseSystemKey()
    {
        return _useSystemKey;
    }

    public void setUseSystemKey(boolean useSystemKey)
    {
        _useSystemKey = useSystemKey;
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public boolean isAllowClientPasswordAuth()
    {
        return _allowClientPasswordAuth;
    }

    public void setAllowClientPasswordAuth(boolean allowClientPasswordAuth)
    {
        _allowClientPasswordAuth = allowClientPasswordAuth;
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public boolean isAllowClientPublicKey()
    {
        return _allowClientPublicKey;
    }

    public void setAllowClientPublicKey(boolean allowClientPublicKey)
    {
        _allowClientPublicKey = allowClientPublicKey;
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public String getAuthorizedSshKeys()
    {
        return _authorizedSshKeys;
    }

    public void setAuthorizedSshKeys(String authorizedSshKeys)
    {
        _authorizedSshKeys = authorizedSshKeys;
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public String getAcl()
    {
        return _acl;
    }

    public void setAcl(String acl)
    {
        _acl = acl;
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public String getIpAclPolicy()
    {
        return _ipAclPolicy;
    }

    public void setIpAclPolicy(String ipAclPolicy)
    {
        _ipAclPolicy = ipAclPolicy;
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public String getSftpRemotePolicy()
    {
        return _sftpRemotePolicy;
    }

    public void setSftpRemotePolicy(String sftpRemotePolicy)
    {
        _sftpRemotePolicy = sftpRemotePolicy;
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public boolean isSendResponseToClient()
    {
        return _sendResponseToClient;
    }

    public void setSendResponseToClient(boolean sendResponseToClient)
    {
        _sendResponseToClient = sendResponseToClient;
    }

    /**
     * The gateway checks the logins itself.
     */
    @Override
    public boolean isSkipLocalAuth()
    {
        return false;
    }

    /**
     * The received files are always run through the task lists.
     */
    @Override
    public boolean isProcess()
    {
        return true;
    }

    /**
     * The sessions work on the file system of the SFTP remote policy, when one is named.
     */
    @Override
    public boolean isEnableProxySftp()
    {
        // Follows getClientConfig, so this is true only while the named remote exists as an
        // SftpRemotePolicy. It costs one policy lookup on every call.
        return getClientConfig() != null;
    }

    @Override
    public RemotePolicy getClientConfig()
    {
        try
        {
            // An empty name means there is no remote and skips the lookup. A name that is not
            // found as an SftpRemotePolicy also yields null, so callers must handle null rather
            // than an exception.
            return StringUtils.isEmpty(_sftpRemotePolicy) ? null
                : CommunicationManager.getInstance().getPolicyOfType(_sftpRemotePolicy, SftpRemotePolicy.class);
        }
        catch (PolicyNotFoundException e)
        {
            return null;
        }
    }

    @Override
    public AbstractTcpListenerPolicy getListenerPolicy()
    {
        // The policy serves as its own TCP listener policy.
        return this;
    }

    @Override
    public Set<SshCipher> getEnabledCiphers()
    {
        // Read on each call, so a change to the system policy reaches the listener without editing
        // this policy.
        return SystemManager.getInstance().getSystemPolicy().getEnabledCiphers();
    }

    @Override
    public Set<SshHmac> getEnabledMacs()
    {
        return SystemManager.getInstance().getSystemPolicy().getEnabledMacs();
    }

    @Override
    public Set<SshKeyExchanges> getEnabledKeyExchanges()
    {
        return SystemManager.getInstance().getSystemPolicy().getEnabledKeyExchanges();
    }

    @Override
    public String getListenerProtocolString()
    {
        return "sftp";
    }

    /**
     * Pairs only with a remote whose protocol is "sftp".
     */
    @Override
    public boolean canPairWithRemote(String protocol)
    {
        // equalsIgnoreCase also pairs "SFTP", and a null protocol gives false.
        return "sftp".equalsIgnoreCase(protocol);
    }

    @Override
    public Protocol getNetworkProtocol()
    {
        return Protocol.SFTP;
    }

    @Override
    public String getDefaultNamePrefix()
    {
        return DEFAULT_NAME_PREFIX;
    }

    @Override
    public ListenerPeer getPeer()
    {
        // The listener runs on a copy of this policy, in front of its SFTP remote policy.
        return new SftpListener(clone(), false);
    }

    @Override
    public SftpListenerPolicy clone()
    {
        // The cast relies on the inherited clone returning an object of this class.
        return (SftpListenerPolicy) super.clone();
    }
}
