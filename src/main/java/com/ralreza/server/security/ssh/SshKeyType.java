package com.ralreza.server.security.ssh;

import java.util.Arrays;
import java.util.OptionalInt;

/**
 * A listing of the supported SSH Key types with additional metadata.
 * This enum maps OpenSSH algorithm names to maverick format
 * numbers and supported key sizes.
 *
 */
public enum SshKeyType {
    /**
     * Sizes are in bits. The ECDSA sizes follow the standard curve sizes, which is why 521
     * appears.
     */
    SSH1_RSA("rsa1", 2, 1024, 2048, 4096),
    SSH2_RSA("ssh-rsa", 1, 1024, 2048, 4096),
    SSH2_DSA("ssh-dss", 1, 1024, 2048),
    ECDSA("ecdsa", 1, 256, 384, 521);

    private final String _algorithm;

    private final int _format;

    private final int[] _keySizes;

    /**
     * Largest listed size, for example 4096 for SSH2_RSA and 521 for ECDSA; it stays 0 if a
     * constant lists no sizes.
     */
    private int _maxSize;

    SshKeyType(final String algorithm, final int format, final int... keySizes) {
        _algorithm = algorithm;
        _format = format;
        _keySizes = keySizes;
        final OptionalInt max = Arrays.stream(_keySizes).max();
        if (max.isPresent()) {
            _maxSize = max.getAsInt();
        }
    }

    /**
     * Gets the specific algorithm name used by OpenSSH for this key type.
     *
     * @return The algorithm string (e.g., "ssh-rsa").
     */
    public String getAlgorithm() {
        return _algorithm;
    }

    /**
     * Gets the key format number used by the maverick JCE library.
     *
     * @return The format identifier (1 or 2).
     */
    public int getFormat() {
        return _format;
    }

    /**
     * Checks if the specified key size is supported for this key type.
     *
     * @param sz The key size in bits.
     * @return {@code true} if the size is supported, otherwise {@code false}.
     */
    public boolean isKeySizeSupported(final int sz) {
        // Only exact matches count: SSH2_DSA accepts 1024 and 2048 but rejects 4096.
        return Arrays.stream(_keySizes).anyMatch(keySize -> keySize == sz);
    }

    /**
     * Checks if this key type is supported.
     *
     * @return {@code true} if supported, otherwise {@code false}.
     */
    public boolean isKeyTypeSupported() {
        // SSH1_RSA is listed with sizes, yet it is reported unsupported; every other type counts
        // as supported.
        return this != SSH1_RSA;
    }

    /**
     * Gets an array of all supported key sizes for this key type.
     *
     * @return An array of integer bit-lengths.
     */
    public int[] getKeySizes() {
        return _keySizes;
    }

    public int getMaxSize() {
        return _maxSize;
    }

}
