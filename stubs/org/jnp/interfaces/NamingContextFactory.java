// Stand-in for the JBoss JNP naming client (not served): a JNDI context of JBoss connection factories and destinations made by the ActiveMQ client.
package org.jnp.interfaces;

import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.apache.activemq.jndi.ReadOnlyContext;
import org.jboss.jms.client.JBossConnectionFactory;

/**
 * The initial context for a JNP provider URL ("jnp://host:port" or "host:port"). It binds
 * "/ConnectionFactory" (a {@link JBossConnectionFactory} for "tcp://host:port") and
 * "/SecureConnectionFactory" (for "ssl://host:port"); "queue/NAME" and "topic/NAME" (with or
 * without a leading "/") are the queue or topic NAME, any other unbound name a queue of that name.
 */
public class NamingContextFactory extends ActiveMQInitialContextFactory {

    private static final String SECURE = "SecureConnectionFactory";

    @Override
    public Context getInitialContext(final Hashtable environment) throws NamingException {
        final Hashtable<Object, Object> env = new Hashtable<>(environment);
        final Object url = env.get(Context.PROVIDER_URL);
        if (url != null) {
            String address = url.toString().trim();
            final int schemeEnd = address.indexOf("://");
            if (schemeEnd >= 0) {
                address = address.substring(schemeEnd + 3);
            }
            env.put(Context.PROVIDER_URL, "tcp://" + address);
            env.put("connection." + SECURE + ".brokerURL", "ssl://" + address);
        }
        env.putIfAbsent("connectionFactoryNames", "ConnectionFactory," + SECURE);
        return super.getInitialContext(env);
    }

    @Override
    protected ActiveMQConnectionFactory createConnectionFactory(final Hashtable environment) throws URISyntaxException {
        final JBossConnectionFactory factory = new JBossConnectionFactory();
        final java.util.Properties properties = new java.util.Properties();
        properties.putAll(environment);
        if (properties.getProperty("brokerURL") != null) {
            properties.remove(Context.PROVIDER_URL);
        }
        factory.setProperties(properties);
        return factory;
    }

    @Override
    protected ReadOnlyContext createContext(final Hashtable environment, final Map<String, Object> data) {
        return new ReadOnlyContext(environment, data) {
            private static final long serialVersionUID = 1L;

            @Override
            public Object lookup(final String name) throws NamingException {
                final String bare = name.startsWith("/") ? name.substring(1) : name;
                try {
                    return super.lookup(bare);
                } catch (NamingException e) {
                    final String lower = bare.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("topic/")) {
                        return createTopic(bare.substring("topic/".length()));
                    }
                    if (lower.startsWith("queue/")) {
                        return createQueue(bare.substring("queue/".length()));
                    }
                    return createQueue(bare);
                }
            }
        };
    }
}
