// Stand-in for the WebLogic JNDI client (not served): a JNDI context of JMS connection factories and destinations made by the ActiveMQ client.
package weblogic.jndi;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.apache.activemq.jndi.ReadOnlyContext;

/**
 * The initial context for a WebLogic provider URL ("t3://host:port", "t3s://host:port", several
 * addresses separated by commas). The context holds ActiveMQ connection factories for the broker
 * at those addresses ("tcp://" for t3/http/iiop, "ssl://" for t3s/https/iiops) with the security
 * principal and credentials as user and password. Any name that is not bound is looked up as a
 * connection factory when it names one ("...ConnectionFactory..."), else as a topic when it
 * contains "topic", else as a queue; the destination's physical name is the JNDI name.
 */
public class WLInitialContextFactory extends ActiveMQInitialContextFactory {

    private static final String FACTORY_NAMES = "ConnectionFactory,QueueConnectionFactory,TopicConnectionFactory,"
            + "javax.jms.QueueConnectionFactory,javax.jms.TopicConnectionFactory,"
            + "weblogic.jms.ConnectionFactory,weblogic.jms.XAConnectionFactory";

    @Override
    public Context getInitialContext(final Hashtable environment) throws NamingException {
        final Hashtable<Object, Object> env = new Hashtable<>(environment);
        final Object url = env.get(Context.PROVIDER_URL);
        if (url != null) {
            env.put(Context.PROVIDER_URL, toBrokerUrl(url.toString()));
        }
        if (env.get(Context.SECURITY_PRINCIPAL) != null) {
            env.put("userName", env.get(Context.SECURITY_PRINCIPAL));
        }
        if (env.get(Context.SECURITY_CREDENTIALS) != null) {
            env.put("password", env.get(Context.SECURITY_CREDENTIALS).toString());
        }
        env.putIfAbsent("connectionFactoryNames", FACTORY_NAMES);
        return super.getInitialContext(env);
    }

    /**
     * @return the ActiveMQ broker URL for a WebLogic provider URL
     */
    static String toBrokerUrl(final String providerUrl) {
        final String url = providerUrl.trim();
        final int schemeEnd = url.indexOf("://");
        final String scheme = schemeEnd < 0 ? "t3" : url.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
        final String transport = scheme.endsWith("s") ? "ssl://" : "tcp://";
        final String[] addresses = (schemeEnd < 0 ? url : url.substring(schemeEnd + 3)).split("\\s*,\\s*");
        if (addresses.length == 1) {
            return transport + addresses[0];
        }
        final StringBuilder sb = new StringBuilder("failover:(");
        for (int i = 0; i < addresses.length; i++) {
            sb.append(i == 0 ? "" : ",").append(transport).append(addresses[i]);
        }
        return sb.append(')').toString();
    }

    @Override
    protected ReadOnlyContext createContext(final Hashtable environment, final Map<String, Object> data) {
        return new ReadOnlyContext(environment, data) {
            private static final long serialVersionUID = 1L;

            @Override
            public Object lookup(final String name) throws NamingException {
                try {
                    return super.lookup(name);
                } catch (NamingException e) {
                    final String lower = name.toLowerCase(Locale.ROOT);
                    if (lower.contains("connectionfactory")) {
                        return super.lookup("ConnectionFactory");
                    }
                    return lower.contains("topic") ? createTopic(name) : createQueue(name);
                }
            }
        };
    }
}
