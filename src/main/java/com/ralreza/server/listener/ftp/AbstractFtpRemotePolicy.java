/*
 * Shared settings for FTP and SFTP remote policies, built on the TCP remote policy. The class is
 * marked XmlTransient, so only concrete subclasses appear as XML types. Both setters normalize
 * their input, so the getters never return null, and clone narrows the inherited copy to this
 * type.
 */
package com.ralreza.server.listener.ftp;

import com.ralreza.server.listener.AbstractTcpRemotePolicy;
import com.ralreza.server.listener.sftp.TransferMode;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the remote policies that put a message as a file on an FTP or SFTP server: the
 * directory the file goes to and the transfer mode.
 */
@XmlTransient
public abstract class AbstractFtpRemotePolicy extends AbstractTcpRemotePolicy
{
    /**
     * The directory on the server the file is put in; empty for the login directory. It may hold
     * global variables.
     */
    private String _directory = "";

    /**
     * How the file is sent.
     */
    private TransferMode _transferMode = TransferMode.BINARY;

    @ApiModelProperty
    @XmlElement
    public String getDirectory()
    {
        return _directory;
    }

    public void setDirectory(String directory)
    {
        // Null becomes empty and other values are trimmed, e.g. " /in " is stored as "/in".
        _directory = (directory == null) ? "" : directory.trim();
    }

    @ApiModelProperty
    @XmlElement
    public TransferMode getTransferMode()
    {
        return _transferMode;
    }

    public void setTransferMode(TransferMode transferMode)
    {
        // Null falls back to BINARY, the starting value.
        _transferMode = (transferMode == null) ? TransferMode.BINARY : transferMode;
    }

    @Override
    public AbstractFtpRemotePolicy clone()
    {
        return (AbstractFtpRemotePolicy) super.clone();
    }
}
