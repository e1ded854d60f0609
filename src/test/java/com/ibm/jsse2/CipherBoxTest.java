/*
 * Tests CipherBox: that the NULL bulk cipher yields the shared NULL_CIPHER, which leaves data,
 * positions and lengths as they are, that a bulk cipher built as not enabled is refused, how block
 * padding is laid out and how key bytes get odd parity.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CipherBoxTest implements CipherConstants {
   @Test
   void theNullBoxHandsDataBackUnchanged() throws Exception {
      CipherBox box = CipherBox.newCipherBox(ProtocolVersion.TLS10, NULL, new byte[0], null, true);
      assertSame(CipherBox.NULL_CIPHER, box);
      byte[] data = {1, 2, 3, 4};
      // Offset 1 and length 3 come back as length 3 with the bytes untouched.
      assertEquals(3, box.encrypt(data, 1, 3));
      assertEquals(3, box.decrypt(data, 1, 3, 0));
      ByteBuffer buffer = ByteBuffer.wrap(data);
      assertEquals(4, box.encrypt(buffer));
      // The buffer form still moves the position to the end, as a real cipher would.
      assertEquals(4, buffer.position());
      buffer.rewind();
      assertEquals(4, box.decrypt(buffer, 0));
      assertArrayEquals(new byte[]{1, 2, 3, 4}, data);
      assertEquals(13, box.paddedLength(13));
      assertTrue(box.isValidLength(20, 20));
      // The same length passes and one less fails.
      assertFalse(box.isValidLength(20, 19));
   }

   @Test
   void refusesACipherThatIsNotEnabled() {
      // RC4_40 is declared with enabled false in CipherConstants, so it reports not available and
      // building a box for it throws.
      assertThrows(NoSuchAlgorithmException.class, () -> CipherBox.newCipherBox(ProtocolVersion.TLS10, RC4_40, new byte[16], null, true));
      assertFalse(RC4_40.isAvailable());
      assertTrue(NULL.isAvailable());
   }

   @Test
   void padsToTheBlockSizeWithThePadCountLessOne() {
      byte[] data = new byte[18];
      // 11 bytes at offset 2 round up to 16 with block size 8; the five pad bytes each hold 4, the
      // pad count less one.
      assertEquals(16, CipherBox.addPadding(data, 2, 11, 8));
      assertArrayEquals(new byte[]{4, 4, 4, 4, 4}, Arrays.copyOfRange(data, 13, 18));
      // Seven bytes need one pad byte, which holds 0.
      assertEquals(8, CipherBox.addPadding(data, 0, 7, 8));
      assertEquals(0, data[7]);
      // Eight bytes already fill the block, and the test expects a refusal rather than a whole
      // extra block.
      assertThrows(IllegalArgumentException.class, () -> CipherBox.addPadding(new byte[8], 0, 8, 8));
   }

   @Test
   void givesEachKeyByteOddParity() {
      byte[] key = {0, (byte)0xFF, (byte)0xFE, 1, 3, (byte)0x80, 0x7F, 0x10, 42};
      // Starting at index 1 leaves key[0] alone; 0xFF (eight ones) becomes 0xFE and 3 becomes 2 by
      // clearing the low bit, while bytes that already have an odd count of ones, such as 0x7F and
      // 42, stay.
      CipherBox.adjustParity(key, 1);
      assertArrayEquals(new byte[]{0, (byte)0xFE, (byte)0xFE, 1, 2, (byte)0x80, 0x7F, 0x10, 42}, key);
   }
}
