/*
 * Produces X509 certificate serial numbers, where each enum constant owns a generator and
 * generateX509CertificateSerialNumber delegates to it. Both generators build a fixed 20-byte array
 * whose first byte is a positive prefix and whose tail holds random bytes. The unique base class
 * keeps drawing candidates until one is positive, at most 160 bits long, and not already used by
 * the same issuer. Used serials are gathered from the certificates and key-pair chains that
 * PKIManager returns.
 */
package com.ralreza.server.security.pki;

import com.ralreza.server.security.crypto.CryptoManager;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

/**
 * Options for generating X509 Certificate Serial Numbers.
 */
public enum SerialNumberGenerator
{
    /**
     * The prefix 0x7f is positive, so it passes checkHighOrderByte. The result is the prefix
     * followed by 19 SecureRandom bytes.
     */
    RANDOM(new RandomSerialGenerator((byte) (0x7f & 0xff))),
    /**
     * The 16 UUID bytes fill the last 16 of the 20 bytes, so bytes 1 to 3 stay zero under the
     * prefix.
     */
    RANDOM_UUID(new UuidSerialGenerator((byte) (0x7e & 0xff)));

    private final SerialGenerator _generator;

    private SerialNumberGenerator(final SerialGenerator _generator)
    {
        this._generator = _generator;
    }

    public final BigInteger generateX509CertificateSerialNumber(final X500Principal _issuer)
    {
        return _generator.generate(_issuer);
    }

    /**
     * Abstract base class for the serial number generator.
     */
    private static abstract class SerialGenerator
    {
        /** Positive high order byte of the serial number. */
        private final byte prefix;
        /**
         * Total width of the serial in bytes, prefix included; toSerialNumber always builds an
         * array of exactly this length.
         */
        private final int byteCount;

        public SerialGenerator(final byte _prefix, final int _byteCount)
        {
            prefix = _prefix;
            byteCount = _byteCount;
        }

        public abstract BigInteger generate(final X500Principal _issuer);

        protected byte getPrefix()
        {
            return prefix;
        }

        protected int getByteCount()
        {
            return byteCount;
        }

        /**
         * Generate the prefixed big integer.
         * <p>
         * The result is built from a byte array of {@link #getByteCount()} bytes whose first byte is the
         * prefix and whose last bytes are the low order bytes; the bytes in between are zero.
         *
         * @param _lowOrderBytes the low order byte array
         * @return the big integer
         */
        protected final BigInteger toSerialNumber(final byte[] _lowOrderBytes)
        {
            // The low-order bytes must be strictly shorter than the total, so they can never
            // overwrite the prefix byte. With a byteCount of 20, at most 19 bytes are accepted.
            if (_lowOrderBytes.length >= getByteCount()) {
                throw new IllegalArgumentException("Low order byte array too large " + _lowOrderBytes.length +
                                                   " (max=" + (getByteCount()-1) + ")");
            }
            byte[] theSerialBytes = new byte[getByteCount()];
            theSerialBytes[0] = getPrefix();
            // Copies the bytes right-aligned. For 16 UUID bytes in a 20-byte array, the
            // destination offset is 20 - 16 = 4.
            System.arraycopy(_lowOrderBytes, 0, theSerialBytes, theSerialBytes.length - _lowOrderBytes.length,
                             _lowOrderBytes.length);
            // The prefix byte has its sign bit clear, so BigInteger's two's-complement reading is
            // positive. With prefix 0x7f and 20 bytes, the top set bit is bit 158, giving
            // bitLength 159, which is within MAX_BIT_LENGTH.
            return new BigInteger(theSerialBytes);
        }
    }

    /**
     * Base class for algorithms that generate unique serial numbers.
     */
    private static abstract class UniqueSerialGenerator extends SerialGenerator
    {
        private static final int MIN_TOTAL_BYTES = 8;
        private static final int MAX_TOTAL_BYTES = 20;
        /** Maximum bit length of a valid serial number. */
        private static final int MAX_BIT_LENGTH = 160;

        public UniqueSerialGenerator(final byte _prefix, final int _byteCount)
        {
            super(_prefix, _byteCount);
            checkHighOrderByte(_prefix);
            checkTotalBytes(_byteCount);
        }

        private void checkTotalBytes(final int _byteCount)
        {
            if (_byteCount < MIN_TOTAL_BYTES) {
                throw new IllegalArgumentException("Total bytes (" + _byteCount
                                                   + ") must be at least " + MIN_TOTAL_BYTES);
            }
            // Together with the check above, byteCount must lie in the range 8 to 20 inclusive.
            // Both subclasses pass 20.
            if (_byteCount > MAX_TOTAL_BYTES) {
                throw new IllegalArgumentException("Total bytes (" + _byteCount
                                + ") must be at least " + MIN_TOTAL_BYTES);
            }
        }

        private void checkHighOrderByte(final byte _prefix)
        {
            // byte is signed, so zero and every prefix from 0x80 to 0xff fail here. Only 0x01 to
            // 0x7f keep the serial positive.
            if (_prefix < 0x01) {
                throw new IllegalArgumentException("High order byte " + _prefix + " must be positive.");
            }
        }

        private static boolean isValidSerial(final BigInteger _candidate)
        {
            // Accepts values from 1 through 2^160 - 1. Zero and negative values are rejected.
            return (_candidate.compareTo(BigInteger.ZERO) > 0 && _candidate.bitLength() <= MAX_BIT_LENGTH);
        }

        private static boolean isAlreadyIssued(final X500Principal _issuer, final BigInteger _candidate)
        {
            // Gather all the used serial numbers
            PKIManager pkiMgr = PKIManager.getInstance();
            // The set is rebuilt on every candidate check and is not cached, so each check reads
            // every trusted certificate and key pair again.
            Set<BigInteger> serialNums = new HashSet<BigInteger>();
            for (FSTrustedX509Certificate cert : pkiMgr.getFSTrustedX509Certificates()) {
                try {
                    X509Certificate x509 = cert.getX509Certificate();
                    if (_issuer.equals(x509.getIssuerX500Principal())) {
                        serialNums.add(x509.getSerialNumber());
                    }
                } catch (IllegalStateException _ex) {
                }
            }
            for (FSTrustedKeyPair keyPair : pkiMgr.getFSTrustedKeyPairs()) {
                try {
                    Certificate[] certChain = keyPair.getCertificateChain();
                    if (certChain != null) {
                        for (Certificate chainCert : certChain) {
                            if (chainCert instanceof X509Certificate) {
                                X509Certificate x509 = (X509Certificate) chainCert;
                                if (_issuer.equals(x509.getIssuerX500Principal())) {
                                    serialNums.add(x509.getSerialNumber());
                                }
                            }
                        }
                    }
                } catch (Exception _ex) {
                }
            }
            return serialNums.contains(_candidate);
        }

        @Override
        public BigInteger generate(final X500Principal _issuer)
        {
            BigInteger candidate = BigInteger.ZERO;
            // Starting at ZERO forces at least one draw, because zero fails isValidSerial. The
            // loop has no retry limit and ends only when a candidate passes both checks.
            while (!isValidSerial(candidate) || isAlreadyIssued(_issuer, candidate)) {
                candidate = nextCandidate(_issuer);
            }
            return candidate;
        }

        /**
         * Get the next serial number candidate.
         *
         * @param _issuer the issuer principal
         * @return the next candidate serial number
         */
        protected abstract BigInteger nextCandidate(X500Principal _issuer);
    }

    /**
     * Serial generator that uses a secure random number.
     */
    private static class RandomSerialGenerator extends UniqueSerialGenerator
    {
        public RandomSerialGenerator(final byte _prefix)
        {
            super(_prefix, UniqueSerialGenerator.MAX_TOTAL_BYTES);
        }

        @Override
        public BigInteger nextCandidate(final X500Principal _issuer)
        {
            SecureRandom random = CryptoManager.getSecureRandom();
            // One byte is left for the prefix, so 19 random bytes are drawn for a 20-byte serial.
            byte[] bytes = new byte[getByteCount()-1];
            random.nextBytes(bytes);
            return toSerialNumber(bytes);
        }
    }

    /**
     * Serial generator that uses a random UUID.
     */
    private static class UuidSerialGenerator extends UniqueSerialGenerator
    {
        public UuidSerialGenerator(final byte _prefix)
        {
            super(_prefix, UniqueSerialGenerator.MAX_TOTAL_BYTES);
        }

        @Override
        public BigInteger nextCandidate(final X500Principal _issuer)
        {
            UUID uuid = UUID.randomUUID();
            long high = uuid.getMostSignificantBits();
            long low = uuid.getLeastSignificantBits();
            // Allocates two longs of 8 bytes each, 16 bytes in total, written big-endian with the
            // most significant bits first.
            ByteBuffer buffer = ByteBuffer.allocate((Long.SIZE / Byte.SIZE) * 2);
            buffer.putLong(high);
            buffer.putLong(low);
            return toSerialNumber(buffer.array());
        }
    }
}
