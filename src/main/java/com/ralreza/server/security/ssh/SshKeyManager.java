package com.ralreza.server.security.ssh;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.management.ManagedBy;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.jce.JCEProvider;
import com.sshtools.publickey.SshKeyPairGenerator;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.publickey.SshPublicKeyFile;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@ManagedOperation(enabled = false)
@ManagedBy(value = {
        SshKey.class,
        AuthorizedSshKeys.class,
        KnownHosts.class
})
public final class SshKeyManager extends ManagerBase {
    /**
     * The name of server DSA key.
     */
    public static final String DSA_KEY_NAME = "serverDsaKey";

    /**
     * The name of server RSA key.
     */
    public static final String RSA_KEY_NAME = "serverRsaKey";

    /**
     * The default key size.
     */
    public static final int DEFAULT_KEY_SIZE = 2048;

    // Directory names under which each object type is stored; CATEGORIES fixes the order reported
    // by getDirectoryNames.
    private static final String SSH_KEYS_CATEGORY = "ssh-keys";
    private static final String AUTH_SSH_KEYS_CATEGORY = "auth-ssh-keys";
    private static final String KNOWN_HOSTS_CATEGORY = "known-hosts";
    private static final String[] CATEGORIES = {SSH_KEYS_CATEGORY, AUTH_SSH_KEYS_CATEGORY, KNOWN_HOSTS_CATEGORY};

    // Created lazily by getInstance and guarded by the class lock.
    private static SshKeyManager instance;

    // Private so that only getInstance constructs it; the system property and provider setup below
    // therefore run once.
    private SshKeyManager() {
        super("PSC_SSH_KEY_MANAGER", 4);

        // enable the hmac-sha256@ssh.com MAC in the maverick implementation
        System.setProperty("maverick.hmac-sha256@ssh.com", "true");

        // use the SunRsaSign provider for RSA when it is available
        final Provider rsaProvider = Security.getProvider("SunRsaSign");
        // Security.getProvider returns null when the provider is not installed; the library's own
        // choice for RSA is then left unchanged.
        if (rsaProvider != null) {
            JCEProvider.initializeProviderForAlgorithm("RSA", rsaProvider);
        }
        // use the BC provider for DSA when it is available
        final Provider dsaProvider = Security.getProvider("BC");
        // Same for DSA when no "BC" provider is registered.
        if (dsaProvider != null) {
            JCEProvider.initializeProviderForAlgorithm("DSA", dsaProvider);
        }

        // Boolean.getBoolean is true only when the system property is set to "true", ignoring
        // case.
        if (Boolean.getBoolean("com.ralreza.web.maverickLog")) {
            LogUtils.initDebugLogging();
        }
    }

    /**
     * Returns the instance of this class.
     *
     * @return  the SshKeyManager instance
     */
    @ManagedOperation
    public static final synchronized SshKeyManager getInstance() {
        // Synchronized, so concurrent first calls cannot build two managers.
        if (instance == null) {
            instance = new SshKeyManager();
        }
        return instance;
    }

    @Override
    public final String[] getDirectoryNames() {
        // Cloned so callers cannot alter the shared array.
        return CATEGORIES.clone();
    }

    // No preparation is needed before a directory loads.
    @Override
    public final void onDirectoryLoading(String directoryName) {

    }

    @Override
    public final void onObjectsLoaded(String directoryName, ManagedObject[] objects) {
        // Only loading the ssh-keys directory triggers default key creation; any missing server
        // key is generated after the stored ones are in.
        if (SSH_KEYS_CATEGORY.equals(directoryName)) {
            // Each default key is tried separately, so a DSA failure still lets RSA be attempted.
            // Errors are logged, not thrown, so loading carries on. Presence is judged by the
            // private key name only.
            if (getSshKey(DSA_KEY_NAME) == null) {
                try {
                    generateKey(SshKeyType.SSH2_DSA, 1024, DSA_KEY_NAME, null, "", true);
                } catch (Exception e) {
                    systemLog.error("SSH_MGR_FAILED_TO_GEN_DEFAULT_KEY", e);
                }
            }
            if (getSshKey(RSA_KEY_NAME) == null) {
                try {
                    generateKey(SshKeyType.SSH2_RSA, DEFAULT_KEY_SIZE, RSA_KEY_NAME, null, "", true);
                } catch (Exception e) {
                    systemLog.error("SSH_MGR_FAILED_TO_GEN_DEFAULT_KEY", e);
                }
            }
        }
    }

    @Override
    public final Set<ConfigurationParameter<?>> getDependencies() {
        // LinkedHashSet keeps registration order: keys, authorized keys, known hosts.
        final Set<ConfigurationParameter<?>> dependencies = new LinkedHashSet<>();
        dependencies.add(new ConfigurationParameter<SshKey>(
                SshKey.class,
                new SshKeyRepository()));
        dependencies.add(new ConfigurationParameter<AuthorizedSshKeys>(
                AuthorizedSshKeys.class,
                new AuthorizedSshKeysRepository()));
        dependencies.add(new ConfigurationParameter<KnownHosts>(
                KnownHosts.class,
                new KnownHostsRepository()));
        return dependencies;
    }

    // This manager has nothing to reset.
    @Override
    public final void onReset() {
    }

    /**
     * Returns the SSH key that has the specified name.
     *
     * @param name  the SSH key name
     * @return  the SshKey instance; or {@code null}
     */
    @ManagedOperation
    public final synchronized SshKey getSshKey(final String name) {
        // The cast relies on this directory holding only SshKey objects.
        return (SshKey) getObject(SSH_KEYS_CATEGORY, name);
    }

    /**
     * Adds a specified SSH key.
     *
     * @param key  the SshKey instance
     * @throws ManagerException  if an error occurs during adding the key
     */
    @ManagedOperation
    public final synchronized void addSshKey(final SshKey key) throws ManagerException {
        addObject(SSH_KEYS_CATEGORY, key);
    }

    /**
     * Modifies a specified SSH key.
     *
     * @param key  the SshKey instance
     * @throws ManagerException  if an error occurs during modifying the key
     */
    @ManagedOperation
    public final synchronized void modifySshKey(final SshKey key) throws ManagerException {
        modifyObject(SSH_KEYS_CATEGORY, key);
    }

    /**
     * Removes a specified SSH key.
     *
     * @param name  the SSH key name
     * @throws ManagerException  if an error occurs during removing the key
     * @throws DependencyException if the key is still in-use
     */
    @ManagedOperation
    public final synchronized void removeSshKey(final String name) throws ManagerException, DependencyException {
        removeObject(SSH_KEYS_CATEGORY, name);
    }

    /**
     * Returns all stored SSH keys.
     *
     * @return  an array of SshKey instances
     */
    @ManagedOperation
    public final synchronized SshKey[] getSshKeys() {
        return listObjects(SSH_KEYS_CATEGORY, false, new SshKey[0]);
    }

    /**
     * Returns all SSH key names.
     *
     * @return  an array of the names of the available SSH keys
     */
    public final synchronized String[] getSshKeyNames() {
        return listNames(SSH_KEYS_CATEGORY, false);
    }

    /**
     * Returns the AuthorizedSshKeys that has a specified name.
     *
     * @param name  the name of AuthorizedSshKeys instance
     * @return  an AuthorizedSshKeys instance; or {@code null}
     */
    @ManagedOperation
    public final synchronized AuthorizedSshKeys getAuthorizedSshKeys(final String name) {
        return (AuthorizedSshKeys) getObject(AUTH_SSH_KEYS_CATEGORY, name);
    }

    /**
     * Adds a specified AuthorizedSshKeys instance.
     *
     * @param authSshKeys  an AuthorizedSshKeys instance
     * @throws ManagerException  if an error occurs during adding the AuthorizedSshKeys instance
     */
    @ManagedOperation
    public final synchronized void addAuthorizedSshKeys(final AuthorizedSshKeys authSshKeys) throws ManagerException {
        addObject(AUTH_SSH_KEYS_CATEGORY, authSshKeys);
    }

    /**
     * Modifies a specified AuthorizedSshKeys instance.
     *
     * @param authSshKeys  an AuthorizedSshKeys instance
     * @throws ManagerException  if an error occurs during modifying the AuthorizedSshKeys instance
     */
    @ManagedOperation
    public final synchronized void modifyAuthorizedSshKeys(final AuthorizedSshKeys authSshKeys) throws ManagerException {
        modifyObject(AUTH_SSH_KEYS_CATEGORY, authSshKeys);
    }

    /**
     * Removes a specified AuthorizedSshKeys instance.
     *
     * @param name  the name of the AuthorizedSshKeys instance
     * @throws ManagerException  if an error occurs during removing the AuthorizedSshKeys instance
     * @throws DependencyException if the AuthorizedSshKeys instance is still in-use
     */
    @ManagedOperation
    public final synchronized void removeAuthorizedSshKeys(final String name) throws ManagerException, DependencyException {
        removeObject(AUTH_SSH_KEYS_CATEGORY, name);
    }

    /**
     * Returns all records of AuthorizedSshKeys instances.
     *
     * @return  an array of AuthorizedSshKeys instances
     */
    @ManagedOperation
    public final synchronized AuthorizedSshKeys[] getAuthorizedSshKeysPolicies() {
        return listObjects(AUTH_SSH_KEYS_CATEGORY, false, new AuthorizedSshKeys[0]);
    }

    /**
     * Returns all AuthorizedSshKeys names.
     *
     * @return  an array of the names of the AuthorizedSshKeys instances
     */
    public final synchronized String[] getAuthorizedSshKeysNames() {
        return listNames(AUTH_SSH_KEYS_CATEGORY, false);
    }

    /**
     * Returns the KnownHosts that has a specified name.
     *
     * @param name  the name of KnownHosts instance
     * @return  an KnownHosts instance; or {@code null}
     */
    @ManagedOperation
    public final synchronized KnownHosts getKnownHosts(final String name) {
        return (KnownHosts) getObject(KNOWN_HOSTS_CATEGORY, name);
    }

    /**
     * Returns all KnownHosts names.
     *
     * @return  an array of the names of the KnownHosts instances
     */
    public final synchronized String[] getKnownHostsNames() {
        return listNames(KNOWN_HOSTS_CATEGORY, false);
    }

    /**
     * Adds a specified KnownHosts instance.
     *
     * @param knownHosts  the KnownHosts instance
     * @throws ManagerException  if an error occurs during adding the KnownHosts instance
     */
    @ManagedOperation
    public final synchronized void addKnownHosts(final KnownHosts knownHosts) throws ManagerException {
        addObject(KNOWN_HOSTS_CATEGORY, knownHosts);
    }

    /**
     * Modifies the specified KnownHosts instance.
     *
     * @param knownHosts  the KnownHosts instance
     * @throws ManagerException  if an error occurs during modifying the KnownHosts instance
     */
    @ManagedOperation
    public final synchronized void modifyKnownHosts(final KnownHosts knownHosts) throws ManagerException {
        modifyObject(KNOWN_HOSTS_CATEGORY, knownHosts);
    }

    /**
     * Removes a specified KnownHosts instance.
     *
     * @param name  the name of the KnownHosts instance
     * @throws ManagerException  if an error occurs during removing the KnownHosts instance
     * @throws DependencyException if the KnownHosts instance is still in-use
     */
    @ManagedOperation
    public final synchronized void removeKnownHosts(final String name) throws ManagerException, DependencyException {
        removeObject(KNOWN_HOSTS_CATEGORY, name);
    }

    /**
     * Returns all KnownHosts instances.
     *
     * @return  an array of KnownHosts instances
     */
    @ManagedOperation
    public final synchronized KnownHosts[] getKnownHostsPolicies() {
        return listObjects(KNOWN_HOSTS_CATEGORY, false, new KnownHosts[0]);
    }

    /**
     * Generates a new SSH key pair and stores its private and public keys.
     *
     * @param keyType  the key type
     * @param keySize  the key size
     * @param referenceName  the reference name of private key
     * @param labels  the string labels to be attached on the generated keys
     * @param password  the password used to encrypt the private key
     * @param systemDefault  the value indicating whether the generated keys are system default
     * @throws ValidationException if the input parameters have errors
     * @throws ManagerException if an error occurs during storing the keys
     * @throws IOException  if an error occurs during creating new public/private keys
     * @throws SshException  if an error occurs during creating new public/private keys
     */
    public final void generateKey(
            final SshKeyType keyType,
            final int keySize,
            final String referenceName,
            final List<String> labels,
            final String password,
            final boolean systemDefault)
            throws ValidationException, ManagerException, IOException, SshException {
        // Shared by both key files. Example: 1024 and SSH2_RSA give "1024-bit SSH2_RSA"; the enum
        // constant name is used, not the algorithm string.
        final String comment = keySize + "-bit " + keyType.name();

        // The size is passed to the generator as given, without a check against
        // keyType.isKeySizeSupported.
        final SshKeyPair keyPair = SshKeyPairGenerator.generateKeyPair(keyType.getAlgorithm(), keySize);

        // The private key file is encrypted with the given password.
        final SshPrivateKeyFile keyFile = SshPrivateKeyFileFactory.create(
                keyPair,
                password,
                comment,
                0);

        final SshPublicKeyFile publicKeyFile = SshPublicKeyFileFactory.create(
                keyPair.getPublicKey(),
                comment,
                keyType.getFormat());

        // The private entry is stored first, under referenceName, with the password kept on the
        // entry as well.
        final SshKey internalKey = new SshKey();
        internalKey.setDisplayName(referenceName);
        internalKey.setLabels(labels);
        internalKey.setReferenceName(referenceName);
        internalKey.setPrivate(true);
        internalKey.setPassword(password);
        internalKey.setEncodedKey(keyFile.getFormattedKey());
        internalKey.setSystemDefault(systemDefault);
        addSshKey(internalKey);

        // The public half goes under referenceName + "_pub"; for example "serverRsaKey" becomes
        // "serverRsaKey_pub". Its labels and system-default flag match the private entry.
        final SshKey publicKey = new SshKey();
        final String displayName = referenceName + "_pub";
        publicKey.setDisplayName(displayName);
        publicKey.setLabels(labels);
        publicKey.setReferenceName(displayName);
        publicKey.setPrivate(false);
        publicKey.setEncodedKey(publicKeyFile.getFormattedKey());
        publicKey.setSystemDefault(systemDefault);

        // If the public key cannot be stored, the private entry is removed so that no half pair
        // stays behind. A failure of that removal is ignored and the original ManagerException is
        // rethrown. Only a ManagerException triggers this rollback.
        try {
            addSshKey(publicKey);
        } catch (ManagerException e) {
            // roll back the private key when the public key cannot be stored
            try {
                removeSshKey(referenceName);
            } catch (Exception ex) { // ignore it
            }
            throw e;
        }
    }
}
