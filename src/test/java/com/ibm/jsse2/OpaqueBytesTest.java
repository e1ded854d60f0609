/*
 * Tests OpaqueBytes built two ways: as a 32-byte random cookie, or empty when the flag is false,
 * and from given bytes. For given bytes, copyBytes hands out a copy, equals and hashCode follow
 * content, and toString joins unsigned byte values inside braces.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

class OpaqueBytesTest {
   @Test
   void holdsACookieOrGivenBytesAndComparesByContent() {
      OpaqueBytes cookie = new OpaqueBytes(true, new SecureRandom());
      assertEquals(32, cookie.length());
      // Two separately drawn random cookies are expected to differ.
      assertNotEquals(cookie, new OpaqueBytes(true, new SecureRandom()));
      assertEquals(0, new OpaqueBytes(false, null).length());

      byte[] bytes = {1, (byte)200};
      OpaqueBytes given = new OpaqueBytes(bytes);
      // Writing into the returned array leaves the held bytes unchanged.
      given.copyBytes()[0] = 7;
      assertArrayEquals(bytes, given.copyBytes());
      assertEquals(given, new OpaqueBytes(new byte[]{1, (byte)200}));
      assertEquals(given.hashCode(), new OpaqueBytes(new byte[]{1, (byte)200}).hashCode());
      assertNotEquals(given, new OpaqueBytes(new byte[]{1, 2}));
      // The byte 200 prints as 200, not -56, and values are joined with no separator.
      assertEquals("{1200}", given.toString());
   }
}
