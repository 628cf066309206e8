/*
 * Builds a random password of a set length, 16 characters by default, from a fixed alphabet using
 * a SecureRandom. It stores the result as a ProtectedString under a process attribute, "password"
 * by default, for later tasks to read.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.security.ProtectedString;
import com.ralreza.util.StringUtils;

import java.security.SecureRandom;

/**
 * Processing task that generates a random password and stores it, protected, in a process attribute.
 */
@TaskLink(url = GeneratePassword.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/generatePassword.png")
public final class GeneratePassword extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskGeneratePassword.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	private String _attributeName = "password";
	private int _length = 16;

	/**
	 * @return the attribute the password is stored in
	 */
	public String getAttributeName() {
		return _attributeName;
	}

	public void setAttributeName(final String attributeName) {
		_attributeName = StringUtils.nullToEmpty(attributeName);
	}

	/**
	 * @return the number of characters of the password
	 */
	public int getLength() {
		return _length;
	}

	public void setLength(final int length) {
		// Zero and negatives are refused, so every generated password has at least one character.
		if (length < 1) {
			throw new IllegalArgumentException(LOGGING.getString("TASK_GENERATE_PASSWORD_LENGTH", Integer.toString(length))); //$NON-NLS-1$
		}
		_length = length;
	}

	/** The position name under which a generated password is logged, masked like a password. */
	public static final String PASSWORD_SOURCE = "GENERATED_PASSWORD"; //$NON-NLS-1$

	/**
	 * The alphabet leaves out I, O, l, 0 and 1 and holds 69 characters, so each character carries
	 * about 6.1 bits and the default 16 characters give about 97 bits.
	 */
	private static final String CHARACTERS =
			"ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!#$%&*+-=?@_"; //$NON-NLS-1$
	/**
	 * One static SecureRandom serves every instance; nextInt(CHARACTERS.length()) gives each of
	 * the 69 characters an equal chance.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) {
		final StringBuilder password = new StringBuilder(getLength());
		for (int i = 0; i < getLength(); i++) {
			password.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
		}
		// The password is wrapped before it goes into the state, so the attribute holds a
		// ProtectedString rather than a plain String.
		state.setAttribute(getAttributeName(), new ProtectedString(password.toString()));
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_GENERATE_PASSWORD"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		return true;
	}

	@Override
	public GeneratePassword clone() {
		return (GeneratePassword) super.clone();
	}
}
