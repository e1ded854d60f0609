/*
 * Wraps a javax.crypto Cipher for the bulk encryption of one direction of a record connection:
 * newCipherBox maps a CipherSuite.BulkCipher to a transformation, builds the box and initialises
 * the cipher with key and IV. Encryption appends block padding and then runs the cipher in place;
 * decryption runs the cipher in place and then strips and checks the padding. The ProtocolVersion
 * decides how strictly padding is checked. The shared NULL_CIPHER has no Cipher and passes data
 * through unchanged. Every literal the class uses is fetched from STRINGS, which the static
 * initialiser fills before anything else runs.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CipherBox implements CipherConstants {
   /**
    * Shared pass-through instance for the NULL bulk cipher. It has no Cipher, so the encrypt and
    * decrypt methods return the input length unchanged.
    */
   static final CipherBox NULL_CIPHER;
   private static final Debug debug;
   private final ProtocolVersion protocolVersion;
   private final String transformation;
   private final Cipher cipher;
   /**
    * Set by init from the cipher's block size. Zero marks a stream cipher, and every padding step
    * is skipped when it is zero.
    */
   private int blockSize;
   private final boolean blockMode;
   private static final String[] STRINGS;

   private CipherBox() {
      this.protocolVersion = ProtocolVersion.DEFAULT;
      this.transformation = null;
      this.cipher = null;
      this.blockMode = false;
   }

   private CipherBox(ProtocolVersion version, String transformation) throws NoSuchAlgorithmException {
      this.protocolVersion = version;
      this.transformation = transformation;
      String[] parts = transformation.split("/");
      // blockMode is true only when the transformation has a second '/'-separated part and that
      // part equals STRINGS[0], ignoring case.
      this.blockMode = parts.length <= 1 ? false : STRINGS[0].equalsIgnoreCase(parts[1]);
      this.cipher = CipherFactory.getCipher(transformation);
   }

   static CipherBox newCipherBox(ProtocolVersion version, CipherSuite.BulkCipher bulkCipher, byte[] key, byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {
      // The enabled flag is checked before the NULL case, so even NULL must be enabled to get
      // NULL_CIPHER.
      if (!bulkCipher.enabled) {
         throw new NoSuchAlgorithmException(STRINGS[21] + bulkCipher);
      } else {
         String algorithm = null;
         if (bulkCipher == NULL) {
            return NULL_CIPHER;
         } else {
            // Some pairs of bulk ciphers map to the same transformation (RC4_40 and RC4, DES_40
            // and DES). Only the key passed in sets them apart.
            if (bulkCipher == RC4_40) {
               algorithm = STRINGS[24];
            } else if (bulkCipher == RC2_40) {
               algorithm = STRINGS[20];
            } else if (bulkCipher == DES_40) {
               algorithm = STRINGS[23];
            } else if (bulkCipher == DES) {
               algorithm = STRINGS[23];
            } else if (bulkCipher == TRIPLE_DES) {
               algorithm = STRINGS[19];
            } else if (bulkCipher == RC4) {
               algorithm = STRINGS[24];
            } else if (bulkCipher == AES_128 || bulkCipher == AES_256) {
               algorithm = STRINGS[22];
            }

            if (algorithm == null) {
               throw new NoSuchAlgorithmException(STRINGS[21] + bulkCipher);
            } else {
               try {
                  CipherBox box = new CipherBox(version, algorithm);
                  box.init(key, iv, encrypt);
                  return box;
               } catch (NoSuchAlgorithmException e) {
                  throw e;
               } catch (Exception e) {
                  throw (NoSuchAlgorithmException)(new NoSuchAlgorithmException(STRINGS[25] + bulkCipher.name)).initCause(e);
               } catch (ExceptionInInitializerError e) {
                  throw (NoSuchAlgorithmException)(new NoSuchAlgorithmException(STRINGS[25] + bulkCipher.name)).initCause(e);
               }
            }
         }
      }
   }

   /**
    * Takes the algorithm from the text before the first '/', or from the whole transformation when
    * there is none. It may change the caller's key array in place through adjustParity. The three
    * calls at offsets 0, 8 and 16 need a key of at least 24 bytes.
    */
   private void init(byte[] key, byte[] iv, boolean encrypt) throws InvalidKeyException, InvalidAlgorithmParameterException {
      int slash = this.transformation.indexOf('/');
      if (slash == -1) {
         slash = this.transformation.length();
      }

      String algorithm = this.transformation.substring(0, slash);
      if (algorithm.equalsIgnoreCase(STRINGS[7])) {
         adjustParity(key, 0);
      } else if (algorithm.equalsIgnoreCase(STRINGS[9])) {
         adjustParity(key, 0);
         adjustParity(key, 8);
         adjustParity(key, 16);
      }

      SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
      AlgorithmParameterSpec paramSpec = null;
      // A null IV leaves paramSpec null. For the STRINGS[11] algorithm the effective key bits come
      // from the key length, so a 5-byte key gives 40.
      if (iv != null) {
         if (algorithm.equalsIgnoreCase(STRINGS[11])) {
            paramSpec = new RC2ParameterSpec(key.length * 8, iv);
         } else {
            paramSpec = new IvParameterSpec(iv);
         }
      }

      int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
      this.cipher.init(mode, keySpec, paramSpec);
      if (debug != null && Debug.isOn(STRINGS[8])) {
         System.out.println(STRINGS[10] + this.transformation + STRINGS[6] + this.cipher.getProvider());
      }

      this.blockSize = this.cipher.getBlockSize();
      // a block size of 1 means a stream cipher, which needs no padding
      if (this.blockSize == 1) {
         this.blockSize = 0;
      }

   }

   /**
    * Encrypts in place: input and output share the array and offset, so the array must have room
    * past offset+length for the padding, or addPadding throws IllegalArgumentException. Returns
    * the padded length, which is also the ciphertext length. If the cipher returns a different
    * count, a RuntimeException names the provider.
    */
   int encrypt(byte[] data, int offset, int length) {
      if (this.cipher == null) {
         return length;
      } else {
         try {
            if (this.blockSize != 0) {
               length = addPadding(data, offset, length, this.blockSize);
            }

            if (debug != null && Debug.isOn(STRINGS[14])) {
               try {
                  HexDumpEncoder encoder = new HexDumpEncoder();
                  System.out.println(STRINGS[17] + length);
                  ByteArrayOutputStream out = new ByteArrayOutputStream();
                  encoder.encodeBuffer(new ByteArrayInputStream(data, offset, length), out);
                  System.out.println(out.toString(STRINGS[15]));
               } catch (IOException ignored) {
               }
            }

            int processed = this.cipher.update(data, offset, length, data, offset);
            if (processed != length) {
               throw new RuntimeException(STRINGS[13] + this.cipher.getProvider().getName());
            } else {
               return processed;
            }
         } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
         }
      }
   }

   /**
    * Same in-place scheme for a ByteBuffer. Encryption runs from the position to the limit, and on
    * return the position sits at the end of the ciphertext.
    */
   int encrypt(ByteBuffer buffer) {
      int length = buffer.remaining();
      if (this.cipher == null) {
         buffer.position(buffer.limit());
         return length;
      } else {
         try {
            int start = buffer.position();
            if (this.blockSize != 0) {
               length = addPadding(buffer, this.blockSize);
               // addPadding leaves the position at the end of the padded data, so it is moved back
               // to the start before the dump and the cipher read it.
               buffer.position(start);
            }

            if (debug != null && Debug.isOn(STRINGS[14])) {
               try {
                  HexDumpEncoder encoder = new HexDumpEncoder();
                  System.out.println(STRINGS[17] + length);
                  ByteArrayOutputStream out = new ByteArrayOutputStream();
                  encoder.encodeBuffer(buffer, out);
                  System.out.println(out.toString(STRINGS[15]));
               } catch (IOException ignored) {
               }

               // The hex dump consumes the buffer, so the position is restored before encrypting.
               buffer.position(start);
            }

            // The duplicate shares content with the buffer, so update reads from one view and
            // writes over the same bytes through the other. Both positions must advance by the
            // same amount; any difference is reported as an error.
            ByteBuffer input = buffer.duplicate();
            int processed = this.cipher.update(input, buffer);
            if (buffer.position() != input.position()) {
               throw new RuntimeException(STRINGS[18]);
            } else if (processed != length) {
               throw new RuntimeException(STRINGS[13] + this.cipher.getProvider().getName());
            } else {
               return processed;
            }
         } catch (ShortBufferException e) {
            RuntimeException wrapped = new RuntimeException(e.toString());
            wrapped.initCause(e);
            throw wrapped;
         }
      }
   }

   /**
    * Decrypts in place and then removes padding when blockSize is non-zero. Returns the plaintext
    * length without the padding. tagLength is the number of trailing bytes that must remain after
    * the padding is removed. It throws BadPaddingException when the padding is malformed or leaves
    * fewer than tagLength bytes.
    */
   int decrypt(byte[] data, int offset, int length, int tagLength) throws BadPaddingException {
      if (this.cipher == null) {
         return length;
      } else {
         try {
            int processed = this.cipher.update(data, offset, length, data, offset);
            if (processed != length) {
               throw new RuntimeException(STRINGS[13] + this.cipher.getProvider().getName());
            } else {
               if (debug != null && Debug.isOn(STRINGS[14])) {
                  try {
                     HexDumpEncoder encoder = new HexDumpEncoder();
                     System.out.println(STRINGS[16] + processed);
                     ByteArrayOutputStream out = new ByteArrayOutputStream();
                     encoder.encodeBuffer(new ByteArrayInputStream(data, offset, processed), out);
                     System.out.println(out.toString(STRINGS[15]));
                  } catch (IOException ignored) {
                  }
               }

               if (this.blockSize != 0) {
                  processed = removePadding(data, offset, processed, tagLength, this.blockSize, this.protocolVersion);
               }

               return processed;
            }
         } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
         }
      }
   }

   /**
    * After update the position is at the end of the decrypted data. It is reset to start so that
    * removePadding can measure the region, and removePadding then sets both position and limit to
    * the end of the plaintext.
    */
   int decrypt(ByteBuffer buffer, int tagLength) throws BadPaddingException {
      int length = buffer.remaining();
      if (this.cipher == null) {
         buffer.position(buffer.limit());
         return length;
      } else {
         try {
            int start = buffer.position();
            ByteBuffer input = buffer.duplicate();
            int processed = this.cipher.update(input, buffer);
            if (processed != length) {
               throw new RuntimeException(STRINGS[13] + this.cipher.getProvider().getName());
            } else {
               if (debug != null && Debug.isOn(STRINGS[14])) {
                  try {
                     HexDumpEncoder encoder = new HexDumpEncoder();
                     System.out.println(STRINGS[16] + processed);
                     ByteArrayOutputStream out = new ByteArrayOutputStream();
                     encoder.encodeBuffer(buffer.duplicate().position(start), out);
                     System.out.println(out.toString(STRINGS[15]));
                  } catch (IOException ignored) {
                  }
               }

               if (this.blockSize != 0) {
                  buffer.position(start);
                  processed = removePadding(buffer, tagLength, this.blockSize, this.protocolVersion);
               }

               return processed;
            }
         } catch (ShortBufferException e) {
            RuntimeException wrapped = new RuntimeException(e.toString());
            wrapped.initCause(e);
            throw wrapped;
         }
      }
   }

   // Pads to a multiple of the block size; every pad byte holds the pad length minus one
   static int addPadding(byte[] data, int offset, int length, int blockSize) {
      // Example: length 20 with blockSize 16 gives 21, which rounds up to 32. That makes padCount
      // 12, and each pad byte holds 11. Length 15 gives exactly 16, so there is one pad byte
      // holding 0. At least one byte is always added.
      int newLength = length + 1;
      if (newLength % blockSize != 0) {
         int rounded = newLength + (blockSize - 1);
         newLength = rounded - rounded % blockSize;
      }

      byte padCount = (byte)(newLength - length);
      if (data.length < newLength + offset) {
         throw new IllegalArgumentException(STRINGS[4]);
      } else {
         int index = offset + length;

         for(int i = 0; i < padCount; ++i) {
            data[index++] = (byte)(padCount - 1);
         }

         return newLength;
      }
   }

   /**
    * Works like the array version but writes with absolute puts. It first widens the limit to
    * start+newLength, so the buffer's capacity must allow that. On return both position and limit
    * sit at the end of the padded data.
    */
   private static int addPadding(ByteBuffer buffer, int blockSize) {
      int length = buffer.remaining();
      int start = buffer.position();
      int newLength = length + 1;
      if (newLength % blockSize != 0) {
         int rounded = newLength + (blockSize - 1);
         newLength = rounded - rounded % blockSize;
      }

      byte padCount = (byte)(newLength - length);
      buffer.limit(newLength + start);
      int index = start + length;

      for(int i = 0; i < padCount; ++i) {
         buffer.put(index++, (byte)(padCount - 1));
      }

      buffer.position(index);
      buffer.limit(index);
      return newLength;
   }

   // Counts mismatching and matching bytes over at least 257 reads so the work done does not depend on the pad length
   private static int[] checkPadding(byte[] data, int offset, int length, byte pad) {
      // Reads the region again and again until 257 bytes have been read, so a region of 256 bytes
      // or less is read in full at least once. counts[0] is non-zero exactly when some byte in it
      // differs from pad.
      if (length <= 0) {
         throw new RuntimeException(STRINGS[5]);
      } else {
         int[] counts = new int[]{0, 0};
         int checked = 0;

         while(checked <= 256) {
            for(int i = 0; i < length && checked <= 256; ++i) {
               if (data[offset + i] != pad) {
                  ++counts[0];
               } else {
                  ++counts[1];
               }

               ++checked;
            }
         }

         return counts;
      }
   }

   /**
    * Works like the array version over the bytes from position to limit. mark and reset restart
    * each pass at the original position, and on return the position is left at that mark.
    */
   private static int[] checkPadding(ByteBuffer buffer, byte pad) {
      if (!buffer.hasRemaining()) {
         throw new RuntimeException(STRINGS[12]);
      } else {
         int[] counts = new int[]{0, 0};
         buffer.mark();
         int checked = 0;

         while(checked <= 256) {
            while(buffer.hasRemaining() && checked <= 256) {
               if (buffer.get() != pad) {
                  ++counts[0];
               } else {
                  ++counts[1];
               }

               ++checked;
            }

            buffer.reset();
         }

         return counts;
      }
   }

   /**
    * Same rounding as addPadding without writing anything, for example 20 bytes with blockSize 16
    * gives 32. For stream ciphers the length is returned unchanged.
    */
   int paddedLength(int length) {
      int result;
      if (this.blockSize != 0) {
         result = length + 1;
         if (result % this.blockSize != 0) {
            int rounded = result + (this.blockSize - 1);
            result = rounded - rounded % this.blockSize;
         }
      } else {
         result = length;
      }

      return result;
   }

   private static int removePadding(byte[] data, int offset, int length, int tagLength, int blockSize, ProtocolVersion version) throws BadPaddingException {
      // The last byte gives the pad length. The pad occupies padLength+1 bytes in total, including
      // that byte. Example: length 32 with a last byte of 11 leaves 20, which is accepted for a
      // tagLength of 20 or less.
      int padLength = data[offset + length - 1] & 255;
      int newLength = length - (padLength + 1);
      // When the claimed pad would eat into the tag, the whole fragment is still scanned before
      // throwing, so a bad pad length costs work similar to a valid one.
      if (newLength - tagLength < 0) {
         checkPadding(data, offset, length, (byte)(padLength & 255));
         throw new BadPaddingException(STRINGS[3] + padLength);
      } else {
         int[] counts = checkPadding(data, offset + newLength, padLength + 1, (byte)(padLength & 255));
         // From TLS10 on, every pad byte must equal the pad length. Below TLS10 only the pad
         // length is bounded, and it may not exceed the block size.
         if (version.value >= ProtocolVersion.TLS10.value) {
            if (counts[0] != 0) {
               throw new BadPaddingException(STRINGS[1]);
            }
         } else if (padLength > blockSize) {
            throw new BadPaddingException(STRINGS[2]);
         }

         return newLength;
      }
   }

   private static int removePadding(ByteBuffer buffer, int tagLength, int blockSize, ProtocolVersion version) throws BadPaddingException {
      int length = buffer.remaining();
      int start = buffer.position();
      int padLength = buffer.get(start + length - 1) & 255;
      int newLength = length - (padLength + 1);
      if (newLength - tagLength < 0) {
         checkPadding(buffer.duplicate(), (byte)(padLength & 255));
         throw new BadPaddingException(STRINGS[3] + padLength);
      } else {
         // The scan runs on a duplicate positioned at the start of the pad, so the buffer's own
         // position is not moved until the check has passed.
         int[] counts = checkPadding(buffer.duplicate().position(start + newLength), (byte)(padLength & 255));
         if (version.value >= ProtocolVersion.TLS10.value) {
            if (counts[0] != 0) {
               throw new BadPaddingException(STRINGS[1]);
            }
         } else if (padLength > blockSize) {
            throw new BadPaddingException(STRINGS[2]);
         }

         buffer.position(start + newLength);
         buffer.limit(start + newLength);
         return newLength;
      }
   }

   /**
    * Completes the cipher operation on data. Any exception from the cipher makes this return null
    * instead of throwing.
    */
   byte[] doFinal(byte[] data) {
      try {
         return this.cipher.doFinal(data);
      } catch (Exception e) {
         return null;
      }
   }

   boolean isBlockMode() {
      return this.blockMode;
   }

   boolean isNullCipher() {
      return this.cipher == null;
   }

   /**
    * For stream ciphers the fragment only has to hold the tag. In block mode it must be a whole
    * number of blocks and at least the larger of tagLength+1 and one block. Example: with
    * tagLength 20 and blockSize 16, the minimum is 21, so 32 is the smallest valid length.
    */
   boolean isValidLength(int tagLength, int fragmentLength) {
      if (!this.blockMode) {
         return fragmentLength >= tagLength;
      } else if (fragmentLength % this.blockSize != 0) {
         return false;
      } else {
         int minimum = tagLength + 1;
         if (minimum < this.blockSize) {
            minimum = this.blockSize;
         }

         return fragmentLength >= minimum;
      }
   }

   /**
    * Finishes the cipher and discards any output or exception.
    */
   void dispose() {
      try {
         this.cipher.doFinal();
      } catch (Exception ignored) {
      }

   }

   // Sets the low bit of each of the eight key bytes from the parity of the other bits
   static void adjustParity(byte[] key, int offset) {
      // The masks cover the seven high bits. An odd count clears the low bit and an even count
      // sets it, so each byte ends with an odd number of set bits. Example: 0x00 becomes 0x01. A
      // null key is ignored, and a non-null key needs eight bytes from offset.
      byte[] masks = new byte[]{(byte)128, 64, 32, 16, 8, 4, 2};
      if (key != null) {
         for(int i = 0; i < 8; ++i) {
            int setBits = 0;

            for(int j = 0; j < masks.length; ++j) {
               if ((key[i + offset] & masks[j]) == masks[j]) {
                  ++setBits;
               }
            }

            if ((setBits & 1) == 1) {
               key[i + offset] = (byte)(key[i + offset] & 254);
            } else {
               key[i + offset] = (byte)(key[i + offset] | 1);
            }
         }

      }
   }

   static {
      // STRINGS is built first because every later lookup, including the Debug instance name,
      // comes from the same decoding helpers.
      STRINGS = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars(""))};
      NULL_CIPHER = new CipherBox();
      debug = Debug.getInstance(decodeString(decodeChars("")));
   }

   // First decoding step: a single-character string gets its character masked
   private static char[] decodeChars(String text) {
      char[] chars = text.toCharArray();
      int length;
      do {
         length = chars.length;
         if (length != 1) {
            return chars;
         }
      } while (length == 0);

      chars[0] = (char)(chars[0] ^ 0x5b);
      return chars;
   }

   // Second decoding step: XOR with a repeating five-value key
   private static String decodeString(char[] chars) {
      int length = chars.length;

      for(int i = 0; length > i; ++i) {
         switch(i % 5) {
         case 0:
            chars[i] = (char)(chars[i] ^ 112);
            break;
         case 1:
            chars[i] = (char)(chars[i] ^ 84);
            break;
         case 2:
            chars[i] = (char)(chars[i] ^ 62);
            break;
         case 3:
            chars[i] = (char)(chars[i] ^ 41);
            break;
         default:
            chars[i] = (char)(chars[i] ^ 91);
         }
      }

      // Interning makes decoded strings with equal content resolve to one shared instance.
      return (new String(chars)).intern();
   }
}
