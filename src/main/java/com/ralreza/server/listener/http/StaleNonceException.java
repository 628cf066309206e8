/*
 * Carries both ages in milliseconds in its fields and in its message: ages 70000 and 60000 give
 * "Nonce age 70000 ms exceeds 60000 ms". The constructor does not check that age exceeds maxAge.
 */
package com.ralreza.server.listener.http;

/**
 * Thrown when the nonce of an HTTP digest authorization is older than allowed; the client is asked
 * to authenticate again with a new nonce.
 */
public class StaleNonceException extends Exception
{
    private final long age;
    private final long maxAge;

    /**
     * @param age the age of the nonce in milliseconds
     * @param maxAge the largest age allowed in milliseconds
     */
    public StaleNonceException(long age, long maxAge)
    {
        super("Nonce age " + age + " ms exceeds " + maxAge + " ms");
        this.age = age;
        this.maxAge = maxAge;
    }

    public long getAge()
    {
        return age;
    }

    public long getMaxAge()
    {
        return maxAge;
    }
}
