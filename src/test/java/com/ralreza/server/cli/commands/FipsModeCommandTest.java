/*
 * Starts the test gateway, then drives the FIPS mode parameter step of the CLI command directly
 * with a fresh session and response. It checks the prompt, the FIPS policy and the session
 * attributes the step sets.
 */
package com.ralreza.server.cli.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.GatewayTestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FIPS mode through the CLI command's parameter, past the licence check that registers the
 * command (the restart that follows a change is left out).
 */
public class FipsModeCommandTest {

    @BeforeClass
    public static void start() throws Exception {
        GatewayTestServer.start();
    }

    @Test
    public void yesTurnsFipsModeOnAndNoKeepsIt() throws Exception {
        FipsManager fips = FipsManager.getInstance();
        // Starts from off, so the "n" answer is seen to leave the mode off.
        fips.setFipsMode(false);
        FipsModeCommand.FipsModeParamState state = new FipsModeCommand.FipsModeParamState();
        CliSession session = new CliSession();
        CliResponse response = new CliResponse();
        state.prepareResponse(response, session);
        assertEquals("Turn FIPS mode on?", response.getPromptText());

        state.handleInput("n", session);
        assertFalse(fips.getFipsPolicy().isFipsMode());
        assertEquals("false", session.getAttribute("modified"));
        assertEquals("FIPS mode stays off.", session.getAttribute("msg"));

        // An upper-case answer is accepted as yes.
        state.handleInput("Y", session);
        assertTrue(fips.getFipsPolicy().isFipsMode());
        assertEquals("true", session.getAttribute("modified"));
        assertEquals("FIPS mode is now on; the server restarts.", session.getAttribute("msg"));

        // Put back to off, so later tests in the same JVM do not run in FIPS mode.
        fips.setFipsMode(false);
        assertFalse(fips.getFipsPolicy().isFipsMode());
    }
}
