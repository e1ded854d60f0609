/*
 * The constructor picks the MAC scheme once by comparing version values: a keyed JCE HMAC from TLS
 * 1.0 on, or a bare MessageDigest combined with the secret and pads for SSL 3.0. Either way,
 * computeMac hashes a sequence-number header followed by the fragment, and the sequence number
 * lives in the spec, so sender and receiver stay in step only if each record is MACed once in
 * order.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// The MAC of the records that go one way: HMAC from TLS 1.0 on, SSL 3.0's own MAC below it.
final class CipherSpec implements CipherConstants {
   private final CipherSuite.MacAlgorithm macAlgorithm;
   private final ProtocolVersion version;
   private final byte[] secret;
   private final Mac hmac;
   private final MessageDigest digest;
   /**
    * Starts at 0 and goes into the first 8 bytes of each MAC header; computeMac advances it unless
    * calcOnly is set.
    */
   private long sequenceNumber;

   CipherSpec(CipherSuite.MacAlgorithm macAlgorithm, ProtocolVersion version, byte[] secret) throws NoSuchAlgorithmException {
      this.macAlgorithm = macAlgorithm;
      this.version = version;
      // The SSL 3.0 path reads this copy on every MAC, so later changes to the caller's array do
      // not affect it.
      this.secret = secret.clone();
      // SSL30 is 0x0300, below TLS10's 0x0301, so it takes the digest branch.
      if (version.value >= ProtocolVersion.TLS10.value) {
         // Gives HmacMD5, HmacSHA1 or HmacSHA384 from the MacAlgorithm names.
         this.hmac = Mac.getInstance("Hmac" + macAlgorithm.name);
         this.digest = null;
         try {
            this.hmac.init(new SecretKeySpec(secret, this.hmac.getAlgorithm()));
         } catch (InvalidKeyException e) {
            throw (NoSuchAlgorithmException)(new NoSuchAlgorithmException(e.getMessage())).initCause(e);
         }
      } else {
         this.hmac = null;
         this.digest = MessageDigest.getInstance(macAlgorithm.name);
      }
   }

   int getMacLength() {
      return this.macAlgorithm.macLength;
   }

   // The input block of the MAC's hash
   int getBlockSize() {
      return this.macAlgorithm == MAC_SHA384 ? 128 : 64;
   }

   // What the hash's own padding adds to its input: the 0x80 byte and the length field
   int getIvSize() {
      return this.macAlgorithm == MAC_SHA384 ? 17 : 9;
   }

   byte[] computeMac(byte type, byte[] buf, int offset, int length, boolean calcOnly) {
      // 8-byte sequence number plus type, and room for version and length: 13 bytes in TLS; SSL
      // 3.0 leaves the version out and hashes only 11.
      ByteBuffer header = ByteBuffer.allocate(13).putLong(this.sequenceNumber).put(type);
      if (!calcOnly) {
         ++this.sequenceNumber;
      }

      if (this.hmac != null) {
         // With sequence 1, type 23, TLS10 and length 3 the header is 0,0,0,0,0,0,0,1,23,3,1,0,3.
         header.put(this.version.major).put(this.version.minor).putShort((short)length);
         this.hmac.update(header.array(), 0, header.position());
         this.hmac.update(buf, offset, length);
         // doFinal also resets the Mac, so the next call starts clean.
         return this.hmac.doFinal();
      }

      header.putShort((short)length);
      // SSL 3.0 uses 48 pad bytes with MD5 and 40 with SHA.
      byte[] pad = new byte[this.macAlgorithm == MAC_MD5 ? 48 : 40];
      Arrays.fill(pad, (byte)0x36);
      this.digest.update(this.secret);
      this.digest.update(pad);
      this.digest.update(header.array(), 0, header.position());
      this.digest.update(buf, offset, length);
      // digest() resets the MessageDigest, so the outer pass below starts fresh with the secret
      // and the 0x5c pad over the inner hash.
      byte[] inner = this.digest.digest();
      Arrays.fill(pad, (byte)0x5c);
      this.digest.update(this.secret);
      this.digest.update(pad);
      return this.digest.digest(inner);
   }
}
