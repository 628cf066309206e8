/*
 * Turns a RedisPolicy into a pooled Jedis client in one static call; the private constructor keeps
 * the class from being instantiated.
 */
package com.ralreza.server.database;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.UnifiedJedis;

/**
 * Makes the Redis client of a {@link RedisPolicy}: a pooled client on the policy's host and port,
 * signing in with its user and password when it has them.
 */
final class RedisClientFactory
{
    private RedisClientFactory()
    {
    }

    static UnifiedJedis create(RedisPolicy policy)
    {
        // TLS on the client follows the policy's flag.
        DefaultJedisClientConfig.Builder config = DefaultJedisClientConfig.builder().ssl(policy.isSslEnabled());
        // An empty user or password is left out of the config. A policy without either connects
        // with no credentials; a password alone gives password-only sign-in.
        if (!policy.getUsername().isEmpty())
        {
            config.user(policy.getUsername());
        }
        if (!policy.getPassword().isEmpty())
        {
            config.password(policy.getPassword());
        }
        return new JedisPooled(new HostAndPort(policy.getHost(), policy.getPort()), config.build());
    }
}
