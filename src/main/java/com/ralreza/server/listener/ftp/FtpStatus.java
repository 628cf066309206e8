/*
 * Turns an FTP reply code into a reply line. A fixed table maps known codes to texts with
 * MessageFormat slots: {0} for the first argument and {1} for the command's name. A code missing
 * from the table gets a generic line naming the command.
 */
package com.ralreza.server.listener.ftp;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the reply lines the FTP listener sends on the control connection: the reply code and
 * its text, with the arguments of the reply (e.g. the user name, the PASV address) put in.
 */
public class FtpStatus
{
    /**
     * Filled once in the static block below and only read after that.
     */
    private static final Map<Integer, String> TEXTS = new HashMap<>();

    static
    {
        TEXTS.put(150, "File status okay; about to open data connection.");
        TEXTS.put(200, "{1} command okay.");
        TEXTS.put(220, "Service ready for new user.");
        TEXTS.put(221, "Service closing control connection.");
        TEXTS.put(227, "Entering Passive Mode ({0}).");
        TEXTS.put(229, "Entering Extended Passive Mode (|||{0}|).");
        TEXTS.put(230, "User {0} logged in.");
        TEXTS.put(234, "AUTH command okay; starting TLS connection.");
        TEXTS.put(331, "User name okay, need password for {0}.");
        TEXTS.put(421, "Service not available, closing control connection.");
        TEXTS.put(451, "Requested action aborted: local error in processing.");
        TEXTS.put(500, "Syntax error, command unrecognized.");
        TEXTS.put(501, "Syntax error in parameters or arguments.");
        TEXTS.put(503, "Bad sequence of commands.");
        TEXTS.put(521, "Protection level not supported.");
        TEXTS.put(530, "Not logged in.");
        TEXTS.put(534, "Request denied for policy reasons.");
        TEXTS.put(550, "Requested action not taken. File unavailable.");
    }

    /**
     * @param code the reply code
     * @param command the command replied to, or null
     * @param args the arguments of the reply text, or null
     * @return the reply line, e.g. "230 User alice logged in."
     */
    public String getResponse(int code, FtpCommand command, String[] args)
    {
        String text = TEXTS.get(code);
        if (text == null)
        {
            // A code without a text gives a generic line, e.g. 226 for STOR gives "226 STOR
            // done."; with no command, the name is left empty.
            return code + " " + ((command == null) ? "" : command.getCommandName()) + " done.";
        }
        // Only args[0] fills {0} and any further arguments are not used; a null or empty array
        // gives an empty {0}.
        Object[] values = new Object[] {
            ((args != null) && (args.length > 0)) ? args[0] : "",
            (command == null) ? "" : command.getCommandName()};
        // Apostrophes are doubled because MessageFormat reads a single quote as the start of
        // quoted text. For example, 200 with command TYPE gives "200 TYPE command okay."
        return code + " " + MessageFormat.format(text.replace("'", "''"), values);
    }
}
