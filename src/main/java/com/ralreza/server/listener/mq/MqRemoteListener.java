package com.ralreza.server.listener.mq;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.jms.JmsProxyException;
import com.ralreza.server.listener.jms.JmsRemoteListener;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ibm.mq.MQException;
import com.ibm.mq.jms.MQDestination;
import com.ibm.mq.jms.MQQueueConnectionFactory;

import java.net.URI;
import java.net.URISyntaxException;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;

/**
 * This is a basic MQ listener which forwards messages to queues on a remote
 * <code>WebSphere MQ</code> server.
 *
 */

public class MqRemoteListener extends JmsRemoteListener {

    private static final String QUEUE_URI_PREFIX = "queue:///";

    /**
     * @param policy
     */
    public MqRemoteListener(MqRemotePolicy policy) {
        super(policy);
    }


    @Override
    protected Connection createConnection() throws JMSException, JmsProxyException {

        // Unlike the local listener, credentials are always passed, even when the user name or
        // password is empty.
        MqRemotePolicy mqPolicy = (MqRemotePolicy)getNetworkPolicy();
        try {
            MQQueueConnectionFactory jmsFactory = new MQQueueConnectionFactory();
            jmsFactory.setTransportType(1);
            jmsFactory.setHostName(mqPolicy.getNormalizedHost());
            jmsFactory.setPort(mqPolicy.getPort());
            jmsFactory.setChannel(GlobalVariables.resolveVariables(mqPolicy.getReqChannel()));
            jmsFactory.setQueueManager(GlobalVariables.resolveVariables(mqPolicy.getReqQM()));
            if (mqPolicy.isUseSSL()) {
                jmsFactory.setSSLSocketFactory(MqUtils.createSslSocketFactory(mqPolicy.getSSLPolicy()));
                jmsFactory.setSSLCipherSuite(mqPolicy.getMqReqSslCipherSpec().getCipherSuite());
            }
            return jmsFactory.createQueueConnection(GlobalVariables.resolveVariables(mqPolicy.getReqUserName()), 
                                                    GlobalVariables.resolvePassword(mqPolicy.getReqPassword()));
        }
        catch (JMSException e) {
            throw e;
        }
        catch (Exception e) {
            // wrap any other failure
            throw new MqException(e);
        }
    }

    @Override
    protected Destination createRequestDestination(Session session,
        ProcessState state) throws JMSException {

        MqRemotePolicy mqPolicy = (MqRemotePolicy)getNetworkPolicy();
        String reqDestName = GlobalVariables.resolveVariables(mqPolicy.getReqDestination());

        Queue jmsReqDest = null;
        if (mqPolicy.isReqUseJmsMessage()) {
            jmsReqDest = session.createQueue(reqDestName);
        }
        else {
            // use queue uri encoding with the target client suffix for non-JMS messages.
            jmsReqDest = session.createQueue(MqUtils.withTargetClientSuffix(QUEUE_URI_PREFIX+reqDestName));
        }

        // force use as queue, if configured.
        if (mqPolicy.isReqUseAsQueue()) {
            // this is an MQ extension for queue-scope persistence.
            if (jmsReqDest instanceof MQDestination) {
                ((MQDestination)jmsReqDest).setPersistence(-1);
            }
        }
        return jmsReqDest;
    }

    @Override
    protected Destination createReplyDestination(Session session,
        ProcessState state) throws JMSException {

        MqRemotePolicy mqPolicy = (MqRemotePolicy)getNetworkPolicy();
        Destination jmsReplyDest = null;

        // in case of propagated replyTo, validate it against the policy.
        if (mqPolicy.isPropagateReplyTo()) {
            // A propagated replyTo that is null, or not a Queue, is returned without validation.
            // The check also applies only when the policy names a reply destination.
            jmsReplyDest = (Destination)state.getStateValue(ProcessStateKey.KEY_JMS_REPLY_TO);
            String repDestName = GlobalVariables.resolveVariables(mqPolicy.getRepDestination());
            // If the policy names a reply destination, ensure the replyTo
            // destination conforms to it.
            if (jmsReplyDest instanceof Queue && ! StringUtils.isEmpty(repDestName)) {
                String resolvedName = ((Queue)jmsReplyDest).getQueueName();
                if ( ! matchesReplyTo(repDestName, resolvedName)) {
                    throw new JMSException(ResourceBundleWrapper.LOGGING.getString(
                        "MQRP_INVALID_REPLY_TO", new Object[] {repDestName, resolvedName}));
                }
            }
        }

        // otherwise, use a temporary reply queue if configured...
        else if (mqPolicy.isRepQueueTemp()) {
            jmsReplyDest = session.createTemporaryQueue();
        }

        // finally, use the configured replyTo queue
        else {
            jmsReplyDest =
                session.createQueue(GlobalVariables.resolveVariables(mqPolicy.getRepDestination()));
        }

        return jmsReplyDest;
    }

    /**
     * Test for policy acceptable name.
     * @param policyName The reply destination name of the policy, optionally prefixed by a queue manager.
     * @param targetName The name of the replyTo queue.
     * @return Whether the replyTo queue matches the policy name.
     */
    private static boolean matchesReplyTo(String policyName, String targetName) {
        boolean accepted = false;
        if (!StringUtils.isEmpty(targetName)) {
            try {
                URI derivedUri = new URI(targetName);
                String[] pathParts = policyName.split("/");
                String host = derivedUri.getAuthority();
                String path = derivedUri.getPath();
                String queueName = StringUtils.isEmpty(path) ? host : path.substring(1);
                if (pathParts.length == 1) {
                    accepted = policyName.equals(queueName);
                }
                else if (pathParts.length == 2){
                    accepted = pathParts[0].equals(host) && pathParts[1].equals(queueName);
                }
            }
            catch (URISyntaxException e) {
                // ignored
            }
        }
        return accepted;
    }

    @Override
    protected boolean isTransientFailure(Exception e) {

        // MQ reason codes treated as transient failures
        boolean isTranFailure = false;
        // Only the exception object itself is inspected, so an MQException wrapped as the cause of
        // another exception counts as non-transient.
        if (e instanceof MQException) {
            int reason = ((MQException)e).reasonCode;
            switch (reason) {
            case 2009:
            case 2025:
            case 2052:
            case 2053:
            case 2056:
            case 2059:
            case 2102:
            case 2162:
            case 2223:
            case 2322:
            case 2393:
            case 2400:
            case 2537:
            case 2538:
            case 2539:
            case 2540:
                isTranFailure = true;
                break;
            default:
                break;
            }
        }
        return isTranFailure;
    }

}
