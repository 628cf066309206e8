/*
 * Runs one SFTP transfer as a Runnable and computes a SHA-1 digest of the bytes moved. Before the
 * task runs, the caller wraps either the source stream with wrapInputStream, for an upload through
 * client.put, or the destination stream with wrapOutputStream, for a download through client.get.
 * run chooses upload if an input stream is wrapped, otherwise download, and does nothing if
 * neither is wrapped. Both paths record failures on the shared ProcessState, set SFTP_DONE and
 * call notifyAll on the state while holding its lock so any thread waiting on it wakes, then close
 * the wrapped stream.
 */
package com.ralreza.server.listener.sftp;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.HexUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.maverick.sftp.SftpFile;
import com.sshtools.sftp.SftpClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SftpTransferTask implements Runnable
{
	private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

	private final SftpClient client;
	private final String transferName;
	/**
	 * The wrap methods set these after construction; if both are set, run uses only the input
	 * stream.
	 */
	private DigestInputStream digestInput;
	private DigestOutputStream digestOutput;
	private final SftpFile file;
	private final ProcessState state;

	public SftpTransferTask(SftpClient client, String transferName, SftpFile file, ProcessState state)
	{
		this.client = client;
		this.transferName = transferName;
		this.file = file;
		this.state = state;
	}
	
	public void wrapInputStream(InputStream stream)
	{
		digestInput = new DigestInputStream(stream, createDigest());
	}
	
	public void wrapOutputStream(OutputStream stream)
	{
		digestOutput = new DigestOutputStream(stream, createDigest());
	}
	
	/**
	 * Each wrapped stream gets its own SHA-1 instance, so the digests of two transfers never mix.
	 */
	public MessageDigest createDigest()
	{
		try
		{
			return MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}

	private void upload(String path)
	{
		try
		{
			if (log.isFineEnabled()) log.fine("SFTP_PUT", path);
			client.put(digestInput, path);
			if (log.isFineEnabled())
			{
				// The digest is finished only when fine logging is on; it covers every byte put
				// read through the wrapped stream and is logged as spaced hex.
				String checksum = HexUtils.toSpacedHex(digestInput.getMessageDigest().digest());
				log.fine("SFTP_PUT_SUCCEEDED", new Object[] { path, checksum });
			}
		}
		catch (Exception e)
		{
			log.warning("SFTP_PUT_FAILED", path, e);
			// On failure the state gets a server-fault error and the exception itself under
			// SFTP_EXCEPTION; both are set before SFTP_DONE, so a woken waiter can see them.
			state.setErrorState(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("SFTP_PUT_FAILED", path)));
			state.putState(ProcessStateKey.SFTP_EXCEPTION, e);
		}
		finally
		{
			// Done in finally so a waiter is released on both success and failure. notifyAll must
			// be called while holding the state's lock, otherwise Java throws
			// IllegalMonitorStateException.
			synchronized (state)
			{
				state.putState(ProcessStateKey.SFTP_DONE, true);
				state.notifyAll();
			}
			
			// The stream is closed after the signal, so a woken waiter may run before the close
			// finishes.
			try
			{
				digestInput.close();
			}
			catch (Exception e)
			{
				log.warning("SFTP_INPUT_CLOSE_FAILED", path, e);
			}
		}
	}

	private void download(String path)
	{
		try
		{
			if (log.isFineEnabled()) log.fine("SFTP_GET", path);
			client.get(path, digestOutput);
			if (log.isFineEnabled())
			{
				String checksum = HexUtils.toSpacedHex(digestOutput.getMessageDigest().digest());
				log.fine("SFTP_GET_SUCCEEDED", new Object[] { path, checksum });
			}
		}
		catch (Exception e)
		{
			log.warning("SFTP_GET_FAILED", path, e);
			// Same error handling as upload: a server-fault error and the exception are stored
			// before SFTP_DONE is set.
			state.setErrorState(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("SFTP_GET_FAILED", path)));
			state.putState(ProcessStateKey.SFTP_EXCEPTION, e);
		}
		finally
		{
			synchronized (state)
			{
				state.putState(ProcessStateKey.SFTP_DONE, true);
				state.notifyAll();
			}
			
			try
			{
				digestOutput.close();
			}
			catch (Exception e)
			{
				log.warning("SFTP_OUTPUT_CLOSE_FAILED", path, e);
			}
		}
	}

	@Override
	public void run()
	{
		ProcessStateCache.updateDocumentId(transferName);
		
		String path = file.getAbsolutePath();
		// Upload takes precedence when both streams are wrapped.
		if (digestInput != null)
		{
			upload(path);
		}
		else if (digestOutput != null)
		{
			download(path);
		}
	}
}
