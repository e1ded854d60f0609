/*
 * Keeps a static registry of cipher suites that is built once in the static initializer. The
 * registry is indexed by two-byte wire code and, for suites that are usable at registration, also
 * by name. Each registered suite ties a key exchange, a bulk cipher and a MAC chosen from its
 * name's ending, and records a priority that compareTo turns into a descending order. Lookups come
 * in through forName, which rejects unknown or unusable names, and through valueOf, which never
 * fails and returns a throwaway placeholder for unregistered codes. Whether a usable suite can
 * actually run is decided lazily by isUsable, which defers to BulkCipher.isAvailable and its
 * cached probe.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Fields are final, and instances are shared through the two static maps. The natural ordering
 * compares only priority, so two different suites with equal priority compare as equal.
 */
final class CipherSuite
implements Comparable<CipherSuite>, CipherConstants {
    static final int DEFAULT_PRIORITY = 1;
    static final int MAX_SUITE_PRIORITY = 300;
    static final boolean DEBUG = false;
    /**
     * Holds every suite added by register or registerCode, keyed by code = high byte << 8 | low
     * byte. valueOf reads this map.
     */
    private static final Map<Integer, CipherSuite> bySuiteCode;
    /**
     * Holds only suites whose usable flag was true at registration, so forName and all() never see
     * suites that were disabled, unauthenticated or excluded under FIPS.
     */
    private static final Map<String, CipherSuite> bySuiteName;
    final String name;
    final int code;
    final int priority;
    final KeyExchange keyExchange;
    final BulkCipher cipher;
    final MacAlgorithm mac;
    final boolean aead;
    /**
     * Fixed at construction from the allowed flag, the key exchange's authenticated flag, the
     * cipher's enabled flag and, under FIPS, the FIPS flag. It does not check whether a cipher
     * implementation is present; isUsable adds that check.
     */
    final boolean usable;
    static final CipherSuite NULL_SUITE;
    static final CipherSuite EMPTY_RENEGOTIATION_SUITE;
    /**
     * Read once during class initialization, so changing the FIPS setting afterwards does not
     * change which suites are usable.
     */
    private static final boolean fipsEnabled;
    /**
     * Message fragments and name suffixes used by the constructor, forName, valueOf and the
     * registration checks. The static initializer fills this array before any suite is built.
     */
    private static final String[] encodedStrings;

    // First decoding stage: a single-character string has its character flipped.
    private static char[] decodeChars(String string) {
        char[] cArray = string.toCharArray();
        int length;
        do {
            length = cArray.length;
            // Arrays of any length other than one, including the empty array, leave here
            // unchanged. The loop never repeats, because its condition is only reached with length
            // one.
            if (length != 1) {
                return cArray;
            }
        } while (length == 0);
        cArray[0] ^= 0x48;
        return cArray;
    }

    // Second decoding stage: every character is XORed with a five-value key cycle.
    private static String decodeString(char[] cArray) {
        int length = cArray.length;
        int n = 0;
        while (n < length) {
            int key;
            // The key depends only on the position modulo 5, so positions 0, 5 and 10 share one
            // key, positions 1, 6 and 11 share the next, and so on.
            switch (n % 5) {
                case 0:
                    key = 0x15;
                    break;
                case 1:
                    key = 0x41;
                    break;
                case 2:
                    key = 0x28;
                    break;
                case 3:
                    key = 0x1B;
                    break;
                default:
                    key = 0x48;
                    break;
            }
            cArray[n] = (char)(cArray[n] ^ key);
            ++n;
        }
        // The result is interned, so it is the same object as any equal interned string.
        return new String(cArray).intern();
    }

    /**
     * Builds a registered suite. The MAC is picked by testing the name's ending against four
     * suffixes in the order shown. A name matching none of them throws IllegalArgumentException,
     * which fails class initialization when it happens during registration.
     */
    private CipherSuite(String name, int code, int priority, KeyExchange keyExchange, BulkCipher bulkCipher, boolean allowed, boolean allowedInFips) {
        this.name = name;
        this.code = code;
        this.priority = priority;
        this.keyExchange = keyExchange;
        this.cipher = bulkCipher;
        this.aead = bulkCipher.aead;
        if (name.endsWith(encodedStrings[2])) {
            this.mac = MAC_SHA;
        } else if (name.endsWith(encodedStrings[4])) {
            this.mac = MAC_SHA384;
        } else if (name.endsWith(encodedStrings[1])) {
            this.mac = MAC_MD5;
        } else if (name.endsWith(encodedStrings[3])) {
            this.mac = MAC_MD5;
        } else {
            throw new IllegalArgumentException(encodedStrings[0] + name);
        }
        // A suite is usable only when all three flags hold. For example, the suites registered
        // with allowed false (codes 0 and 255) are never usable and so never enter bySuiteName.
        boolean usable = allowed & keyExchange.authenticated & bulkCipher.enabled;
        // Under FIPS a fourth flag narrows the result further: suites registered with
        // allowedInFips false, such as those built on DES or RC4 here, become unusable.
        if (fipsEnabled) {
            usable &= allowedInFips;
        }
        this.usable = usable;
    }

    /**
     * Builds an inert suite with no key exchange, cipher or MAC, usable false and priority 0. It
     * is used for codes known only by number and for valueOf placeholders, so callers must not
     * dereference its components.
     */
    private CipherSuite(String name, int code) {
        this.name = name;
        this.code = code;
        this.usable = false;
        this.priority = 0;
        this.keyExchange = null;
        this.cipher = null;
        this.mac = null;
        this.aead = false;
    }

    /**
     * Tests usable first and short-circuits, so an inert suite with a null cipher returns false
     * without touching cipher. For usable suites the answer then depends on the cipher's runtime
     * availability.
     */
    boolean isUsable() {
        return this.usable && this.cipher.isAvailable();
    }

    /**
     * Compares numeric version values: TLS 1.2 and later accept every suite, while older versions
     * accept only non-AEAD suites.
     */
    boolean supportsVersion(ProtocolVersion protocolVersion) {
        if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
            return true;
        }
        if (this.aead) {
            return false;
        }
        return true;
    }

    /**
     * Subtracts this from other so that higher priority sorts first. For example, comparing the
     * 830 suite with the 828 suite gives -2, which places the 830 suite earlier. Priorities here
     * range from 0 to 830, so the subtraction cannot overflow.
     */
    public int compareTo(CipherSuite other) {
        return other.priority - this.priority;
    }

    public String toString() {
        return this.name;
    }

    /**
     * Can return only usable suites. An unknown name and a registered but unusable name produce
     * the same IllegalArgumentException.
     */
    static CipherSuite forName(String name) {
        CipherSuite cipherSuite;
        if (name == null) {
            throw new IllegalArgumentException(encodedStrings[7]);
        }
        // A name starting with one prefix has its first three characters replaced by another
        // prefix before lookup, so both spellings resolve to the same entry.
        if (name.startsWith(encodedStrings[8])) {
            name = encodedStrings[5] + name.substring(3);
        }
        // bySuiteName already holds only usable suites, so the usable test is a second guard.
        if ((cipherSuite = bySuiteName.get(name)) != null && cipherSuite.usable) {
            return cipherSuite;
        }
        String fipsNote = "";
        // Queries the FIPS flag afresh rather than reading the cached fipsEnabled; the result only
        // extends the error message.
        if (JsseFlags.isFipsEnabled()) {
            fipsNote = encodedStrings[9];
        }
        throw new IllegalArgumentException(encodedStrings[6] + name + fipsNote);
    }

    /**
     * Masks each argument to its low byte, so sign-extended bytes work: valueOf((byte)0xFE,
     * (byte)0xFF) gives high 254, low 255 and code 65279, a registered suite. An unregistered code
     * yields a new inert suite on each call, named from the two bytes in unpadded hex (high 0 and
     * low 5 give "0" and "5"), and that suite is not added to either map.
     */
    static CipherSuite valueOf(int id1, int id2) {
        int high = id1 & 0xFF;
        int low = id2 & 0xFF;
        int code = high << 8 | low;
        CipherSuite cipherSuite = bySuiteCode.get(code);
        if (cipherSuite == null) {
            String highHex = Integer.toString(high, 16);
            String lowHex = Integer.toString(low, 16);
            cipherSuite = new CipherSuite(encodedStrings[13] + highHex + encodedStrings[12] + lowHex, code);
        }
        return cipherSuite;
    }

    /**
     * Returns the live values view of bySuiteName. It therefore contains only suites that were
     * usable at registration, in HashMap iteration order rather than priority order, so callers
     * who need preference order must sort it.
     */
    static Collection<CipherSuite> all() {
        return bySuiteName.values();
    }

    /**
     * Fills the code map first, so a duplicate code throws even for an unusable suite. A duplicate
     * name throws only when both suites are usable, because unusable suites never enter the name
     * map. Either throw happens inside the static initializer and fails class initialization.
     */
    private static void register(String name, int code, int priority, KeyExchange keyExchange, BulkCipher bulkCipher, boolean allowed, boolean allowedInFips) {
        CipherSuite cipherSuite = new CipherSuite(name, code, priority, keyExchange, bulkCipher, allowed, allowedInFips);
        if (bySuiteCode.put(code, cipherSuite) != null) {
            throw new RuntimeException(encodedStrings[10] + code + encodedStrings[11] + name);
        }
        if (cipherSuite.usable && bySuiteName.put(name, cipherSuite) != null) {
            throw new RuntimeException(encodedStrings[10] + code + encodedStrings[11] + name);
        }
    }

    /**
     * Reserves a code with an inert suite so that valueOf finds a named entry for it. Such entries
     * never enter bySuiteName, and a code already taken by register or registerCode still throws.
     */
    private static void registerCode(String name, int code) {
        CipherSuite cipherSuite = new CipherSuite(name, code);
        if (bySuiteCode.put(code, cipherSuite) != null) {
            throw new RuntimeException(encodedStrings[10] + code + encodedStrings[11] + name);
        }
    }

    static {
        // The string table must be filled before registration, because the constructor's suffix
        // tests and register's error text read encodedStrings.
        String[] stringArray = new String[14];
        stringArray[0] = CipherSuite.decodeString(CipherSuite.decodeChars(""));
        stringArray[7] = CipherSuite.decodeString(CipherSuite.decodeChars(""));
        stringArray[10] = CipherSuite.decodeString(CipherSuite.decodeChars(""));
        stringArray[11] = CipherSuite.decodeString(CipherSuite.decodeChars(""));
        stringArray[1] = CipherSuite.decodeString(CipherSuite.decodeChars(""));
        stringArray[6] = CipherSuite.decodeString(CipherSuite.decodeChars(""));
        stringArray[13] = CipherSuite.decodeString(CipherSuite.decodeChars(""));
        stringArray[8] = CipherSuite.decodeString(CipherSuite.decodeChars(""));
        stringArray[2] = CipherSuite.decodeString(CipherSuite.decodeChars(""));
        stringArray[12] = CipherSuite.decodeString(CipherSuite.decodeChars(""));
        stringArray[3] = CipherSuite.decodeString(CipherSuite.decodeChars(""));
        stringArray[4] = CipherSuite.decodeString(CipherSuite.decodeChars(""));
        stringArray[9] = CipherSuite.decodeString(CipherSuite.decodeChars(""));
        stringArray[5] = CipherSuite.decodeString(CipherSuite.decodeChars(""));
        encodedStrings = stringArray;
        // fipsEnabled and both maps must also be set before the first register call, because the
        // constructor reads fipsEnabled and register writes to the maps.
        fipsEnabled = JsseFlags.isFipsEnabled();
        bySuiteCode = new HashMap<>();
        bySuiteName = new HashMap<>();
        // Each call passes the name, two-byte code, priority, key exchange, bulk cipher, allowed
        // flag and allowed-under-FIPS flag. Codes 0 and 255 are registered with allowed false, so
        // they resolve through valueOf but are never usable.
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 0, 1, KX_NULL, NULL, false, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 255, 2, KX_NULL, NULL, false, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 47, 830, KX_RSA, AES_128, true, true);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 53, 828, KX_RSA, AES_256, true, true);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 51, 825, KX_DHE, AES_128, true, true);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 57, 823, KX_DHE, AES_256, true, true);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 50, 820, KX_DH_ANON, AES_128, true, true);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 56, 818, KX_DH_ANON, AES_256, true, true);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 10, 650, KX_RSA, TRIPLE_DES, true, true);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 65279, 645, KX_RSA, TRIPLE_DES, true, true);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 22, 640, KX_DHE, TRIPLE_DES, true, true);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 19, 630, KX_DH_ANON, TRIPLE_DES, true, true);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 9, 550, KX_RSA, DES, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 65278, 545, KX_RSA, DES, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 21, 540, KX_DHE, DES, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 18, 530, KX_DH_ANON, DES, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 4, 295, KX_RSA, RC4, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 5, 294, KX_RSA, RC4, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 102, 293, KX_DH_ANON, RC4, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 3, 290, KX_RSA_EXPORT, RC4_40, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 8, 289, KX_RSA_EXPORT, DES_40, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 6, 288, KX_RSA_EXPORT, RC2_40, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 20, 287, KX_DHE, DES_40, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 17, 286, KX_DH_ANON, DES_40, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 32, 100, KX_DH, RC4, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 36, 90, KX_DH, RC4, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 31, 80, KX_DH, TRIPLE_DES, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 35, 75, KX_DH, TRIPLE_DES, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 30, 70, KX_DH, DES, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 34, 65, KX_DH, DES, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 40, 60, KX_DHE_EXPORT, RC4_40, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 43, 50, KX_DHE_EXPORT, RC4_40, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 38, 40, KX_DHE_EXPORT, DES_40, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 41, 30, KX_DHE_EXPORT, DES_40, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 1, 250, KX_RSA, NULL, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 2, 240, KX_RSA, NULL, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 52, 190, KX_ECDH, AES_128, true, true);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 58, 185, KX_ECDH, AES_256, true, true);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 24, 182, KX_ECDH, RC4, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 27, 180, KX_ECDH, TRIPLE_DES, true, true);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 26, 150, KX_ECDH, DES, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 23, 130, KX_ECDH, RC4_40, true, false);
        CipherSuite.register(CipherSuite.decodeString(CipherSuite.decodeChars("")), 25, 120, KX_ECDH, DES_40, true, false);
        // These codes get only a name and number and stay inert, so valueOf reports them by name
        // but forName rejects them.
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 7);
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 11);
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 12);
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 13);
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 14);
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 15);
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 16);
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 28);
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 29);
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 98);
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 99);
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 100);
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 101);
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 65504);
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 65505);
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 33);
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 37);
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 39);
        CipherSuite.registerCode(CipherSuite.decodeString(CipherSuite.decodeChars("")), 42);
        // Assigned last because valueOf reads bySuiteCode. Both codes are registered above, so
        // these fields hold the registered entries rather than placeholders.
        NULL_SUITE = CipherSuite.valueOf(0, 0);
        EMPTY_RENEGOTIATION_SUITE = CipherSuite.valueOf(0, 255);
    }

    /**
     * Pairs a key exchange name with a flag for whether it authenticates. An unauthenticated
     * exchange makes every suite that uses it unusable.
     */
    static final class KeyExchange {
        final String name;
        final boolean authenticated;

        KeyExchange(String name, boolean authenticated) {
            this.name = name;
            this.authenticated = authenticated;
        }

        public String toString() {
            return this.name;
        }

        /**
         * Compares the name text and the authenticated flag rather than object identity.
         */
        public boolean equals(Object object) {
            if (object instanceof KeyExchange) {
                KeyExchange keyExchange = (KeyExchange)object;
                return keyExchange.name.equals(this.name) && keyExchange.authenticated == this.authenticated;
            }
            return false;
        }
    }

    /**
     * Describes a symmetric cipher by name and sizes. isAvailable decides whether it can run here,
     * and the results are cached per instance in supportCache.
     */
    static final class BulkCipher {
        private static final Map<BulkCipher, Boolean> supportCache;
        final String name;
        final boolean enabled;
        final int keySize;
        final int ivLength;
        final int saltLength;
        final boolean aead;
        private static final String[] strings;

        /**
         * AEAD form: aead is true, which makes supportsVersion reject any suite using this cipher
         * before TLS 1.2.
         */
        BulkCipher(String name, int keySize, int ivLength, int saltLength, boolean enabled) {
            this.name = name;
            this.keySize = keySize;
            this.saltLength = saltLength;
            this.enabled = enabled;
            this.ivLength = ivLength;
            this.aead = true;
        }

        /**
         * Non-AEAD form: aead is false, so supportsVersion accepts suites using this cipher on
         * every version.
         */
        BulkCipher(String name, int keySize, int ivLength, boolean enabled) {
            this.name = name;
            this.keySize = keySize;
            this.saltLength = ivLength;
            this.enabled = enabled;
            this.ivLength = keySize;
            this.aead = false;
        }

        /**
         * Delegates to CipherBox.newCipherBox with this cipher; checkAvailable calls it with
         * zero-filled arrays as a probe.
         */
        CipherBox createCipher(ProtocolVersion protocolVersion, byte[] key, byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {
            return CipherBox.newCipherBox(protocolVersion, this, key, iv, encrypt);
        }

        /**
         * A disabled cipher is reported unavailable without probing. Among enabled ciphers only
         * AES_256 is probed, and every other enabled cipher is reported available.
         */
        boolean isAvailable() {
            if (!this.enabled) {
                return false;
            }
            if (this == AES_256) {
                return BulkCipher.checkAvailable(this);
            }
            return true;
        }

        static synchronized void clearCache() {
        }

        /**
         * Synchronized on the class, so the cache read, the probe and the cache write happen as
         * one step. A cached answer is returned directly; otherwise up to two checks run and their
         * result is stored. If building or running the cipher throws anything other than
         * NoSuchAlgorithmException, the exception propagates and nothing is cached.
         */
        private static synchronized boolean checkAvailable(BulkCipher bulkCipher) {
            Boolean available = supportCache.get(bulkCipher);
            CipherBox cipherBox = null;
            if (available == null) {
                // keySize is in bytes: a 32-byte key gives 256 bits, which exceeds 128 and
                // triggers the policy check when the name matches.
                int keyBits = bulkCipher.keySize * 8;
                if (keyBits > 128 && bulkCipher.name.equalsIgnoreCase(strings[2])) {
                    try {
                        // Cipher.getMaxAllowedKeyLength reports the JCE policy limit for the named
                        // transformation. A limit below the key size, or any exception, marks the
                        // cipher unavailable without building one.
                        int maxKeyBits = Cipher.getMaxAllowedKeyLength(strings[0]);
                        if (maxKeyBits < keyBits) {
                            available = Boolean.FALSE;
                        }
                    }
                    catch (Exception exception) {
                        available = Boolean.FALSE;
                    }
                }
                // Reached only when the policy check passed or did not apply. A
                // NoSuchAlgorithmException from building the cipher marks it unavailable.
                if (available == null) {
                    try {
                        // The probe's key and IV arrays are zero-filled and sized from ivLength
                        // and saltLength, and its output is never used.
                        byte[] key = new byte[bulkCipher.ivLength];
                        byte[] iv = new byte[bulkCipher.saltLength];
                        cipherBox = bulkCipher.createCipher(ProtocolVersion.TLS10, key, iv, true);
                        available = Boolean.TRUE;
                    }
                    catch (NoSuchAlgorithmException noSuchAlgorithmException) {
                        available = Boolean.FALSE;
                    }
                    if (cipherBox != null) {
                        // Runs one doFinal over the default-charset bytes of a fixed string to
                        // exercise the built cipher, and discards the result.
                        cipherBox.doFinal(strings[1].getBytes());
                    }
                }
                // Both TRUE and FALSE are cached, so an unavailable cipher stays unavailable for
                // as long as the entry remains.
                supportCache.put(bulkCipher, available);
            }
            return available;
        }

        public String toString() {
            return this.name;
        }

        // XORs every character with this class's own five-value key cycle.
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 0x47;
                        break;
                    case 1:
                        key = 0x38;
                        break;
                    case 2:
                        key = 0x47;
                        break;
                    case 3:
                        key = 0x5E;
                        break;
                    default:
                        key = 0x4E;
                        break;
                }
                chars[index] = (char)(chars[index] ^ key);
                ++index;
            }
            return new String(chars).intern();
        }

        static {
            // Neither the strings nor supportCache is read until checkAvailable runs, which can
            // only happen after this initializer finishes.
            String[] stringArray = new String[3];
            stringArray[0] = BulkCipher.decode("");
            stringArray[1] = BulkCipher.decode("");
            stringArray[2] = BulkCipher.decode("");
            strings = stringArray;
            supportCache = new HashMap<>(8);
        }
    }

    /**
     * Describes a MAC by name and by its key, output and digest lengths. createMac passes itself,
     * the protocol version and the secret to a new CipherSpec.
     */
    static final class MacAlgorithm {
        final String name;
        final int keyLength;
        final int macLength;
        final int digestLength;

        MacAlgorithm(String name, int keyLength, int macLength, int digestLength) {
            this.name = name;
            this.keyLength = keyLength;
            this.macLength = macLength;
            this.digestLength = digestLength;
        }

        CipherSpec createMac(ProtocolVersion protocolVersion, byte[] secret) throws NoSuchAlgorithmException {
            return new CipherSpec(this, protocolVersion, secret);
        }

        public String toString() {
            return this.name;
        }
    }
}
