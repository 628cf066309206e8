/*
 * Runs the command-line interface as a managed stage, exposed as a lazily created singleton.
 * advance registers every concrete Command class found under a cli/commands path. On Linux it then
 * starts an IchiServer on a socket file in the user's home directory; on other systems it only
 * logs that the CLI is unavailable. On Linux, isFinished also checks that the socket accepts a
 * connection and that the server reports running. execute stops the server and drops the
 * singleton, so a later getInstance builds a new manager.
 */
package com.ralreza.server.cli;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.protocol.ichi.IchiServer;
import com.ralreza.util.ClassScanner;
import com.ralreza.util.Stage;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.comm.ServerSocketWrapper;
import com.ralreza.util.comm.SocketConnection;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

@ManagedOperation(enabled = false)
public final class CliManager extends ManagerBase
{
    /**
     * The socket path is fixed per user from the user.home system property, so each user running
     * the server gets their own socket file.
     */
    private static final String cliSocketPath = System.getProperty("user.home") + "/.ichi_cli_s0";

    private static CliManager instance;

    private IchiServer ichiServer;

    private CliManager()
    {
        // The second argument to the base class is 1 on Linux and 3 elsewhere. The constructor
        // also removes this manager from the ConfigurationManager start listeners.
        super("PSC_CLI_MANAGER_NAME", SystemUtil.isLinux() ? 1 : 3);
        ConfigurationManager.getInstance().removeStartListener(this);
    }

    @ManagedOperation
    public static synchronized CliManager getInstance()
    {
        if (instance == null)
        {
            instance = new CliManager();
        }
        return instance;
    }

    @Override
    public boolean isFinished()
    {
        boolean status = false;

        try
        {
            if(!SystemUtil.isLinux())
            {
                status = super.isFinished();
            }
            else
            {
                if (super.isFinished())
                {
                    // Opening and then closing a connection checks that the socket accepts
                    // clients. An IOException here leaves status false and is logged.
                    SocketConnection conn = new SocketConnection(cliSocketPath);

                    status = ichiServer.isRunning();

                    conn.close();
                }
            }
        }
        catch (IOException e)
        {
            systemLog.error("socket is down", e);
        }
        return status;
    }

    private void registerCommands()
    {
        CommandRegistrar registrar = new CommandRegistrar();

        Predicate<Class<? extends Command>> p = Command.class::isAssignableFrom;

        // Classes are kept only when their scanned location contains /cli/commands/, they are
        // assignable to Command, and ClassScanner reports them as concrete.
        ClassScanner.scan(registrar, u -> u.contains("/cli/commands/"), p.and(clazz -> ClassScanner.isConcreteClass(clazz, false)));
    }

    @Override
    public Stage advance() throws Exception
    {
        registerCommands();

        if (SystemUtil.isLinux())
        {
            // The server exists only on Linux, so it stays null elsewhere, and execute checks for
            // null before stopping it.
            ichiServer = new IchiServer(new ServerSocketWrapper(cliSocketPath));

            ichiServer.start();
        }
        else
        {
            systemLog.info("CLI_NOT_LINUX");
            systemLog.info("CLI_NOT_AVAILABLE");
        }

        super.advance();
        return instance;
    }


    @Override
    public void execute() throws Exception
    {
        super.execute();
        if (ichiServer != null)
        {
            ichiServer.stop();
            ichiServer = null;
        }
        // Clearing the singleton after shutdown makes the next getInstance call construct a new
        // manager, which advance can then start again.
        instance = null;
    }

    @Override
    public void configurationImported(ImportEvent event)
    {

    }

    @Override
    protected String[] getDirectoryNames()
    {
        return new String[0];
    }

    @Override
    public final Set<ConfigurationParameter<?>> getDependencies()
    {
        return new LinkedHashSet<>();
    }

    @Override
    public final void onDirectoryLoading(String directoryName)
    {
    }

    @Override
    public final void onObjectsLoaded(String directoryName, ManagedObject[] objects)
    {
    }

    @Override
    public final void onReset()
    {
    }

}
