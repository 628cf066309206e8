package com.ralreza.server.security.jwe;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.JweEncryptionTask;
import com.ralreza.server.security.KeyResolver;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.util.StringUtils;

import java.security.Key;
import java.util.Arrays;
import java.util.function.BiConsumer;

/**
 * Various helper methods applicable to the different {@link JweCipher}s.
 */
public final class JweHelper {
	/**
	 * The logger instance.
	 */
	public static final TypedLogger logger =
			LoggingManager.getInstance().getSystemLogger();

	/**
	 * Utility class; not instantiable.
	 */
	private JweHelper() {
	}

	/**
	 * Resolves the encryption key from the task's encryption policy and the ProcessState.
	 *
	 * @param task
	 * @param state
	 * @return resolved key
	 * @throws ProcessException
	 */
	public static Key resolveKey(final JweEncryptionTask task, final ProcessState state)
			throws ProcessException {
		// The policy is looked up by the name stored on the task. The key itself may depend on the
		// process state.
		return KeyResolver.resolveWrappingKey(
				SecurityPolicyManager.getInstance().getEncryptionPolicy(task.getEncryptionPolicy()),
				state);
	}

	/**
	 * Adds the task's additional headers, with values taken from the state,
	 * to the provided consumer.
	 *
	 * @param task
	 * @param state
	 * @param consumer
	 */
	public static void addHeaders(final JweEncryptionTask task, final ProcessState state,
			final BiConsumer<String, Object> consumer) {
		final String additionalHeaders = task.getAdditionalHeaders();

		if (!StringUtils.isEmpty(additionalHeaders)) {
			// split does not trim and keeps inner empty parts. For example, "a, b,,c," yields "a",
			// " b", "" and "c"; the trailing empty part is dropped.
			Arrays.stream(
					additionalHeaders.split(",")).forEach((name) -> {
						
						// First try the state...
						Object value = state.getAttributeValue(name);
						
						// Numbers keep their type so the header is written as a JSON number.
						// Anything else falls back to its string form.
						if (!(value instanceof Number)) {

							// Try basic string...
							value = state.getAttributeAsString(name);
						}
						
						// A missing or empty attribute only logs a warning, and its header is left
						// out rather than failing the task.
						if (!(value instanceof Number) && StringUtils.isEmptyValue(value)) {
							logger.warning("JWE_SERVICE_ATTRIBUTE_NOT_FOUND", new String[] {name});
						} else {

							//Trace...
							if(logger.isFineEnabled()) {
								logger.fine("JWE_SERVICE_ADD_HEADER",
										new Object[] {name,
										value});
							}
							consumer.accept(name, value);
						}
					});
		}
	}

}
