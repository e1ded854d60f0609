/*
 * Wraps a byte array and compares, hashes and prints it by content. The array is either random
 * bytes from RandomBytes, an empty array, or the caller's own array, which the one-argument
 * constructor keeps by reference. Only copyBytes hands out a clone. equals compares byte by byte,
 * hashCode sums the bytes, and toString lists each byte as an unsigned number between braces.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

final class OpaqueBytes {
   private byte[] bytes;
   private static final String separator;

   static {
      // The separator is built by XORing each character with a key picked by its index modulo 5,
      // then interned; toString puts it between byte values.
      char[] charArray = "".toCharArray();
      int i = 0;
      while(i < charArray.length) {
         int key;
         switch(i % 5) {
         case 0:
            key = 25;
            break;
         case 1:
            key = 72;
            break;
         case 2:
            key = 119;
            break;
         case 3:
            key = 117;
            break;
         default:
            key = 17;
         }

         charArray[i] = (char)(charArray[i] ^ key);
         ++i;
      }

      separator = (new String(charArray)).intern();
   }

   OpaqueBytes(boolean makeCookie, SecureRandom rand) {
      if (makeCookie) {
         this.bytes = (new RandomBytes(rand)).bytes;
      } else {
         // Without a cookie the content is zero-length, so length() is 0 and toString gives "{}".
         this.bytes = new byte[0];
      }

   }

   OpaqueBytes(byte[] bytes) {
      this.bytes = bytes;
   }

   int length() {
      return this.bytes.length;
   }

   byte[] copyBytes() {
      return this.bytes.clone();
   }

   @Override
   public String toString() {
      int len = this.bytes.length;
      StringBuffer sb = new StringBuffer(10 + 2 * len);
      sb.append("{");

      for(int i = 0; i < len; ++i) {
         // Masking with 255 prints the byte unsigned, so byte -1 appears as 255.
         sb.append(255 & this.bytes[i]);
         if (i != len - 1) {
            sb.append(separator);
         }
      }

      sb.append("}");
      return sb.toString();
   }

   @Override
   public int hashCode() {
      int v = 0;

      for(int i = 0; i < this.bytes.length; ++i) {
         // Bytes are added as signed values, so {1, -1} hashes to 0.
         v += this.bytes[i];
      }

      return v;
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof OpaqueBytes)) {
         return false;
      } else {
         byte[] tmp = ((OpaqueBytes)obj).copyBytes();
         if (tmp.length != this.bytes.length) {
            return false;
         } else {
            for(int i = 0; i < this.bytes.length; ++i) {
               if (tmp[i] != this.bytes[i]) {
                  return false;
               }
            }

            return true;
         }
      }
   }
}
