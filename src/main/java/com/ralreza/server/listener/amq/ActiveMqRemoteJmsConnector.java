package com.ralreza.server.listener.amq;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.jms.JmsProxyException;
import com.ralreza.server.listener.jms.JmsRemoteListener;

import javax.jms.Connection;
import javax.jms.JMSException;

/**
 * Remote JMS connector for ActiveMQ compatible brokers (Openwire, AMQP, STOMP).
 */
public class ActiveMqRemoteJmsConnector extends JmsRemoteListener
{
	/**
	 * Creates a  JMS listener according to the given policy.
	 * @param aPolicy the transport configuration details
	 */
	public ActiveMqRemoteJmsConnector(final ActiveMqRemotePolicy aPolicy) {
		super(aPolicy);
	}

	/**
	 * Creates the JMS connection to the broker.
	 * @return JMS connection
	 * @throws JMSException if the JMS provide fails to create the connection due to some internal error
	 * @throws JmsProxyException if JMS proxy fails to create a connection due to some internal error
	 */
	@Override
	@SuppressWarnings("PMD.AvoidFinalLocalVariable")
	public final Connection createConnection() throws JMSException, JmsProxyException	{
		// The cast holds as long as the JMS policy is the ActiveMqRemotePolicy given to the
		// constructor. User name, password and URL are all resolved through GlobalVariables before
		// the connection is built.
		final ActiveMqRemotePolicy policy = (ActiveMqRemotePolicy)getJmsPolicy();
		return ActiveMqUtils.createConnection(
				GlobalVariables.resolveVariables(policy.getReqUserName()),
				GlobalVariables.resolvePassword(policy.getReqPassword()),
				GlobalVariables.resolveVariables(policy.getServerUrl()),
				policy.isUseSSL(),
				policy.getSSLPolicy());
	}
}
