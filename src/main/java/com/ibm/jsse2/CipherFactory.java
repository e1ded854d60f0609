/*
 * Looks up a JCE Cipher by transformation and turns a NoSuchPaddingException into a
 * NoSuchAlgorithmException that keeps it as its cause, so callers handle one exception type.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

final class CipherFactory {
   static Cipher getCipher(String transformation) throws NoSuchAlgorithmException {
      try {
         return Cipher.getInstance(transformation);
      } catch (NoSuchPaddingException e) {
         throw (NoSuchAlgorithmException)(new NoSuchAlgorithmException(transformation)).initCause(e);
      }
   }
}
