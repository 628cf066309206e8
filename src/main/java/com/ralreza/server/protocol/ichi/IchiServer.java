/*
 * Accepts client connections on a wrapped server socket in its own thread and hands each one to a
 * pooled worker as an IchiConnection around a RequestHandler built on a CommandLineHandler. start
 * builds the worker pool, whose stopJob override closes any IchiConnection job before the pool's
 * default handling, and then launches the accept thread. stop clears serverThread, interrupts that
 * thread, closes the server socket and stops the pool. serverThread doubles as the running flag
 * read by run and isRunning, and stopRequested separates exceptions caused by stop from unexpected
 * ones, which are logged and end the loop.
 */
package com.ralreza.server.protocol.ichi;

import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.comm.ServerSocketWrapper;
import com.ralreza.util.comm.SocketConnection;

import java.io.IOException;

import org.mortbay.util.ThreadPool;

public class IchiServer implements Runnable {
	private ServerSocketWrapper serverSocket;
	private Thread serverThread;
	private static final int MAX_THREADS = 50;
	private boolean stopRequested;

	private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

	private ThreadPool threadPool;

	public IchiServer(ServerSocketWrapper serverSocket) {
		this.serverSocket = serverSocket;
	}


	/**
	 * Starts the connection thread pool and the server's thread.
	 * @throws Exception if the server fails to start.
	 */
	public synchronized void start() throws Exception {
		// A second start while serverThread is set does nothing; only after stop clears it are a
		// new pool and thread created.
		if (serverThread == null) {
			stopRequested = false;
			threadPool = new ThreadPool() {
				private static final long serialVersionUID = 2158102489118696565L;

				/* (non-Javadoc)
				 * @see org.mortbay.util.ThreadPool#stopJob(java.lang.Thread, java.lang.Object)
				 */
				@Override
				protected void stopJob(Thread thread, Object job) {
					// Closing the connection releases its socket and handler and logs out its
					// session before the pool's own stop handling runs for that thread.
					if (job instanceof IchiConnection) {
						try {
							((IchiConnection) job).close();
						} catch (Exception e) {
							log.warning("ICHI_SERVER_FAILED_TO_STOP_CLI_CONNECTION", e);
						}
					}
					super.stopJob(thread, job);
				}
			};

			threadPool.setName("Cli Thread Pool");
			threadPool.setMaxThreads(MAX_THREADS);
			// Daemon workers do not keep the JVM running on their own.
			threadPool.setDaemon(true);
			threadPool.start();

			serverThread = new Thread(this, "Ichi Server");
			serverThread.start();
		}
	}

	@Override
	public void run() {
		// stop and unexpected failures both end this loop by setting serverThread to null.
		while (serverThread != null) {
			IchiConnection handler = null;
			try {
				final SocketConnection clientConnection = serverSocket.accept();
				handler = new IchiConnection(clientConnection,
				                             new RequestHandler(new CommandLineHandler()));

				// A null pool means stop has already cleared it, so the loop exits instead of
				// dispatching the accepted connection.
				if (threadPool != null) {
					threadPool.run(handler);
				} else {
					break;
				}
			} catch (Throwable t) {
				// When stop has set stopRequested, the exception is expected and not logged;
				// serverThread is then already null, so the loop ends.
				if (!stopRequested) {
					log.warning("ICHI_SERVER_RUN_ERROR", t);
					serverThread = null;
				}
			}
		}
	}

	public synchronized void stop() {
		// If the server is still running try interrupting the thread
		if (serverThread != null) {
			// Set before the interrupt so that run treats the resulting exception as expected.
			stopRequested = true;
			serverThread.interrupt();
			serverThread = null;
		}

		// If the server socket is still open, now close it.
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ioe) {
				log.warning("ICHI_SERVER_FAILED_TO_CLOSE_SERVER_SOCKET", ioe);
			}
			serverSocket = null;
		}

		// The pool is stopped last, after the server socket has been closed and no new connections
		// can be accepted.
		if (threadPool != null) {
			try {
				threadPool.stop();
			} catch (Exception e) {
				log.warning("ICHI_SERVER_FAILED_TO_STOP_THREAD_POOL", e);
			}
			threadPool = null;
		}

	}

	public synchronized boolean isRunning() {
		return (serverThread != null);
	}
}
