package com.ralreza.server.listener.mq;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.jms.JmsProxyException;
import com.ralreza.server.listener.jms.JmsProxyListener;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.jms.MQQueueConnectionFactory;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Session;

/**
 * This is a basic MQ proxy listener which retrieves messages from a <code>WebSphere MQ</code>
 * queue manager.
 *
 */

public class MqLocalListener extends JmsProxyListener {

    /**
     * Shared system logger, used here only to report stop failures and the linked causes of
     * destination errors.
     */
    private final static TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
    // selectors for the backout threshold and the backout queue name
    private final static int [] ATTRIBUTE_SELECTORS = {22, 2019};

    // resolved values, if any, for backout dest.
    private String backoutQueueName;
    private int backoutThreshold;
    // resolved values, if any, for the DLQ queue name.
    private String dlqName;

    /**
     * @param policy
     */
    public MqLocalListener(MqListenerPolicy policy) {
        super(policy);
    }

    /**
     * A JMSException passes through unchanged and every other failure is wrapped in MqException.
     * Credentials are sent only when both the user name and the password are non-empty; otherwise
     * the connection is made without any.
     */
    @Override
    protected Connection createConnection() throws JMSException, MqException {

        try {
            MQQueueConnectionFactory jmsFactory = new MQQueueConnectionFactory();
            jmsFactory.setTransportType(1);
            MqListenerPolicy mqPolicy = ((MqListenerPolicy)getNetworkPolicy());
            jmsFactory.setHostName(mqPolicy.getNormalizedHost());
            jmsFactory.setPort(mqPolicy.getPort());
            jmsFactory.setChannel(GlobalVariables.resolveVariables(mqPolicy.getChannel()));
            jmsFactory.setQueueManager(GlobalVariables.resolveVariables(mqPolicy.getQM()));
            if (mqPolicy.isUseSSL()) {
                jmsFactory.setSSLSocketFactory(MqUtils.createSslSocketFactory(mqPolicy.getSSLPolicy()));
                jmsFactory.setSSLCipherSuite(mqPolicy.getMqSslCipherSpec().getCipherSuite());
            }

            String uname = mqPolicy.getUserName();
            String pwd = mqPolicy.getPassword();
            if (StringUtils.isEmpty(uname) || StringUtils.isEmpty(pwd)) {
                return jmsFactory.createQueueConnection();
            }
            else {
                return jmsFactory.createQueueConnection(GlobalVariables.resolveVariables(uname), 
                                                        GlobalVariables.resolvePassword(pwd));
            }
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
    protected Destination resolveDestination(Session session, Destination dest) throws JMSException {

        MqListenerPolicy mqPolicy = (MqListenerPolicy)getNetworkPolicy();
        // Only queues used for non-JMS messages get the target-client suffix. Any other
        // destination, or any destination when JMS messages are in use, is returned as is.
        if (!mqPolicy.isUseJmsMessage() && dest instanceof Queue) {
            return session.createQueue(MqUtils.withTargetClientSuffix(((Queue)dest).getQueueName()));
        }
        else {
            return dest;
        }
    }

    @Override
    protected void prepareSession(Session localSession, ProcessState state) throws JmsProxyException {

        MqListenerPolicy mqPolicy = (MqListenerPolicy)getNetworkPolicy();
        String serviceDestName = GlobalVariables.resolveVariables(mqPolicy.getDestination());

        // check for backout queue settings
        try {
            // Each key is removed before it is put, so a value left in the state by an earlier
            // session is replaced. When no backout queue was found, the state is left untouched.
            if (!StringUtils.isEmpty(backoutQueueName)) {
                state.removeState(ProcessStateKey.KEY_JMS_BACKOUT_QUEUE);
                state.removeState(ProcessStateKey.KEY_JMS_ERROR_THRESHOLD);
                state.putState(ProcessStateKey.KEY_JMS_BACKOUT_QUEUE, localSession.createQueue(backoutQueueName));
                state.putState(ProcessStateKey.KEY_JMS_ERROR_THRESHOLD, backoutThreshold);
            }
        }
        catch (JMSException e) {
            // throwJmsError always throws, so a failed backout queue ends session preparation
            // before the DLQ step.
            throwJmsError(e, "MQ_BACKOUT_DEST", new Object[]{this.backoutQueueName, serviceDestName});
        }

        // check for queue manager dead letter queue
        if (!StringUtils.isEmpty(dlqName)) {
            try {
                state.removeState(ProcessStateKey.KEY_JMS_DLQ);
                state.putState(ProcessStateKey.KEY_JMS_DLQ, localSession.createQueue(dlqName));
            }
            catch (JMSException e) {
                throwJmsError(e, "MQ_DLQ_DEST", new Object[]{this.dlqName, serviceDestName});
            }
        }
    }

    @Override
    public void startListener() throws ListenerException {
        
        // The license and FIPS checks both come before any connection to the queue manager is
        // attempted.
        if (!LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.WEBSPHERE_MQ)) {
            String msg = ResourceBundleWrapper.LOGGING.getString("MQ_FEATURE_NOT_LICENSED");
            throw new MqException(msg);
        }
        if (FipsManager.getInstance().isFipsMode()) {
                String msg = ResourceBundleWrapper.LOGGING.getString("MQ_FIPS_RESTRICTED");
                throw new MqException(msg);
        }
        
        // Must run before super.start so that the backout and DLQ values used by prepareSession
        // and isFirstDelivery are already loaded when messages arrive.
        loadQueueAttributes();
        super.startListener();
    }

    @Override
    public void stopListener() throws ListenerException {

        // The failure is logged here and then rethrown unchanged to the caller.
        try {
            super.stopListener();
        }
        catch (ListenerException e) {
            LOGGER.severe("MQ_ADAPTER_STOP_FAIL", e);
            throw e;
        }
    }

    /**
     * Compose the connection properties for the queue manager.
     *
     * @return The configured MQ properties.
     */
    private Hashtable<String, Object> buildConnectionProperties() {

        MqListenerPolicy mqPolicy = (MqListenerPolicy)getNetworkPolicy();
        // compose the configured MQ properties
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put("transport", "MQSeries Client");
        props.put("hostname", mqPolicy.getNormalizedHost());
        // If reading the port from the policy throws, the port falls back to 1414, the same value
        // as MqUtils.DEFAULT_PORT.
        try {
            props.put("port", mqPolicy.getPort());
        }
        catch (Exception e) {
            props.put("port", 1414); // set the port to the default.
        }
        props.put("channel", GlobalVariables.resolveVariables(mqPolicy.getChannel()));

        if (mqPolicy.isUseSSL()) {
            props.put("SSL Socket Factory", MqUtils.createSslSocketFactory(mqPolicy.getSSLPolicy()));
            props.put("SSL Cipher Suite", mqPolicy.getMqSslCipherSpec().getCipherSuite()); 
        }

        // if a username is specified, add to connection properties
        String uname = mqPolicy.getUserName();
        // The password is added only alongside a non-empty user name. An empty user name means no
        // credentials are sent, whatever the password holds.
        if (!StringUtils.isEmpty(uname)) {
            props.put("userID", GlobalVariables.resolveVariables(uname));
            props.put("password", GlobalVariables.resolvePassword(mqPolicy.getPassword()));
        }
        return props;
    }

    /**
     * Load the backout queue and DLQ properties, if any.
     *
     * @throws ListenerException Unable to inquire the queue manager or queue.
     */
    void loadQueueAttributes() throws ListenerException {

        MQQueue dest = null;
        MQQueueManager qmgr  = null;

        try {
            // Connect to the queue manager listed in the policy and open queues for inquiry only.
            int openOptions = 32;
            int[] intAttrs = new int[1];

            MqListenerPolicy mqPolicy = (MqListenerPolicy)getNetworkPolicy();
            // This is a separate, short-lived queue manager connection used only for inquiry, and
            // it is always disconnected in the finally block.
            qmgr = new MQQueueManager(GlobalVariables.resolveVariables(mqPolicy.getQM()), buildConnectionProperties());

            // discover existing queue manager dlq, if any
            byte[] textAttrs = new byte[48];
            qmgr.inquire(new int[] { 2006 }, new int[0], textAttrs);
            // The 48-byte buffer is padded; trim removes trailing blanks and NUL characters. An
            // empty result leaves the DLQ unset in prepareSession.
            dlqName = StringUtils.newStringUtf8(textAttrs).trim();

            // open the configured dest, resolving it to its base queue if necessary.
            dest = qmgr.accessQueue(GlobalVariables.resolveVariables(mqPolicy.getDestination()), openOptions, null, null, null);
            int qType = dest.getQueueType();
            if (2 == qType || 3 == qType) {
                byte[] resolvedTextAttrs = new byte[48];
                dest.inquire(new int[] { 2002 }, new int[0], resolvedTextAttrs);
                dest = qmgr.accessQueue(StringUtils.newStringUtf8(resolvedTextAttrs).trim(), openOptions, null, null, null);
            }

            // look for backout queue on a local dest, if any.
            qType = dest.getQueueType();
            // Non-local queues leave backoutQueueName and backoutThreshold at their previous
            // values, or at null and 0 before the first load.
            if (1 == qType) {
                byte[] backoutTextAttrs = new byte[48];
                dest.inquire(ATTRIBUTE_SELECTORS, intAttrs, backoutTextAttrs);
                this.backoutQueueName = StringUtils.newStringUtf8(backoutTextAttrs).trim();
                // The first integer selector yields the threshold.
                this.backoutThreshold = intAttrs[0];
            }
        }

        catch (MQException e) {
            throw new JmsProxyException(e);
        }
        finally {
            // Disconnect errors are only printed, so they never hide an MQException that is
            // already being thrown.
            if (qmgr != null && qmgr.isConnected()) {
                try {
                    qmgr.disconnect();
                }
                catch (MQException e) {
                    // failures while disconnecting are only printed
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void prepareMessage(Message msg) throws JMSException {
        msg.setIntProperty("JMS_IBM_MsgType", 2);
    }

    //
    // mq-info accessors
    //

    String getBackoutQueueName() {
        return backoutQueueName;
    }

    int getBackoutThreshold() {
        return backoutThreshold;
    }

    String getDlqName() {
        return dlqName;
    }


    //
    // utility methods
    //


    /**
     * Log the linked exception of a JMS error, if any, and throw an exception
     * with the resolved message.
     *
     * @param e The error to process
     * @param key The logger key to use
     * @param args The message arguments.
     * @throws JmsProxyException Always, carrying the resolved message.
     */
    private void throwJmsError(JMSException e, String key, Object [] args) throws JmsProxyException {
        // The linked provider exception is logged only when it is present. The thrown exception
        // carries only the resolved message, not the original cause.
        Exception linked = e.getLinkedException();
        if (linked != null) {
            LOGGER.warning(key, args, linked);
        }
        String msg = ResourceBundleWrapper.LOGGING.getString(key, args);
        throw new JmsProxyException(msg);
    }
    
    
    //
    // Delivery detection, using the backout threshold of the queue.
    //
    @Override
    protected boolean isFirstDelivery(Message msg) {
        
        // Uses the threshold read at start; it is 0 if no local queue was inspected.
        return isRedeliveryWithinLimit(msg, backoutThreshold);
    }
}
