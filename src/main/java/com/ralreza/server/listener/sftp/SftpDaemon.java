/*
 * Builds and runs an SSH server from a listener's settings. The constructors gather the
 * authenticators, the event listener and a channel factory, and bind the factory to the listener.
 * startup loads the host key, adds DSA signatures, limits algorithms to those the policy enables,
 * sets the banner and the allowed authenticators, installs the shell and "sftp" subsystem
 * factories, and starts listening. The running server sits in a field guarded by this object's
 * lock, which isStarted and shutdownNow also take.
 */
package com.ralreza.server.listener.sftp;

import com.ralreza.server.security.ssh.SshKey;
import com.ralreza.server.security.ssh.SshKeyManager;
import com.ralreza.util.StringUtils;
import com.maverick.events.EventListener;
import com.maverick.sshd.Connection;
import com.maverick.sshd.PasswordAuthenticationProvider;
import com.maverick.sshd.PublicKeyAuthenticationProvider;
import com.maverick.sshd.SessionChannel;
import com.maverick.sshd.UnsupportedChannelException;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.IOException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.common.kex.KeyExchangeFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.subsystem.SubsystemFactory;

/**
 * The SSH server of an SFTP listener (and of the SSH admin server): it listens on the policy's
 * address with the policy's host key and algorithms, logs clients in by password or public key,
 * and opens the channels its channel factory makes.
 */
public class SftpDaemon {

    /**
     * The only subsystem installed, so a request for any other subsystem finds no factory.
     */
    private static final String SFTP_SUBSYSTEM = "sftp";

    private final SftpListenerConfig policy;
    private final PasswordAuthenticationProvider passwordProvider;
    private final PublicKeyAuthenticationProvider keyProvider;
    private final EventListener eventListener;
    private final SftpChannelFactory channelFactory;
    /**
     * Null until the first successful startup, and null again after shutdownNow.
     */
    private SshServer server;

    /**
     * The server of an SFTP listener: clients log in as the policy allows, and their SFTP sessions
     * work on the file system the listener proxies.
     *
     * @param policy the policy of the listener
     * @param listener the listener
     */
    public SftpDaemon(SftpListenerConfig policy, SftpListener listener) {
        // The key provider is made only when the policy allows client public keys. startup checks
        // the same flag again before installing it.
        this(policy, listener, new SftpPasswordAuthenticator(policy),
                policy.isAllowClientPublicKey() ? new SshKeyAuthProvider(policy.getAuthorizedSshKeys()) : null,
                new LogoffEventListener(), new SftpChannelFactory());
    }

    /**
     * @param policy the server settings
     * @param listener the listener whose file system SFTP sessions work on, or null for none
     * @param passwordProvider checks the passwords of clients
     * @param keyProvider checks the public keys of clients, or null
     * @param eventListener told of logons and ends of connections
     * @param channelFactory makes the channels clients open
     */
    public SftpDaemon(SftpListenerConfig policy, SftpListener listener, PasswordAuthenticationProvider passwordProvider,
                      PublicKeyAuthenticationProvider keyProvider, EventListener eventListener,
                      SftpChannelFactory channelFactory) {
        this.policy = policy;
        this.passwordProvider = passwordProvider;
        this.keyProvider = keyProvider;
        this.eventListener = eventListener;
        this.channelFactory = channelFactory;
        // Binding here, before startup can run, means every channel the server makes sees the
        // listener. A null listener makes the factory refuse SFTP.
        channelFactory.bind(listener, policy);
    }

    /**
     * Starts the server.
     *
     * @param restart whether a server already running is stopped first
     * @throws IOException if the server cannot listen or its host key cannot be read
     */
    public synchronized void startup(boolean restart) throws IOException {
        if (restart && isStarted()) {
            // stop(true) ends the old server's sessions at once instead of letting them close in
            // order.
            server.stop(true);
        }
        // Every startup builds a new server from the current policy; nothing is carried over from
        // an earlier one.
        SshServer sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost(policy.getListenerIp());
        sshServer.setPort(policy.getListenerPort());
        // loadHostKey throws before anything listens when the key is missing, holds only a public
        // part, or has a wrong password. wrap serves that single key pair.
        sshServer.setKeyPairProvider(KeyPairProvider.wrap(loadHostKey()));
        // the SSH library offers no ssh-dss by default, which a DSA host key (serverDsaKey) signs with
        List<NamedFactory<Signature>> signatures = new ArrayList<NamedFactory<Signature>>(sshServer.getSignatureFactories());
        // Appended after the defaults, so DSA ranks last in the offered list.
        signatures.add(BuiltinSignatures.dsa);
        sshServer.setSignatureFactories(signatures);
        // Touches only ciphers, MACs and key exchanges, so the signature list set above stays.
        configureAlgorithms(sshServer);
        if (!StringUtils.isEmpty(policy.getBanner())) {
            // A null or empty banner leaves the welcome banner property unset.
            CoreModuleProperties.WELCOME_BANNER.set(sshServer, policy.getBanner());
        }
        if (policy.isAllowClientPasswordAuth()) {
            // With password login disabled, no password authenticator is installed and the
            // provider given to the constructor goes unused.
            sshServer.setPasswordAuthenticator(passwordProvider);
        }
        // Both the flag and a provider are needed, since the second constructor may be passed a
        // null provider.
        if (policy.isAllowClientPublicKey() && keyProvider != null) {
            sshServer.setPublickeyAuthenticator(keyProvider);
        }
        if (eventListener != null) {
            // A null event listener means no session events are reported.
            sshServer.addSessionListener(EventListener.toSessionListener(eventListener));
        }
        // The channel the factory returns is used as the shell command through a cast, so an
        // overriding createSessionChannel must return a Command.
        sshServer.setShellFactory(channel -> (Command) channelFactory.createSessionChannel(Connection.of(channel.getServerSession())));
        sshServer.setSubsystemFactories(Collections.singletonList(new SubsystemFactory() {
            @Override
            public String getName() {
                return SFTP_SUBSYSTEM;
            }

            @Override
            public Command createSubsystem(ChannelSession channel) throws IOException {
                try {
                    // sessionOf gives the factory a channel already tied to the client's
                    // connection, which a plain new SessionChannel would lack.
                    return channelFactory.createSftpSubsystem(sessionOf(channel));
                } catch (UnsupportedChannelException e) {
                    // createSubsystem may throw only IOException, so the refusal is wrapped and
                    // the client's subsystem request fails.
                    throw new IOException(e.getMessage(), e);
                }
            }
        }));
        sshServer.start();
        // Assigned only after start succeeds, so a failed startup leaves the field unchanged.
        server = sshServer;
    }

    /**
     * @return a session channel already bound to the client's connection
     */
    private static SessionChannel sessionOf(final ChannelSession channel) {
        return new SessionChannel() {
            {
                // connection is inherited from SessionChannel and is set in an instance
                // initializer, because the anonymous subclass has no constructor of its own.
                connection = Connection.of(channel.getServerSession());
            }
        };
    }

    /**
     * @return the host key: the system's own RSA key, or the key the policy names
     */
    private KeyPair loadHostKey() throws IOException {
        // Only the key name depends on isUseSystemKey; both choices go through the same lookup and
        // checks.
        String name = policy.isUseSystemKey() ? SshKeyManager.RSA_KEY_NAME : policy.getSshKey();
        SshKey key = SshKeyManager.getInstance().getSshKey(name);
        // A missing or public-only key cannot sign as a host key. The exception message is just
        // the key name.
        if (key == null || !key.isPrivate()) {
            throw new IOException(name);
        }
        try {
            // The stored key is decrypted with its own password. A wrong password becomes an
            // IOException, so callers of startup handle a single exception type.
            return SshPrivateKeyFileFactory.parse(key.getEncodedKey()).toKeyPair(key.getPassword()).getKeyPair();
        } catch (InvalidPassphraseException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Offers only the ciphers, MACs and key exchanges the policy enables that the SSH library
     * supports; none of them keeps the server's defaults.
     */
    private void configureAlgorithms(SshServer sshServer) {
        // Each enabled set is turned into library names and filtered by what the library supports,
        // and it replaces the defaults only if at least one name survives. Enabled {aes128-ctr, an
        // unknown name} offers only aes128-ctr, while only unknown names leave the defaults in
        // place.
        Set<SshCipher> ciphers = policy.getEnabledCiphers();
        if (ciphers != null && !ciphers.isEmpty()) {
            List<String> names = new ArrayList<String>();
            for (SshCipher cipher : ciphers) {
                // fromFactoryName returns null for a name the library does not know.
                BuiltinCiphers factory = BuiltinCiphers.fromFactoryName(cipher.getAlgorithm());
                if (factory != null && factory.isSupported()) {
                    names.add(cipher.getAlgorithm());
                }
            }
            if (!names.isEmpty()) {
                sshServer.setCipherFactoriesNames(names);
            }
        }
        Set<SshHmac> macs = policy.getEnabledMacs();
        if (macs != null && !macs.isEmpty()) {
            List<String> names = new ArrayList<String>();
            for (SshHmac mac : macs) {
                BuiltinMacs factory = BuiltinMacs.fromFactoryName(mac.getAlgorithm());
                if (factory != null && factory.isSupported()) {
                    names.add(mac.getAlgorithm());
                }
            }
            if (!names.isEmpty()) {
                sshServer.setMacFactoriesNames(names);
            }
        }
        Set<SshKeyExchanges> exchanges = policy.getEnabledKeyExchanges();
        if (exchanges != null && !exchanges.isEmpty()) {
            List<KeyExchangeFactory> factories = new ArrayList<KeyExchangeFactory>();
            for (SshKeyExchanges exchange : exchanges) {
                // Key exchanges are found among the DH factories and wrapped with DH2KEX, because
                // the server takes KeyExchangeFactory objects rather than names.
                BuiltinDHFactories factory = BuiltinDHFactories.fromFactoryName(exchange.getAlgorithm());
                if (factory != null && factory.isSupported()) {
                    factories.add(ServerBuilder.DH2KEX.apply(factory));
                }
            }
            if (!factories.isEmpty()) {
                sshServer.setKeyExchangeFactories(factories);
            }
        }
    }

    /**
     * @return true while the server listens
     */
    public synchronized boolean isStarted() {
        // A server that was stopped but not yet replaced reports false here.
        return server != null && server.isStarted();
    }

    /**
     * Stops the server and ends its connections.
     *
     * @param immediately whether connections are cut rather than closed in order
     * @param timeoutMillis how long to wait for them to end
     */
    public synchronized void shutdownNow(boolean immediately, long timeoutMillis) {
        if (server != null) {
            // The wait lasts at most timeoutMillis and ignores interrupts. The field is cleared
            // even if closing has not finished by then.
            server.close(immediately).awaitUninterruptibly(timeoutMillis);
            // Clearing the field makes isStarted return false and lets a later startup build a new
            // server.
            server = null;
        }
    }
}
