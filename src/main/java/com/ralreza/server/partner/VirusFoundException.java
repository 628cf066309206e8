/*
 * An exception that carries a scanner's report as its message and a virus name. It also has a
 * handled flag that only ever changes from false to true.
 */
package com.ralreza.server.partner;

/**
 * Thrown by a virus scanner when it finds a virus. The message is the reason the document is
 * blocked; the virus name is empty when the scanner failed without naming one.
 */
public class VirusFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String virusName;
	/**
	 * Not final, unlike the name: it starts false, and setHandled can only set it to true, never
	 * back.
	 */
	private boolean handled;

	/**
	 * Constructor.
	 *
	 * @param message   The scanner's report, used as the block reason
	 * @param virusName The name of the virus, or an empty string
	 */
	public VirusFoundException(String message, String virusName)
	{
		super(message);
		this.virusName = virusName;
	}

	public String getVirusName()
	{
		return virusName;
	}

	/**
	 * Tells whether the virus was already logged and acted on where it was found.
	 *
	 * @return true once handled
	 */
	public boolean isHandled()
	{
		return handled;
	}

	/**
	 * Marks the virus as logged and acted on.
	 */
	public void setHandled()
	{
		// Setting the flag again has no further effect.
		handled = true;
	}
}
