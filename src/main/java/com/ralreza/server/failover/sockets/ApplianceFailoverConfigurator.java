/*
 * Runs the failover link on the appliance's serial failover port by launching pppd and stopping it
 * by pid. configure only stores the addresses and this end's role, which activate reads, so it
 * must run first. Link state is judged only by whether pppd's pid file exists.
 */
package com.ralreza.server.failover.sockets;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.util.ProcessExecutor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The failover link of appliances that join the pair over the serial failover port: a
 * point-to-point (PPP) link run by pppd between the master and the standby address.
 */
public class ApplianceFailoverConfigurator implements FailoverConfigurator
{
    private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

    private static final String PPPD = "/usr/sbin/pppd";

    private static final String LINK_NAME = "failover";

    /** The pid file pppd writes for a link started with "linkname failover". */
    private static final File PID_FILE = new File("/var/run/ppp-" + LINK_NAME + ".pid");

    private String primaryAddress;
    private String secondaryAddress;
    private boolean usePrimary;

    @Override
    public final void configure(String primaryAddress, String secondaryAddress, boolean usePrimary) throws IOException
    {
        this.primaryAddress = primaryAddress;
        this.secondaryAddress = secondaryAddress;
        this.usePrimary = usePrimary;
    }

    @Override
    public final boolean activate()
    {
        String device = "/dev/" + ApplianceDetector.getApplianceModel().getFailover();
        // The master end puts the primary address first in pppd's local:remote pair and the
        // standby end the secondary, so both sides name the same two addresses in opposite order.
        String local = usePrimary ? primaryAddress : secondaryAddress;
        String remote = usePrimary ? secondaryAddress : primaryAddress;
        try
        {
            ProcessExecutor.runForOutput(new String[] { PPPD, device, "115200", local + ":" + remote, "linkname", LINK_NAME,
                    "noauth", "local", "nodefaultroute", "persist", "crtscts" });
        }
        catch (IOException e)
        {
            log.warning("FV_PROTOCOL_ERROR", e);
            return false;
        }
        // Reports whether the pid file exists as soon as the command returns; an IOException from
        // the launch is logged and gives false without that check.
        return isActive();
    }

    @Override
    public final boolean deactivate()
    {
        // With no pid file the link counts as down, and true is returned without running anything.
        if (isActive())
        {
            try
            {
                // Only the first whitespace-separated token of the file is used as the pid, so any
                // further lines are ignored.
                String pid = new String(Files.readAllBytes(PID_FILE.toPath()), StandardCharsets.US_ASCII)
                        .trim().split("\\s+")[0];
                ProcessExecutor.runForOutput(new String[] { "/bin/kill", pid });
            }
            catch (IOException e)
            {
                log.warning("FV_PROTOCOL_ERROR", e);
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean isActive()
    {
        return PID_FILE.exists();
    }
}
