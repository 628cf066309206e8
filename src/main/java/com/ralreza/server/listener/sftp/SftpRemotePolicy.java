/*
 * Holds the settings for sending to an SFTP server, on top of the FTP remote settings it inherits:
 * port, login method and credentials, and host key checking. The constructor sets port 22, and
 * setRemoteAuth maps null to NON_SYSTEM_USER, so the auth mode is never null. getPeer gives
 * SftpHandler a clone. SftpHandler.createClient reads these settings through SftpClientFactory
 * when it connects.
 */
package com.ralreza.server.listener.sftp;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.ftp.AbstractFtpRemotePolicy;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Remote policy that puts each message as a file on an SFTP server, logging in with a user and
 * password or with an SSH key, and checking the server's host key when asked to.
 */
@TaskLink(url = SftpRemotePolicy.LINK_URL)
@ObjectType(displayKey = "SFTP_REMOTE_TYPE")
@XmlRootElement(name = "sftpRemotePolicy")
@XmlType(name = "")
public class SftpRemotePolicy extends AbstractFtpRemotePolicy implements RemotePolicy
{
    /**
     * %s is filled with the policy's reference name.
     */
    public static final String LINK_URL = "/showSftpRemote.do?referenceName=%s";

    public static final String DEFAULT_NAME_PREFIX = "SftpRemotePolicy";

    /**
     * The SSH port.
     */
    public static final int DEFAULT_PORT = 22;

    /**
     * Never null: both the initializer and setRemoteAuth fall back to NON_SYSTEM_USER.
     */
    private RemoteAuth _remoteAuth = RemoteAuth.NON_SYSTEM_USER;
    /**
     * The password login uses these credentials, and the key login uses _remoteSshKey and
     * _sshKeyUsername. All of them start empty.
     */
    private String _username = "";
    private String _password = "";
    private String _remoteSshKey = "";
    private String _sshKeyUsername = "";
    /**
     * False by default, so the server key is checked against _knownHosts only once this is set.
     */
    private boolean _verifyServerKey;
    private String _knownHosts = "";

    public SftpRemotePolicy()
    {
        super();
        try
        {
            // Sets port 22 on a new policy; the catch only satisfies the checked
            // ValidationException.
            setRemoteServerPort(DEFAULT_PORT);
        }
        catch (ValidationException e)
        {
            // the default port is valid
        }
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public RemoteAuth getRemoteAuth()
    {
        return _remoteAuth;
    }

    public void setRemoteAuth(RemoteAuth remoteAuth)
    {
        // A null argument resets the mode to NON_SYSTEM_USER rather than storing null.
        _remoteAuth = (remoteAuth == null) ? RemoteAuth.NON_SYSTEM_USER : remoteAuth;
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public String getUsername()
    {
        return _username;
    }

    public void setUsername(String username)
    {
        _username = username;
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public String getPassword()
    {
        return _password;
    }

    public void setPassword(String password)
    {
        _password = password;
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public String getRemoteSshKey()
    {
        return _remoteSshKey;
    }

    public void setRemoteSshKey(String remoteSshKey)
    {
        _remoteSshKey = remoteSshKey;
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public String getSshKeyUsername()
    {
        return _sshKeyUsername;
    }

    public void setSshKeyUsername(String sshKeyUsername)
    {
        _sshKeyUsername = sshKeyUsername;
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public boolean isVerifyServerKey()
    {
        return _verifyServerKey;
    }

    public void setVerifyServerKey(boolean verifyServerKey)
    {
        _verifyServerKey = verifyServerKey;
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public String getKnownHosts()
    {
        return _knownHosts;
    }

    public void setKnownHosts(String knownHosts)
    {
        _knownHosts = knownHosts;
    }

    @Override
    public String getRemoteProtocolString()
    {
        // This matches SftpListenerPolicy.canPairWithRemote, which accepts "sftp" in any case.
        return "sftp";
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
        // The peer runs on a copy, so later edits of this policy do not reach it.
        return new SftpHandler(clone());
    }

    @Override
    public SftpRemotePolicy clone()
    {
        return (SftpRemotePolicy) super.clone();
    }
}
