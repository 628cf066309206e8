package com.ralreza.auth.rsa;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.util.DeepObjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Server configuration values read from status text. Every field defaults to an empty string and
 * the server list to an empty list.
 */
@ManagedOperation
public class RsaServerStatus {
    private String _version = "";
    private String _retries = "";
    private String _timeout = "";
    private String _port = "";
    private String _service = "";
    private String _protocol = "";
    private String _release = "";
    private List<Server> _servers;

    public RsaServerStatus() {
        _servers = new ArrayList<Server>();
    }

    /**
     * Each line is read either as "key = value" pairs, if it has '=' after its first character, or
     * as "key: value" pairs, if it has ':' after its first character. The '=' test wins when a
     * line has both; any other line is ignored.
     */
    public RsaServerStatus(String onlineStatus) {
        StringTokenizer st = new StringTokenizer(onlineStatus, "\n");
        _servers = new ArrayList<Server>();
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            int keywordIndex = line.indexOf("=");
            int serverIndex = line.indexOf(":");

            if (keywordIndex > 0) {
                // configuration line of "key = value" pairs
                StringTokenizer keywords = new StringTokenizer(line, "=\t");
                while (keywords.hasMoreTokens()) {
                    String token = keywords.nextToken().trim();
                    if (keywords.hasMoreTokens()) {
                        String value = keywords.nextToken().trim();
                        // The literal text "null" is stored as an empty string.
                        if ("null".equals(value)) {
                            value = "";
                        }
                        // Unknown keys are skipped; if a key repeats, its last value wins.
                        if ("Config version".equals(token)) {
                            setVersion(value);
                        } else if ("Client timeout".equals(token)) {
                            setTimeout(value);
                        } else if ("Client retries".equals(token)) {
                            setRetries(value);
                        } else if ("ACE port".equals(token)) {
                            setPort(value);
                        } else if ("ACE service".equals(token)) {
                            setService(value);
                        } else if ("ACE protocol".equals(token)) {
                            setProtocol(value);
                        } else if ("Server release".equals(token)) {
                            setRelease(value);
                        }
                    }
                }
            } else if (serverIndex > 0) {
                // server line of "key: value" pairs
                StringTokenizer entries = new StringTokenizer(line, ":");
                while (entries.hasMoreTokens()) {
                    String token = entries.nextToken().trim();
                    if (entries.hasMoreTokens()) {
                        String value = entries.nextToken().trim();
                        Server server;
                        if ("Server Name".equals(token)) {
                            // Each name line starts a new server entry.
                            server = new Server();
                            _servers.add(server);
                            server.setName(value);
                        } else if ("Server Address".equals(token)) {
                            // An address applies to the most recently named server; an address
                            // line that comes before any name line throws
                            // IndexOutOfBoundsException.
                            server = _servers.get(_servers.size() - 1);
                            server.setAddress(value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the value of version.
     *
     * @return value of version.
     */
    public final String getVersion() {
        return _version;
    }

    /**
     * Set the value of version.
     *
     * @param version
     *         Value to assign to version.
     */
    public final void setVersion(final String version) {
        _version = version;
    }

    /**
     * Get the value of retries.
     *
     * @return value of retries.
     */
    public final String getRetries() {
        return _retries;
    }

    /**
     * Set the value of retries.
     *
     * @param retries
     *         Value to assign to retries.
     */
    public final void setRetries(final String retries) {
        _retries = retries;
    }

    /**
     * Get the value of timeout.
     *
     * @return value of _timeout.
     */
    public final String getTimeout() {
        return _timeout;
    }

    /**
     * Set the value of timeout.
     *
     * @param timeout
     *         Value to assign to timeout.
     */
    public final void setTimeout(final String timeout) {
        _timeout = timeout;
    }

    /**
     * Get the value of port.
     *
     * @return value of port.
     */
    public final String getPort() {
        return _port;
    }

    /**
     * Set the value of port.
     *
     * @param port
     *         Value to assign to port.
     */
    public final void setPort(final String port) {
        _port = port;
    }

    /**
     * Get the value of _service.
     *
     * @return value of _service.
     */
    public final String getService() {
        return _service;
    }

    /**
     * Set the value of service.
     *
     * @param service
     *         Value to assign to service.
     */
    public final void setService(final String service) {
        _service = service;
    }

    /**
     * Get the value of protocol.
     *
     * @return value of _protocol.
     */
    public final String getProtocol() {
        return _protocol;
    }

    /**
     * Set the value of protocol.
     *
     * @param protocol
     *         Value to assign to protocol.
     */
    public final void setProtocol(final String protocol) {
        _protocol = protocol;
    }

    /**
     * Get the value of release.
     *
     * @return value of _release.
     */
    public final String getRelease() {
        return _release;
    }

    /**
     * Set the value of release.
     *
     * @param release
     *         Value to assign to release.
     */
    public final void setRelease(final String release) {
        _release = release;
    }

    /**
     * @param servers servers to set
     */
    public final void setServers(final List<Server> servers) {
        // A null list is ignored, so getServers never returns null.
        if (servers != null) {
            _servers = servers;
        }
    }

    /**
     * @return the servers;
     */
    public final List<Server> getServers() {
        // Returns the list itself, so changes made by callers change this object.
        return _servers;
    }

    /**
     * Are these two objects the same?.
     *
     * @param o
     *         Any object.
     *
     * @return <code>true</code> if these objects are equal.
     */
    @Override
    public final boolean equals(final Object o) {
        boolean eq = false;
        // Uses the same fields as hashCode, so equal objects hash alike; server lists must match
        // in order.
        if (o instanceof RsaServerStatus) {
            RsaServerStatus other = (RsaServerStatus) o;
            eq = DeepObjects.deepEquals(getVersion(), other.getVersion()) &&
                    DeepObjects.deepEquals(getTimeout(), other.getTimeout()) &&
                    DeepObjects.deepEquals(getRetries(), other.getRetries()) &&
                    DeepObjects.deepEquals(getPort(), other.getPort()) &&
                    DeepObjects.deepEquals(getService(), other.getService()) &&
                    DeepObjects.deepEquals(getProtocol(), other.getProtocol()) &&
                    DeepObjects.deepEquals(getRelease(), other.getRelease()) &&
                    getServers().equals(other.getServers());
        }
        return eq;
    }


    /**
     * Get hash code for this instance.
     *
     * @return Hash code for this instance.
     */
    @Override
    public int hashCode() {
        return DeepObjects.hashAll(getVersion(), getTimeout(), getRetries(), getPort(), getService(), getProtocol(),
                getRelease(), getServers());
    }

    /**
     * Generate a string representation of this object.
     *
     * @return String representation of this object.
     */
    @Override
    public final String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Version: ").append(getVersion());
        buffer.append(",Retries: ").append(getRetries());
        buffer.append(",Timeout: ").append(getTimeout());
        buffer.append(",Port: ").append(getPort());
        buffer.append(",Service: ").append(getService());
        buffer.append(",Protocol: ").append(getProtocol());
        buffer.append(",Release: ").append(getRelease());
        buffer.append(",Servers: ").append(getServers());
        return buffer.toString();
    }

    @ManagedOperation
    public static final class Server implements Serializable {
        private static final long serialVersionUID = 1L;
        private String _name;
        private String _address;

        public Server() {
        }

        public Server(String name, String address) {
            _name = name;
            _address = address;
        }

        public void setName(String name) {
            this._name = name;
        }

        public String getName() {
            return _name;
        }

        public String getAddress() {
            return _address;
        }

        public void setAddress(String address) {
            this._address = address;
        }

        /**
         * Are these two objects the same?.
         *
         * @param obj
         *         Any object.
         *
         * @return <code>true</code> if these objects are equal.
         */
        @Override
        public boolean equals(final Object obj) {
            boolean eq = false;
            if (obj instanceof Server) {
                Server other = (Server) obj;
                eq = DeepObjects.deepEquals(getName(), other.getName()) && DeepObjects.deepEquals(getAddress(),
                        other.getAddress());
            }
            return eq;
        }

        /**
         * Get hash code for this instance.
         *
         * @return Hash code for this instance.
         */
        @Override
        public int hashCode() {
            return DeepObjects.hashAll(getName(), getAddress());
        }

        /**
         * Generate a string representation of this object.
         *
         * @return String representation of this object.
         */
        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Name: ").append(getName());
            buffer.append(" Address: ").append(getAddress());
            return buffer.toString();
        }
    }
}
