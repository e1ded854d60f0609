package com.ibm.jsse2;

import java.security.SecureRandom;

// The 32 random bytes of a hello message.
final class RandomBytes {
   final byte[] bytes = new byte[32];

   RandomBytes(SecureRandom random) {
      random.nextBytes(this.bytes);
   }
}
