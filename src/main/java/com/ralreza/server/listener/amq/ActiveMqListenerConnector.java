package com.ralreza.server.listener.amq;

import com.ralreza.server.listener.jms.JmsProxyException;
import com.ralreza.server.listener.jms.JmsProxyListener;

import javax.jms.Connection;
import javax.jms.JMSException;

/**
 * JMS proxy listener for ActiveMQ compatible brokers (Openwire, AMQP, STOMP).
 */
public class ActiveMqListenerConnector extends JmsProxyListener	
{
	/**
	 * Create a new JMS proxy listener instance.
	 * @param aPolicy the connection policy for the JMS instance
	 */
	public ActiveMqListenerConnector(final ActiveMqListenerPolicy aPolicy)
	{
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
	public final Connection createConnection() throws JMSException, JmsProxyException
	{
		// The values are passed unresolved. createConnection resolves the URL and the password
		// through GlobalVariables, but not the user name.
		final ActiveMqListenerPolicy policy = (ActiveMqListenerPolicy)getJmsPolicy();
		return ActiveMqUtils.createConnection(policy.getUserName(), 
				policy.getPassword(), 
				policy.getServerUrl(), 
				policy.isUseSSL(), 
				policy.getSSLPolicy());
	}
}
