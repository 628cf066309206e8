/*
 * Sends the message bytes as one Spectrum transaction and replaces them with the host's answer.
 * execute first checks that the license includes the SPECTRUM feature. It then opens a fresh
 * ProxyServer for this one run, sends, and always shuts the connection down. Communication errors
 * and errors reading the funnel are reported as a single ProcessException that carries their
 * message.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.paymentech.sdk.comm.CommException;
import com.paymentech.sdk.proxy.ProxyServer;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.XmlServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;

import java.io.File;

/**
 * Processing task that sends the document, a Spectrum transaction, to the Paymentech hosts of the
 * Spectrum proxy partner policy and replaces it with the host's answer.
 */
@TaskLink(url = SpectrumSender.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/spectrumSender.png")
public final class SpectrumSender extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskSpectrumSender.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	/** The home directory of the Spectrum SDK, holding its configuration. */
	public static final String SDK_HOME = XmlServer.getBaseDirectory() + File.separator + "spectrum"; //$NON-NLS-1$

	/**
	 * Uses the host connections that the Spectrum proxy module set up from its policy.
	 */
	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException {
		// The license is checked on every run, so nothing is sent without the feature.
		if (!LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.SPECTRUM)) {
			throw new ProcessException(LOGGING.getString("TASK_SPECTRUM_SENDER_NOT_LICENSED")); //$NON-NLS-1$
		}
		try {
			// A new proxy is created on each call, so no connection state is shared between runs.
			final ProxyServer proxy = new ProxyServer(false);
			try {
				proxy.startupComm();
				// The funnel's bytes are read fully before sending, and the answer replaces them
				// only if sendTransaction returns normally.
				funnel.setBytes(proxy.sendTransaction(funnel.getBytes()));
			} finally {
				// Runs even when startup or sending fails, so a failed run does not leave the
				// communication open.
				proxy.doShutdown();
			}
		} catch (final CommException | DataFunnelExportException e) {
			// The original exception is kept as the cause, and its message is placed in the
			// localized text.
			throw new ProcessException(LOGGING.getString("TASK_SPECTRUM_SENDER_FAILED", e.getMessage()), e); //$NON-NLS-1$
		}
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_SPECTRUM_SENDER"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		// The transaction has to be sent as one block of bytes, so streaming is not supported.
		return false;
	}

	@Override
	public SpectrumSender clone() {
		return (SpectrumSender) super.clone();
	}
}
