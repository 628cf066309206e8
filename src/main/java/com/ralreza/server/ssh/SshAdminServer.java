/*
 * Singleton manager that runs the administrative SSH listener, only on appliances. Advancing the
 * manager calls startSshListener, which builds an SftpListenerPolicy from the system policy and
 * starts an SftpDaemon wired with SshAdminPasswordAuthenticator, SshConnectionHandler,
 * SshEventListener and CliSshServer as the channel factory. The listener field is replaced or
 * stopped only while holding this object's monitor, so a restart always shuts the old daemon down
 * before a new one is built; execute stops it.
 */
package com.ralreza.server.ssh;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.AbstractAdminServer;
import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.listener.sftp.SftpDaemon;
import com.ralreza.server.listener.sftp.SftpListenerPolicy;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.Stage;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Manages the listener of the SSH admin server.
 */
@ManagedOperation(enabled=false)
public class SshAdminServer extends ManagerBase
{

    private static SshAdminServer instance;
    /**
     * Current daemon, or null when stopped; guarded by this object's monitor.
     */
    private SftpDaemon listener;

    protected SshAdminServer()
    {
        super("PSC_SSH_ADMIN_SERVER", SystemUtil.isAppliance() ? 4 : 3);
    }

    @ManagedOperation
    public synchronized static SshAdminServer getInstance()
    {
        // Lazy creation under the class lock, so only one instance is ever built.
        if(instance == null)
        {
            instance = new SshAdminServer();
        }
        return instance;
    }

    @Override
    protected void onReset()
    {
        //This manager does not reset.
    }

    @Override
    protected String[] getDirectoryNames()
    {
        return new String[0];
    }

    @Override
    protected void onDirectoryLoading(String dir)
    {

    }

    @Override
    protected void onObjectsLoaded(String dir, ManagedObject[] objs)
    {

    }

    @Override
    public final Set<ConfigurationParameter<?>> getDependencies()
    {
        return new LinkedHashSet<ConfigurationParameter<?>>();
    }

    @Override
    public synchronized Stage advance() throws Exception
    {
        // The listener is started before the base class advances to the next stage.
        startSshListener();
        return super.advance();
    }

    public void startSshListener()
    {
        if(!SystemUtil.isAppliance())
        {
            // Only supported on appliances
            return;
        }
        listen();
    }

    /**
     * Starts the listener on the system policy's SSH port.
     */
    void listen()
    {
        SystemPolicy policy = SystemManager.getInstance().getSystemPolicy();

        int sshPort = policy.getSshPort();

        Object[] stdLogFormatArgs = {AbstractAdminServer.getBindAddress(), Integer.toString(sshPort)};

        try
        {
            SftpListenerPolicy listenerPolicy = new SftpListenerPolicy();
            listenerPolicy.setReferenceName("SSHDaemon");
            listenerPolicy.setDisplayName("SSHDaemon");
            listenerPolicy.setAllowClientPasswordAuth(true);
            String sshKeysFile = policy.getSshAuthorizedKeys();
            // Public key login is enabled only when an authorized keys file is configured.
            listenerPolicy.setAllowClientPublicKey(!StringUtils.isEmpty(sshKeysFile));
            listenerPolicy.setAuthorizedSshKeys(sshKeysFile);
            listenerPolicy.setUseSystemKey(true);
            listenerPolicy.setListenerIp(AbstractAdminServer.getBindAddress());
            listenerPolicy.setUseDeviceIp(false);
            listenerPolicy.setListenerPort(sshPort);
            String banner = StringUtils.nullToEmpty(policy.getLoginBanner());
            // An empty or missing banner leaves the listener policy's banner unset.
            if(!StringUtils.isEmpty(banner))
            {
                listenerPolicy.setBanner(banner);
            }
            synchronized(this)
            {
                // Stopping first inside the same lock ensures only one daemon holds the port.
                stopSshListener();
                SshAdminPasswordAuthenticator passwordProvider = new SshAdminPasswordAuthenticator();


                SshConnectionHandler keyProvider = new SshConnectionHandler();

                listener = new SftpDaemon(listenerPolicy, null, passwordProvider,
                        keyProvider, new SshEventListener(), new CliSshServer());
                listener.startup(true);
            }
            systemLog.info("SSH_ADMIN_SERVER_START", stdLogFormatArgs);
        }
        catch(Exception e)
        {
            // Startup failures are logged, not thrown, so advance still proceeds.
            systemLog.error("SSH_ADMIN_SERVER_ERROR", stdLogFormatArgs, e);
        }
    }

    @Override
    public void execute() throws Exception
    {
        // The listener is stopped before the base class execute runs.
        stopSshListener();
        super.execute();
    }

    /**
     * @return whether the SSH admin listener is running
     */
    public synchronized boolean isRunning()
    {
        return listener != null && listener.isStarted();
    }

    public void stopSshListener()
    {
        synchronized(this)
        {
            if(listener != null && listener.isStarted())
            {
                long time = 10L;
                // Passes a 10-second value, in milliseconds, to shutdownNow.
                listener.shutdownNow(true, TimeUnit.SECONDS.toMillis(time));
                // On virtual machines a further 5-second pause follows; an interrupt just ends it
                // early.
                if(LinuxUtils.isVirtualMachine())
                {
                    try
                    {
                        Thread.sleep(Duration.ofSeconds(5).toMillis());
                    } catch(InterruptedException e) {}
                }
                // Cleared so isRunning reports false and a later listen starts fresh.
                listener = null;
            }
        }
    }

    public void restartSshListener()
    {
        // Stops then starts; on non-appliances only the stop has any effect.
        stopSshListener();
        startSshListener();
    }
}
