package com.ralreza.server.protocol.ichi;

import com.ralreza.server.SystemManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.StringUtils;
import com.ralreza.util.comm.SocketConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

public class IchiConnection implements Runnable {
	private SocketConnection socket;
	private final RequestHandler handler;
	private boolean closed;
	private final Object lock = new Object();

	private static final TypedLogger log = LoggingManager.getInstance().getAuditLogger();
	private static final TypedLogger errorLog = LoggingManager.getInstance().getSystemLogger();

	public IchiConnection(SocketConnection socket, RequestHandler handler) {
		this.socket = socket;
		this.handler = handler;
		closed = false;
	}

	/**
	 * Closes the socket and the request handler, then logs out the current session.
	 */
	public void close() {
		// Close the connection
		try {
			// Returning early still runs the outer finally, so the session logout is attempted on
			// every call, not only the first.
			synchronized (lock) {
				if (closed) {
					return;
				}
				try {
					if (socket != null) {
						socket.close();
					}
					if (handler != null) {
						// Close the request handler
						handler.close();
					}
				} catch (IOException e) {
					errorLog.warning("ICHI_SERVER_FAILED_TO_CLOSE_SOCKET", e);
				} finally {
					// These are set even when closing throws, so later calls return early and run
					// stops at its next check.
					socket = null;
					closed = true;
				}
			}
		} finally {
			// Log out the current session, if any.
			AccessManager accessManager = AccessManager.getInstance();
			String sessionId = accessManager.getCurrentSessionId();
			if (!StringUtils.isEmpty((CharSequence) sessionId)) {
				accessManager.logout(sessionId);
			}
		}
	}

	@Override
	public void run() {
		try {
			InputStream input = null;
			OutputStream output = null;
			// Checking closed under the lock keeps a connection closed before its thread starts
			// from touching the socket, which close has already set to null.
			synchronized (lock) {
				if (closed) {
					return;
				}
				// Use the session timeout from the system policy, default to 1 minute
				socket.setTimeout(getSessionTimeoutMillis());
				input = socket.getInputStream();
				output = socket.getOutputStream();
			}

			// Read the header
			do {
				IchiMessage message = null;
				IchiHeader header = null;
				int bytesRead = 0;

				byte[] headerBuffer = new byte[5];

				try {
					// A single read that returns fewer than 5 bytes ends the connection; the
					// header is not assembled across several reads.
					bytesRead = input.read(headerBuffer, 0, 5);
				} catch (SocketTimeoutException timeout) {
					log.info("ICHI_CONN_SESSION_EXPIRED");
					break;
				} catch (IOException e1) {
					log.warning("ICHI_CONN_FAILED_TO_READ_HEADER", e1);
					break;
				}

				if (bytesRead < 0) {
					// End of stream
					break;
				}

				// Validate minimum size
				if (bytesRead < 5) {
					// socket is in an invalid state, so close connection
					if (log.isFineEnabled()) {
						log.fine("ICHI_CONN_SHORT_HEADER");
					}
					break;
				}

				header = IchiHeader.parse(headerBuffer);

				final int payloadLength = header.getPayloadLength();
				if (payloadLength < 0) {
					// socket is in an invalid state, so close connection
					break;
				}

				// If payload length is > 0, read the payload
				byte[] payloadBuffer = new byte[0];

				if (payloadLength > 0) {
					// The buffer grows with the data actually received
					final int chunkSize = Math.min(payloadLength, 8192);
					ByteArrayOutputStream received = new ByteArrayOutputStream(chunkSize);
					byte[] chunk = new byte[chunkSize];
					try {
						// The payload may arrive in several parts
						int total = 0;
						while (total < payloadLength) {
							bytesRead = input.read(chunk, 0, Math.min(chunk.length, payloadLength - total));
							// End of stream mid-payload leaves total short, which the short-read
							// check below turns into a disconnect.
							if (bytesRead < 0) {
								break;
							}
							received.write(chunk, 0, bytesRead);
							total += bytesRead;
						}
						bytesRead = total;
					} catch (IOException e) {
						log.warning("ICHI_CONN_FAILED_TO_READ_PAYLOAD", e);
						break;
					}
					// Check for short read
					if (bytesRead < payloadLength) {
						// socket is in an invalid state, so close connection
						if (log.isFineEnabled()) {
							log.fine("ICHI_CONN_SHORT_PAYLOAD");
						}
						break;
					}
					payloadBuffer = received.toByteArray();
				}

				IchiPayload payload = null;
				// A zero-length payload is passed as an empty array, never null.
				message = new IchiMessage(header, (payload = new IchiPayload(payloadBuffer)));
				// Delegate handling of the message to a handler
				IchiMessage outputMessage = handler.handle(message);
				if (outputMessage != null) {
					output.write(outputMessage.toBytes());
					output.flush();
				}

				boolean done;
				// Another thread may set closed, so it is read under the lock. The check happens
				// only after a full message; a close during a blocking read shows up as that read
				// failing.
				synchronized (lock) {
					done = closed;
				}
				// Stop once the connection has been closed
				if (done) {
					break;
				}
			}
			while (true);
		} catch (IOException e) {
			log.warning("ICHI_CONN_FAILED_TO_PROCESS_INPUT", e);
		} catch (Throwable t) {
			log.warning("ICHI_CONN_FAILED_TO_PROCESS_INPUT", t);
		} finally {
			// Every exit, including the early return above, closes the connection and logs out the
			// session.
			close();
		}
	}

	private int getSessionTimeoutMillis() {
		// One minute is 60000 ms. The policy value is in minutes, so 30 gives 1800000 ms.
		int timeout = (int) TimeUnit.MINUTES.toMillis(1);

		SystemManager systemManager = SystemManager.getInstance();
		if (systemManager.isFinished()) {
			int sessionExpirationMinutes = systemManager.getSystemPolicy().getSessionTimeout();
			timeout = (int) TimeUnit.MINUTES.toMillis(sessionExpirationMinutes);
		}

		return timeout;
	}
}
