/*
 * Network part of the install wizard: the wizard's parameters edit a NetworkInterfacePolicy that
 * getPolicy creates once and keeps in the session, and applyNetworkSettings makes that object the
 * server's policy. prepare and preExecute are empty hooks matching the other steps.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.listener.NetworkInterfacePolicy;

/**
 * The network step of the install wizard. The wizard's network parameters fill a copy of the
 * current network interface policy kept in the session; this step applies it.
 */
public class NetworkStep
{
    /** The session attribute holding the network interface policy being filled. */
    public static final String POLICY_KEY = "install-wizard.network.policy";

    /** Nothing needs preparing before the wizard asks for the network settings. */
    public void prepare(CommandLineHandler handler)
    {
    }

    /** Nothing needs doing before the settings are applied. */
    public void preExecute(CommandOutput output, CommandLineHandler handler)
    {
    }

    /**
     * @return the network interface policy the wizard fills: on first use a copy of the current
     *         policy (or a default policy when there is none), kept in the session
     */
    public static NetworkInterfacePolicy getPolicy(CliSession session)
    {
        NetworkInterfacePolicy nip = (NetworkInterfacePolicy) session.getAttribute(POLICY_KEY);
        // Only the first call builds the object; later calls return the same one, so edits made by
        // several parameters add up.
        if (nip == null)
        {
            NetworkInterfacePolicy current = NetworkInterfacePolicy.getNetworkInterfacePolicy();
            // Built from the current policy's clone, or a new default policy when none exists yet.
            nip = current == null ? new NetworkInterfacePolicy() : current.clone();
            session.setAttribute(POLICY_KEY, nip);
        }
        return nip;
    }

    /**
     * Applies the entered network settings. A failure is put in the output's error.
     */
    public void applyNetworkSettings(CommandOutput output, CliSession session)
    {
        try
        {
            // If no parameter touched the policy, getPolicy builds it here from the current
            // policy, and that is what gets applied.
            NetworkInterfacePolicy.setNetworkInterfacePolicy(getPolicy(session));
        }
        catch (Exception e)
        {
            // Failures are reported through the output's error instead of being thrown.
            output.setError(e.getMessage());
        }
    }
}
