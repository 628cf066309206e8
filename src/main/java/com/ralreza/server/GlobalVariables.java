package com.ralreza.server;

import com.ralreza.server.security.ProtectedString;
import com.ralreza.server.security.pki.FSTrusted;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.FSTrustedX509Certificate;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.ssh.SshKey;
import com.ralreza.server.security.ssh.SshKeyManager;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.PBECipherUtil;
import com.ralreza.util.Pair;
import com.ralreza.yaml.pod.Container;
import com.ralreza.yaml.pod.Env;
import com.ralreza.yaml.pod.MetaData;
import com.ralreza.yaml.pod.Pod;
import com.ralreza.yaml.pod.Spec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.crypto.Cipher;

/**
 * Global variables singleton used to help map variable references to values.
 */
public final class GlobalVariables {

    // Prefix for global variables, passwords and managed object references.
    public static final String DELIMITER = "%";
    public static final String VARIABLE_PREFIX = "VARIABLE_";
    public static final String PASSWORD_PREFIX = "PASSWORD_";
    public static final String KEYPAIR_PREFIX = "KEYPAIR_";
    public static final String CERTIFICATE_PREFIX = "CERTIFICATE_";
    public static final String SSH_KEYPAIR_PREFIX = "SSH_KEYPAIR_";
    public static final String IV_ENTRY_NAME = "IV_IV";

    // Default empty variables, passwords and references.
    private static final GlobalVariablesPolicy defaultPolicy = new GlobalVariablesPolicy();

    // Currently active variables, passwords and references.
    private static Map<String, String> variables;
    private static Map<String, ProtectedString> passwords;
    private static Map<String, ManagedObjectDescriptor<?extends ManagedObject>> references;

    // Prevent instantiation
    private GlobalVariables() {}

    static {
        // The fields start as the empty maps of a default policy, so resolution never sees a null
        // map.
        applyPolicy(defaultPolicy);
        // Alias the maps, applyPolicy may be called to change these values
        variables = defaultPolicy.getVariablesMap();
        passwords = defaultPolicy.getPasswordMap();
        references = defaultPolicy.getReferencesMap();
    }

    /**
     * Apply the given policy as a new global variables state.
     * The global variables singleton instance is set to the maps from this
     * policy instance. This means that if changes are made to the policy by
     * adding entries changes to the singleton GlobalVariables will be made.
     *
     * @param policy the policy to replace the global variables state with
     */
    static final void applyPolicy(GlobalVariablesPolicy policy) {
        // The maps are aliased, not copied, so entries later added to or cleared from the policy
        // show up here at once. The policy setters install new maps, so after calling one of them
        // this method must run again for the change to apply.
        variables = policy.getVariablesMap();
        passwords = policy.getPasswordMap();
        references = policy.getReferencesMap();
    }

    /**
     * Replace any variables names within '%' with values.
     *
     * If no matching variable exists no replacement is done.
     *
     * @param text text to replace variables within
     * @return text, unchanged or with replacement values made
     */
    public static final String resolveVariables(String text) {
        return replaceDelimited(text, DELIMITER, DELIMITER, variables);
    }

    /**
     * Replace any names between the given delimiters with the values
     * mapped to them. Names without a mapped value are left unchanged.
     *
     * @param text text to replace names within
     * @param startDelimiter delimiter in front of a name
     * @param endDelimiter delimiter after a name
     * @param digests map of names to replacement values
     * @return text, unchanged or with replacement values made
     */
    public static final String replaceDelimited(String text,
                                                String startDelimiter,
                                                String endDelimiter,
                                                Map<String, String> digests) {
        // Null text, or text with no start delimiter, is returned as it is, without building a
        // copy.
        if ((text != null) && text.contains(startDelimiter)) {
            StringBuilder sb = new StringBuilder(text);
            int indexOfStartDelimiter = sb.indexOf(startDelimiter);
            int indexOfEndDelimiter = -1;
            while (indexOfStartDelimiter != -1) {
                indexOfEndDelimiter = sb.indexOf(endDelimiter, indexOfStartDelimiter + 1);
                // A start delimiter with no end delimiter stops the scan, and everything from it
                // on is left as written.
                if (indexOfEndDelimiter == -1) {
                    // no end delimiter
                    break;
                }
                String name = sb.substring(indexOfStartDelimiter + 1, indexOfEndDelimiter);
                String value = digests.get(name);
                if ((value != null)) {
                    sb.delete(indexOfStartDelimiter, indexOfEndDelimiter + 1);
                    sb.insert(indexOfStartDelimiter, value);
                    // For example, in "a %X% b" with X mapped to "1", indexes 2 to 4 are replaced,
                    // giving "a 1 b". The end index becomes 3, just past the "1".
                    indexOfEndDelimiter = indexOfStartDelimiter + value.length();
                }
                // Searching resumes after the inserted value, so a value that contains '%' is
                // never expanded again. For an undefined name the search resumes at its end
                // delimiter, which can then open the next name. In "50% of %X%", the span " of "
                // is undefined, so the '%' at index 7 starts the name "X".
                indexOfStartDelimiter = sb.indexOf(startDelimiter, indexOfEndDelimiter);
            }
            text = sb.toString();
        }
        return text;
    }

    /**
     * Retrieve the password name (within '%' delimiters),
     * substitute it for the associated password value if one exists
     * for that name, and return the result.
     * If no value can be found or if the parameter does not
     * represent a password that can be resolved, return the parameter unchanged.
     * @param password a password name from configuration
     * @return the replaced value, or the parameter unchanged.
     */
    public static final String resolvePassword(String password) {
        // Only the whole password is returned, never the text around it. An undefined name, or
        // text without two '%', is returned unchanged, so literal passwords pass through.
        String name = extractVariableName(password);
        if ((name != null) && passwords.containsKey(name)) {
            return passwords.get(name).getValue();
        }
        return password;
    }

    /**
     * Retrieve a ProtectedString for the given entry.
     *
     * @param password String entry to lookup
     * @return value from global variable if defined, otherwise a new
     *         ProtectedString created with createPersisted set to true
     */
    public static ProtectedString getCredential(String password) {
    	return getCredentialOrCreate(password, true /* create persisted */);
    }
    
    /**
     * Retrieve a ProtectedString either looked up from global variable
     * or instantiate a new one.
     *
     * @param password String entry to lookup
     * @param createPersisted flag passed to the new ProtectedString
     *                 if no global variable is defined
     */
    public static ProtectedString getCredentialOrCreate(String password,
    		                                             boolean createPersisted) {
        String name = extractVariableName(password);
        if ((name != null) && passwords.containsKey(name)) {
            // The stored instance itself is returned, so every caller resolving the same name
            // shares one object.
            return passwords.get(name);
        }
        // For an undefined or non-delimited name, the new ProtectedString holds the text as given,
        // including any delimiters.
        return new ProtectedString(password, createPersisted);
    }

    /**
     * Retrieve the trusted reference name (within '%' delimiters),
     * substitute it for the associated trusted name if one exists
     * for that name, and return the result.
     * If no value can be found or if the parameter does not
     * represent a reference that can be resolved, return the parameter unchanged.
     * @param name a reference name from configuration
     * @return the replaced value, or the parameter unchanged.
     */
    public static final String resolveTrustedReference(String name) {
        return resolveReferenceIf(name,
                                  (md) -> FSTrusted.class.isAssignableFrom(md.getManagedObjectClass()));
    }

    /**
     * Retrieve the keypair reference name (within '%' delimiters),
     * substitute it for the associated keypair name if one exists
     * for that name, and return the result.
     * If no value can be found or if the parameter does not
     * represent a reference that can be resolved, return the parameter unchanged.
     * @param name a reference name from configuration
     * @return the replaced value, or the parameter unchanged.
     */
    public static final String resolveKeyPairReference(String name) {
        return resolveReferenceIf(name,
                                  (md) -> FSTrustedKeyPair.class.isAssignableFrom(md.getManagedObjectClass()));
    }

    /**
     * Retrieve the certificate reference name (within '%' delimiters),
     * substitute it for the associated certificate name if one exists
     * for that name, and return the result.
     * If no value can be found or if the parameter does not
     * represent a reference that can be resolved, return the parameter unchanged.
     * @param name a reference name from configuration
     * @return the replaced value, or the parameter unchanged.
     */
    public static final String resolveCertificateReference(String name) {
        return resolveReferenceIf(name,
                                  (md) -> FSTrustedX509Certificate.class.isAssignableFrom(md.getManagedObjectClass()));
    }

    /**
     * Retrieve the SSH key reference name (within '%' delimiters),
     * substitute it for the associated SSH key name if one exists for that
     * name, and return the result.
     *
     * If no value can be found or if the parameter does not
     * represent a reference that can be resolved, return the parameter unchanged.
     *
     * @param name a reference name from configuration
     * @return the replaced value, or the parameter unchanged.
     */
    public static final String resolveSshKeyReference(String name) {
        return resolveReferenceIf(name,
                                  (md) -> SshKey.class.isAssignableFrom(md.getManagedObjectClass()));
    }

    private static final String resolveReferenceIf(String name, Predicate<ManagedObjectDescriptor<?>> test) {
        String vname = extractVariableName(name);
        if ((vname != null) && references.containsKey(vname)) {
            ManagedObjectDescriptor<?> md = references.get(vname);
            // A reference of another managed object type is not resolved. For example, a
            // certificate alias passed where a key pair is expected comes back unchanged.
            if (test.test(md)) {
                return md.getManagedObjectReferenceName();
            }
        }
        return name;
    }

    /**
     * Extract a variable name from between '%' delimiters.
     *
     * This will extract the text between the first and the second '%'
     * char in the string.
     *
     * @param name variable name within '%' delimiters
     * @return the name without the surrounding '%' delimiters, or null if
     *         the string does not contain two '%' chars
     */
    private static String extractVariableName(String name) {
        // Only the text between the first two '%' counts and anything around it is dropped, so
        // "x%A%y" resolves to the whole value of A. "%%" gives the empty name, and a single '%'
        // gives null.
        if ((name != null) && name.contains(DELIMITER)) {
            int first = name.indexOf(DELIMITER);
            if (first != -1) {
                final int last = name.indexOf(DELIMITER, first + 1);
                if (last != -1) {
                    return name.substring(first + 1, last);
                }
            }
        }
        return null;
    }

    /**
     * Add trusted keypairs to the given list whose references exist
     * with the global variables.
     * @param trustedKeyPairs list to add the key pairs to
     */
    public static void addTrustedKeyPairs(List<FSTrustedKeyPair> trustedKeyPairs) {
        // Only key pairs equal to one already in the list qualify. Each is appended again with its
        // display and reference names set to the delimited alias.
        collectMatchingReferences(trustedKeyPairs,
                                  GlobalVariables::lookupKeyPair,
                                  trustedKeyPairs::contains,
                                  GlobalVariables::configureManagedObject);
    }

    /**
     * Add the names of trusted key pairs to the given list whose references
     * exists with the global variables.
     * @param trustedKeyPairNames list to add the names to
     */
    public static void addTrustedKeyPairNames(List<String> trustedKeyPairNames) {
        // An alias is added only when the name it points to is already in the list, so the list
        // ends up holding both the real name and the delimited alias.
        collectMatchingReferences(trustedKeyPairNames,
                                  GlobalVariables::lookupKeyPair,
                                  (kp) -> trustedKeyPairNames.contains(kp.getReferenceName()),
                                  (vn, kp) -> vn);
    }

    /**
     * Add the names of certificates to the given list whose references
     * exists with the global variables.
     * @param certificateAliases list to add the names to
     */
    public static void addCertificateNames(List<String> certificateAliases) {
        collectMatchingReferences(certificateAliases,
                                  (ref) -> PKIManager.getInstance()
                                                     .getFSTrustedX509Certificate(ref),
                                  (cert) -> certificateAliases.contains(cert.getReferenceName()),
                                  (vn, cert) -> vn);
    }

    /**
     * Add the names of private keys to the given list whose references
     * exists with the global variables.
     * @param privateKeyNames list to add the names to
     */
    public static void addPrivateKeyNames(List<String> privateKeyNames) {
        collectMatchingReferences(privateKeyNames,
                                  GlobalVariables::lookupSshKey,
                                  (key) -> key.isPrivate() && privateKeyNames.contains(key.getReferenceName()),
                                  (vn, key) -> vn);
    }

    /**
     * Collect the keys of references from the global variables who have
     * lookupValues that exist and pass the collectTest and transform those
     * references into the correct types.
     * @param accumulator accumulates the final output
     * @param lookupFunction looks up the actual value contained within the
     *                       global variable's reference.
     * @param collectTest tests whether the found lookup value is collected
     * @param transformer converts key/value pairs into output values
     * @param <T> the result type created
     * @param <U> the lookup value type
     */
    private static <T, U>void collectMatchingReferences(List<T> accumulator,
                                                        Function<String, U> lookupFunction,
                                                        Predicate<U> collectTest,
                                                        BiFunction<String, U, T> transformer) {
        if (!references.isEmpty()) {
            // Policy maps are HashMaps, so aliases are appended in no fixed order.
            references.forEach((alias, md) -> {
                U lookupValue = lookupFunction.apply(md.getManagedObjectReferenceName());
                // A null lookup means the referenced object was not found by its manager, and that
                // alias is skipped. The test runs before the transformer, so it sees the object's
                // own reference name, not the alias.
                if ((lookupValue != null) && collectTest.test(lookupValue)) {
                    // Aliases are added in delimited form, for example "%SIGNER%" for the alias
                    // SIGNER.
                    T value = transformer.apply(DELIMITER + alias + DELIMITER, lookupValue);
                    accumulator.add(value);
                }
            });
        }
    }

    /**
     * Lookup an SshKey using the SshKeyManager.
     * @param ref the reference to lookup
     * @return the SshKey found
     */
    private static SshKey lookupSshKey(final String ref) {
        return SshKeyManager.getInstance().getSshKey(ref);
    }

    /**
     * Lookup a trusted keyPair using the PKIManager.
     * @param ref the reference to lookup
     * @return the TrustedKeyPair found
     */
    private static FSTrustedKeyPair lookupKeyPair(final String ref) {
        return PKIManager.getInstance().getFSTrustedKeyPair(ref);
    }

    /**
     * Initialize common managed object properties.
     * @param referenceName the common reference name
     * @param mo to configure
     * @param <T> the type being configured
     * @return the configured managed object
     */
    private static <T extends ManagedObject> T configureManagedObject(final String referenceName, final T mo) {

        // If a name is rejected, the stack trace is printed and the object is still returned,
        // possibly with only the display name set.
        try {
            mo.setDisplayName(referenceName);
            mo.setReferenceName(referenceName);
        } catch (ValidationException e) {
            e.printStackTrace();
        }

        return mo;
    }

    /**
     * Test if a string represents a variable reference.
     * @param ref reference to test
     * @return true if the string starts with '%'
     */
    public static boolean isVariableReference(String ref) {
        // Only the first character is checked, so "%X" with no closing '%' counts and "a%X%" does
        // not.
        return ref != null && !ref.isEmpty() && ref.charAt(0) == DELIMITER.charAt(0);
    }

    public static long resolveLong(String longString) {
        // An undefined variable leaves the delimited name in place, so parsing throws
        // NumberFormatException. Null input throws it as well.
        return Long.parseLong(resolveVariables(longString));
    }

    /**
     * Check if the text holds a delimited variable name, such as
     * %VARIABLE%, that is defined.
     * @param text text to test the presence of a serialized variable name
     * @return true if the extracted variable name is a defined variable
     */
    public static boolean hasVariable(String text) {
        String name = extractVariableName(text);
        // Only plain variables count, so a defined password or reference name gives false.
        return (name != null && variables.containsKey(name));
    }

    /**
     * Resolves the variables of an IP address setting and brings the address to one form, so that
     * equal addresses compare equal: an IPv6 address is written as InetAddress writes it (without
     * a lookup); anything else is only trimmed.
     * @param ip address setting, possibly holding variables
     * @return the normalized address, or null for null
     */
    public static String normalizeIp(String ip) {
        String resolved = resolveVariables(ip);
        if (resolved == null) {
            return null;
        }
        resolved = resolved.trim();
        if (AddressValidator.isIpv6Address(resolved)) {
            try {
                return InetAddress.getByName(resolved).getHostAddress();
            } catch (UnknownHostException e) {
                return resolved;
            }
        }
        return resolved;
    }

    /**
     * Resolves the variables of a host setting and brings it to one form: a host name in lower
     * case, an address as {@link #normalizeIp(String)} writes it.
     * @param host host setting, possibly holding variables
     * @return the normalized host, or null for null
     */
    public static String normalizeHost(String host) {
        String resolved = normalizeIp(host);
        return AddressValidator.isHostname(resolved) ? resolved.toLowerCase(Locale.ROOT) : resolved;
    }

    /**
     * Test if a setting, once its variables are resolved, is a host name rather than an address.
     * @param text setting to test
     * @return true for a valid domain name that is not an IP address
     */
    public static boolean isHostName(String text) {
        String resolved = resolveVariables(text);
        return resolved != null && AddressValidator.isHostname(resolved.trim());
    }

    public enum VariableType {VARIABLE, PASSWORD, CERTIFICATE, KEY_PAIR, SSH_KEY_PAIR}

    public static void addEntry(final String key,
                                final VariableType type,
                                final String value,
                                final GlobalVariablesPolicy policy) {
        // A null type throws NullPointerException at the switch. No current constant reaches the
        // default branch.
        switch (type) {
            case VARIABLE:
                policy.addVariable(key, value);
                break;
            case PASSWORD:
                policy.addPassword(key, value);
                break;
            case CERTIFICATE:
                policy.addReference(key, ManagedObjectDescriptor.create(FSTrustedX509Certificate.class, value));
                break;
            case KEY_PAIR:
                policy.addReference(key, ManagedObjectDescriptor.create(FSTrustedKeyPair.class, value));
                break;
            case SSH_KEY_PAIR:
                policy.addReference(key, ManagedObjectDescriptor.create(SshKey.class, value));
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + type);
        }
    }

    public static void loadEntries(final GlobalVariablesPolicy policy,
                                   final List<Pair<String, String>> entries,
                                   final Cipher cipher) throws Exception {
        for (Pair<String, String> entry : entries) {
            String key = entry.getFirst();
            String value = entry.getSecond();
            // The variable check comes first, so an exported variable named "PASSWORD_X" comes
            // back from "VARIABLE_PASSWORD_X" as a variable, not a password. No prefix starts with
            // another, so at most one branch matches.
            if (isVariableKey(key)) {
                addEntry(stripKeyPrefix(key), VariableType.VARIABLE, value, policy);
            } else if (isPasswordKey(key)) {
                // Password values are decrypted only when an IV entry produced a cipher.
                addEntry(stripKeyPrefix(key), VariableType.PASSWORD, decryptValue(value, cipher), policy);
            } else if (isKeyPairKey(key)) {
                addEntry(stripKeyPrefix(key), VariableType.KEY_PAIR, value, policy);
            } else if (isCertificateKey(key)) {
                addEntry(stripKeyPrefix(key), VariableType.CERTIFICATE, value, policy);
            } else if (isSshKeyPairKey(key)) {
                addEntry(stripKeyPrefix(key), VariableType.SSH_KEY_PAIR, value, policy);
            } else {
                // A key with no known prefix is kept whole as a variable name.
                addEntry(key, VariableType.VARIABLE, value, policy);
            }
        }
    }

    private static String decryptValue(String value, Cipher cipher) throws Exception {
        return cipher == null ? value : ProtectedString.decrypt(value, cipher);
    }

    private static boolean isVariableKey(String key) {
        return key.startsWith(VARIABLE_PREFIX);
    }

    private static boolean isPasswordKey(String key) {
        return key.startsWith(PASSWORD_PREFIX);
    }

    private static boolean isKeyPairKey(String key) {
        return key.startsWith(KEYPAIR_PREFIX);
    }

    private static boolean isCertificateKey(String key) {
        return key.startsWith(CERTIFICATE_PREFIX);
    }

    private static boolean isSshKeyPairKey(String key) {
        return key.startsWith(SSH_KEYPAIR_PREFIX);
    }

    private static String stripKeyPrefix(String key) {
        // The SSH key pair prefix itself contains an '_'
        if (isSshKeyPairKey(key)) {
            return key.substring(SSH_KEYPAIR_PREFIX.length());
        }
        // The name starts after the first '_', so "VARIABLE_MY_VAR" gives "MY_VAR". Without the
        // check above, "SSH_KEYPAIR_X" would give "KEYPAIR_X".
        int index = key.indexOf('_');
        return key.substring(index + 1);
    }

    public static void loadFromPod(final InputStream inputStream,
                                   final GlobalVariablesPolicy policy,
                                   final char[] passwordEncryptionKey) throws Exception {
        // Get the pod from the yaml stream.
        Pod pod = Pod.fromYaml(inputStream);

        // Get the environment variables of all containers from the pod.
        List<Container> containers = pod.getSpec().getContainers();
        // All entries are collected first and loaded only after the whole scan, because the IV
        // entry may come after the password entries it decrypts.
        List<Pair<String, String>> entries = new ArrayList<>();
        Cipher cipher = null;
        // Env entries from all containers are merged. A key repeated across containers replaces
        // the earlier value in the policy, and the last IV entry wins.
        for (Container container : containers) {
            for (Env env : container.getEnv()) {
                String key = env.getName();
                String value = env.getValue();
                if (IV_ENTRY_NAME.equals(key)) {
                    cipher = ProtectedString.createCipher(passwordEncryptionKey, PBECipherUtil.CipherMode.DECRYPT,
                                                          Base64Codec.decode(value)).getCipher();
                } else {
                    entries.add(new Pair<>(key, value));
                }
            }
        }

        loadEntries(policy, entries, cipher);
    }

    public static void loadFromProperties(final InputStream inputStream,
                                          final GlobalVariablesPolicy policy,
                                          final char[] passwordEncryptionKey) throws Exception {
        // Load the properties from the stream.
        Properties props = new Properties();
        props.load(inputStream);
        List<Pair<String, String>> entries = new ArrayList<>();
        // Property iteration order is unspecified, so the IV entry is picked out before any entry
        // is loaded. Without an IV entry the cipher stays null and password values are stored as
        // written.
        Cipher cipher = null;
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);
            if (IV_ENTRY_NAME.equals(key)) {
                cipher = ProtectedString.createCipher(passwordEncryptionKey,
                                                      PBECipherUtil.CipherMode.DECRYPT, Base64Codec.decode(value))
                                        .getCipher();
            } else {
                entries.add(new Pair<>(key, value));
            }
        }
        loadEntries(policy, entries, cipher);
    }

    public static InputStream saveToProperties(final GlobalVariablesPolicy globalVariablesPolicy,
                                                       final char[] passwordEncryptionKey) throws IOException {
        Properties props = new Properties();
        exportEntries(globalVariablesPolicy, (props::setProperty), passwordEncryptionKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            props.store(out, null);
        } finally {
            out.close();
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static void exportEntries(GlobalVariablesPolicy globalVariablesPolicy,
                                      BiConsumer<String, String> entries,
                                      char[] passwordEncryptionKey) {
        Map<String, String> variables = globalVariablesPolicy.getVariables();
        // Variables always carry the VARIABLE_ prefix, so a variable named "IV_IV" is written as
        // "VARIABLE_IV_IV" and is never taken for the IV entry.
        variables.forEach((key, value) -> entries.accept(VARIABLE_PREFIX + key, value));

        Map<String, ProtectedString> passwords = globalVariablesPolicy.getPasswordMap();
        if (!passwords.isEmpty()) {
            // A fresh IV is drawn on every export and written as the IV entry, so loading needs
            // the same encryption key but no separately stored IV. The IV entry is written only
            // when there are passwords.
            final byte[] iv = ProtectedString.randomSalt();
            entries.accept(IV_ENTRY_NAME, Base64Codec.encodeToString(iv));
            // If building the cipher or encrypting throws, the export fails with an unchecked
            // exception rather than leaving out password entries.
            try {
                Cipher cipher = ProtectedString
                        .createCipher(passwordEncryptionKey, PBECipherUtil.CipherMode.ENCRYPT, iv).getCipher();
                for (Map.Entry<String, ProtectedString> entry : passwords.entrySet()) {
                    String key = entry.getKey();
                    String value = ProtectedString.encrypt(entry.getValue().getValue(), cipher);
                    entries.accept(PASSWORD_PREFIX + key, value);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        Map<String, ManagedObjectDescriptor<? extends ManagedObject>> references = globalVariablesPolicy
                .getReferencesMap();
        references.forEach((key, md) -> {
            // Each reference key gets a prefix from its descriptor's class. prefixFor throws for
            // any other class, which stops the whole export.
            entries.accept(prefixFor(md) + key, md.getManagedObjectReferenceName());
        });
    }

    private static String prefixFor(ManagedObjectDescriptor<?extends ManagedObject> md) {
        Class<?extends ManagedObject> type = md.getManagedObjectClass();
        // This compares exact classes, not assignability, so a descriptor of a subclass of these
        // types gets no prefix.
        if (type == FSTrustedX509Certificate.class) {
            return CERTIFICATE_PREFIX;
        } else if (type == FSTrustedKeyPair.class) {
            return KEYPAIR_PREFIX;
        } else if (type == SshKey.class) {
            return SSH_KEYPAIR_PREFIX;
        }
        throw new IllegalArgumentException(md.toSerializedString());
    }

    public static InputStream exportToPod(final GlobalVariablesPolicy globalVariablesPolicy,
                                          final char[] passwordEncryptionKey) throws IOException {
        // All entries go into one container with an empty name and image. loadFromPod reads env
        // entries from every container, so this shape loads back.
        Pod pod = new Pod();
        pod.setApiVersion("v1");
        pod.setKind("Pod");
        MetaData metaData = new MetaData();
        metaData.setName("");
        pod.setMetadata(metaData);
        Spec spec = new Spec();
        pod.setSpec(spec);
        Container container = new Container();
        container.setImage("");
        container.setName("");
        spec.setContainers(Collections.singletonList(container));
        List<Env> env = new ArrayList<>();
        container.setEnv(env);
        exportEntries(globalVariablesPolicy, (key, value) -> env.add(new Env(key, value)),
                      passwordEncryptionKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Pod.toYaml(pod, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
