/*
 * Checks a user-supplied one-time code against codes derived from a shared secret and the current
 * time, failing the process when none matches. execute reads both values from the process
 * attributes this task names, normalizes them and compares the given code with one code per time
 * step in the window, each computed by generate. The funnel is never read or written.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.StringUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * Processing task that checks a time-based one-time password (RFC 6238, HMAC-SHA1) against the
 * shared secret of the user; a wrong or missing code fails the task.
 */
@TaskLink(url = ValidateTOTP.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/validateTOTP.png")
public final class ValidateTOTP extends AbstractTask {
	/** The custom link URL specific to this Task type: list and task reference names. */
	public static final String LINK_URL = "/webadmin/task/validateTOTP/%s/%s"; //$NON-NLS-1$

	private static final String HMAC = "HmacSHA1"; //$NON-NLS-1$

	private String _secretAttribute = "";
	private String _codeAttribute = "";
	/**
	 * Defaults are six-digit codes, 30-second steps and one step of tolerance either side; the
	 * setters enforce 6 to 8 digits, steps of at least one second and a window of at least zero.
	 */
	private int _digits = 6;
	private int _timeStepSeconds = 30;
	private int _window = 1;

	/**
	 * @return the attribute holding the Base32 shared secret
	 */
	public String getSecretAttribute() {
		return _secretAttribute;
	}

	public void setSecretAttribute(final String secretAttribute) {
		_secretAttribute = StringUtils.nullToEmpty(secretAttribute);
	}

	/**
	 * @return the attribute holding the code the user gave
	 */
	public String getCodeAttribute() {
		return _codeAttribute;
	}

	public void setCodeAttribute(final String codeAttribute) {
		_codeAttribute = StringUtils.nullToEmpty(codeAttribute);
	}

	/**
	 * @return the number of digits of a code, 6 to 8
	 */
	public int getDigits() {
		return _digits;
	}

	public void setDigits(final int digits) {
		// The upper bound keeps 10 to the power of digits within an int for the modulo in
		// generate: 10^8 is 100,000,000.
		if (digits < 6 || digits > 8) {
			throw new IllegalArgumentException(LOGGING.getString("TASK_VALIDATE_TOTP_DIGITS", Integer.toString(digits))); //$NON-NLS-1$
		}
		_digits = digits;
	}

	/**
	 * @return the seconds each code is valid for
	 */
	public int getTimeStepSeconds() {
		return _timeStepSeconds;
	}

	public void setTimeStepSeconds(final int timeStepSeconds) {
		// A step of zero would divide by zero when execute derives the counter.
		if (timeStepSeconds < 1) {
			throw new IllegalArgumentException(LOGGING.getString("TASK_VALIDATE_TOTP_TIME_STEP", Integer.toString(timeStepSeconds))); //$NON-NLS-1$
		}
		_timeStepSeconds = timeStepSeconds;
	}

	/**
	 * @return the number of time steps before and after the current one whose codes are also accepted
	 */
	public int getWindow() {
		return _window;
	}

	public void setWindow(final int window) {
		if (window < 0) {
			throw new IllegalArgumentException(LOGGING.getString("TASK_VALIDATE_TOTP_WINDOW", Integer.toString(window))); //$NON-NLS-1$
		}
		_window = window;
	}

	@Override
	public Map<String, String> getDisplayParameterMap() {
		final Map<String, String> map = super.getDisplayParameterMap();
		map.put(LOGGING.getString("TASK_VALIDATE_TOTP_SECRET_ATTRIBUTE"), getSecretAttribute()); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_VALIDATE_TOTP_CODE_ATTRIBUTE"), getCodeAttribute()); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_VALIDATE_TOTP_DIGITS_LABEL"), Integer.toString(getDigits())); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_VALIDATE_TOTP_TIME_STEP_LABEL"), Integer.toString(getTimeStepSeconds())); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_VALIDATE_TOTP_WINDOW_LABEL"), Integer.toString(getWindow())); //$NON-NLS-1$
		return map;
	}

	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException {
		// Spaces are removed and letters upper-cased, so a secret stored as "abcd efgh" is decoded
		// as "ABCDEFGH".
		final String secret = state.getAttributeAsString(getSecretAttribute()).replace(" ", "").toUpperCase(Locale.ROOT); //$NON-NLS-1$ //$NON-NLS-2$
		final String code = state.getAttributeAsString(getCodeAttribute()).trim();
		// A missing secret or a code of the wrong length fails at once, before any HMAC is
		// computed; with six digits configured, a 5-character code is rejected here.
		if (secret.isEmpty() || code.length() != getDigits()) {
			throw new ProcessException(LOGGING.getString("TASK_VALIDATE_TOTP_FAILED")); //$NON-NLS-1$
		}
		final byte[] key = new Base32().decode(secret);
		// Whole time steps since the epoch: at 1,000,000,059 seconds with 30-second steps this is
		// 33,333,335, and a window of 1 checks steps 33,333,334 to 33,333,336.
		final long counter = System.currentTimeMillis() / 1000L / getTimeStepSeconds();
		final byte[] given = code.getBytes(StandardCharsets.US_ASCII);
		boolean valid = false;
		// Every code of the window is computed, so the time taken does not tell which step matched.
		for (long step = counter - getWindow(); step <= counter + getWindow(); step++) {
			// MessageDigest.isEqual does not stop at the first differing byte, and it returns
			// false for arrays of different lengths.
			valid |= MessageDigest.isEqual(given, generate(key, step).getBytes(StandardCharsets.US_ASCII));
		}
		if (!valid) {
			throw new ProcessException(LOGGING.getString("TASK_VALIDATE_TOTP_FAILED")); //$NON-NLS-1$
		}
	}

	/**
	 * Computes the HOTP value (RFC 4226) of the counter, zero-padded to the configured digits.
	 */
	private String generate(final byte[] key, final long counter) throws ProcessException {
		final byte[] hash;
		try {
			final Mac mac = Mac.getInstance(HMAC);
			mac.init(new SecretKeySpec(key, HMAC));
			hash = mac.doFinal(ByteBuffer.allocate(Long.BYTES).putLong(counter).array());
		} catch (final GeneralSecurityException e) {
			throw new ProcessException(e);
		}
		// Dynamic truncation: the low four bits of the last byte pick an offset from 0 to 15; a
		// SHA-1 HMAC is 20 bytes, so offset + 3 is at most 18 and stays in range.
		final int offset = hash[hash.length - 1] & 0x0F;
		// Masking the top byte with 0x7F clears the sign bit, so the 31-bit value is never
		// negative before the modulo.
		final int binary = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
				| ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
		final int otp = binary % (int) Math.pow(10, getDigits());
		// With six digits, 1234 becomes "001234", so its length always matches the length check in
		// execute.
		return String.format("%0" + getDigits() + "d", otp); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String[] getLinkParams() {
		// Fills the two %s slots of LINK_URL in order: task list reference name, then task
		// reference name.
		return new String[] { getTaskListReferenceName(), getReferenceName() };
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_VALIDATE_TOTP"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		return true;
	}

	@Override
	public ValidateTOTP clone() {
		// Every field is a primitive or a String, so the shallow copy from super.clone is enough.
		return (ValidateTOTP) super.clone();
	}
}
