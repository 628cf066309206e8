/*
 * Configures sending each message as a file to a remote FTP server, with optional TLS whose start
 * mode and SSL policy are set here, and supplies the peer that does the sending. The constructor
 * presets control port 21, and validation runs the inherited checks before the TLS check. getPeer
 * hands a clone of the policy to an anonymous proxy whose connect opens a new ProxyFtpClient each
 * time it is called.
 */
package com.ralreza.server.listener.ftp;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.jms.JmsMessageTypeFormatter;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Remote policy that puts each message as a file on an FTP server, in clear or over FTPS.
 */
@ObjectType(displayKey = "FTP_REMOTE_TYPE")
@XmlRootElement(name = "ftpRemotePolicy")
@XmlType(name = "")
public class FtpRemotePolicy extends AbstractFtpRemotePolicy
{
    public static final String DEFAULT_NAME_PREFIX = "FtpRemotePolicy";

    /**
     * The FTP control port.
     */
    public static final int DEFAULT_PORT = 21;

    /**
     * Whether the connection to the server uses TLS.
     */
    private boolean _useSsl;

    /**
     * The SSL initiation policy of a TLS connection.
     */
    private String _sslPolicy = "";

    /**
     * How TLS starts: on AUTH TLS (explicit) or at connect (implicit).
     */
    private FtpPolicy.FtpsMode _ftpsMode = FtpPolicy.FtpsMode.EXPLICIT;

    public FtpRemotePolicy()
    {
        super();
        try
        {
            // setRemoteServerPort declares ValidationException, so the call needs a try even for
            // this constant.
            setRemoteServerPort(DEFAULT_PORT);
        }
        catch (ValidationException e)
        {
            // the default port is valid
        }
    }

    @ApiModelProperty
    @XmlElement
    public boolean isUseSsl()
    {
        return _useSsl;
    }

    public void setUseSsl(boolean useSsl)
    {
        _useSsl = useSsl;
    }

    @ApiModelProperty
    @XmlElement
    public String getSslPolicy()
    {
        return _sslPolicy;
    }

    public void setSslPolicy(String sslPolicy)
    {
        _sslPolicy = sslPolicy;
    }

    @ApiModelProperty
    @XmlElement
    public FtpPolicy.FtpsMode getFtpsMode()
    {
        return _ftpsMode;
    }

    public void setFtpsMode(FtpPolicy.FtpsMode ftpsMode)
    {
        // A null mode falls back to EXPLICIT, so getFtpsMode never returns null.
        _ftpsMode = (ftpsMode == null) ? FtpPolicy.FtpsMode.EXPLICIT : ftpsMode;
    }

    /**
     * A TLS connection must name its SSL initiation policy.
     */
    @Override
    public void doValidate(String errorHeader) throws MultiFieldValidationException
    {
        // The inherited checks run before the TLS check, which reads _useSsl and _sslPolicy as
        // they stand.
        super.doValidate(errorHeader);
        JmsMessageTypeFormatter.validateSsl(_useSsl, _sslPolicy);
    }

    @Override
    public String getRemoteProtocolString()
    {
        // Only _useSsl decides the scheme, so implicit and explicit FTPS both report "ftps".
        return _useSsl ? "ftps" : "ftp";
    }

    @Override
    public Protocol getNetworkProtocol()
    {
        return Protocol.FTP;
    }

    @Override
    public String getDefaultNamePrefix()
    {
        return DEFAULT_NAME_PREFIX;
    }

    /**
     * The peer connects to the server with a proxy FTP client for each message.
     */
    @Override
    public ListenerPeer getPeer()
    {
        // The proxy gets a clone rather than this object, so setter calls on this policy after
        // getPeer do not change the fields of the peer's copy.
        return new AbstractFtpProxy(clone())
        {
            @Override
            public FtpClient connect(AbstractFtpRemotePolicy policy, ProcessState state) throws Exception
            {
                // Each connect call makes a new client. The cast needs the policy passed in to be
                // an FtpRemotePolicy, as the clone given above is.
                return new ProxyFtpClient((FtpRemotePolicy) policy);
            }
        };
    }

    @Override
    public FtpRemotePolicy clone()
    {
        // The covariant return type lets callers get an FtpRemotePolicy without casting.
        return (FtpRemotePolicy) super.clone();
    }
}
