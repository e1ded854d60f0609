package com.ibm.jsse2;

// The key exchanges, bulk ciphers and MACs that the cipher suites are made of.
interface CipherConstants {
   CipherSuite.KeyExchange KX_NULL = new CipherSuite.KeyExchange("NULL", false);
   CipherSuite.KeyExchange KX_RSA = new CipherSuite.KeyExchange("RSA", true);
   CipherSuite.KeyExchange KX_RSA_EXPORT = new CipherSuite.KeyExchange("RSA_EXPORT", true);
   CipherSuite.KeyExchange KX_DH = new CipherSuite.KeyExchange("DH", true);
   CipherSuite.KeyExchange KX_DHE = new CipherSuite.KeyExchange("DHE", true);
   CipherSuite.KeyExchange KX_DHE_EXPORT = new CipherSuite.KeyExchange("DHE_EXPORT", true);
   CipherSuite.KeyExchange KX_DH_ANON = new CipherSuite.KeyExchange("DH_anon", false);
   CipherSuite.KeyExchange KX_ECDH = new CipherSuite.KeyExchange("ECDH", true);

   // name, key length, IV length (both in bytes), enabled; the 40-bit export ciphers are not enabled
   CipherSuite.BulkCipher NULL = new CipherSuite.BulkCipher("NULL", 0, 0, true);
   CipherSuite.BulkCipher RC4_40 = new CipherSuite.BulkCipher("RC4_40", 16, 0, false);
   CipherSuite.BulkCipher RC2_40 = new CipherSuite.BulkCipher("RC2_40", 16, 8, false);
   CipherSuite.BulkCipher DES_40 = new CipherSuite.BulkCipher("DES_40", 8, 8, false);
   CipherSuite.BulkCipher DES = new CipherSuite.BulkCipher("DES", 8, 8, true);
   CipherSuite.BulkCipher TRIPLE_DES = new CipherSuite.BulkCipher("3DES", 24, 8, true);
   CipherSuite.BulkCipher RC4 = new CipherSuite.BulkCipher("RC4", 16, 0, true);
   CipherSuite.BulkCipher AES_128 = new CipherSuite.BulkCipher("AES_128", 16, 16, true);
   CipherSuite.BulkCipher AES_256 = new CipherSuite.BulkCipher("AES_256", 32, 16, true);

   // name, key length, MAC length, digest length
   CipherSuite.MacAlgorithm MAC_MD5 = new CipherSuite.MacAlgorithm("MD5", 16, 16, 16);
   CipherSuite.MacAlgorithm MAC_SHA = new CipherSuite.MacAlgorithm("SHA1", 20, 20, 20);
   CipherSuite.MacAlgorithm MAC_SHA384 = new CipherSuite.MacAlgorithm("SHA384", 48, 48, 48);
}
