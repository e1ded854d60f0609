/*
 * Tests the writing side, building expected bytes with record from RecordInputStreamTest.
 * FailingStream throws on its first array write and notes close, which lets the cases check that
 * each application-data write becomes its own record and that a closed or failed writer refuses
 * later writes. The handshake case checks the integer and length-prefixed encodings, the choice
 * between hello and record version, the copy sent to the hash sink and the splitting of a long
 * message.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.RecordInputStreamTest.record;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class RecordWriterTest {
   // Fails its first write, and says whether it was closed
   static class FailingStream extends ByteArrayOutputStream {
      boolean failed;
      boolean closed;

      public void write(byte[] data) throws IOException {
         if (!this.failed) {
            this.failed = true;
            throw new IOException("first write fails");
         }
         super.write(data);
      }

      public void close() {
         this.closed = true;
      }
   }

   @Test
   void writesApplicationDataUntilClosedOrFailed() throws IOException {
      FailingStream out = new FailingStream();
      // Marking it failed up front makes it a plain stream that never throws.
      out.failed = true;
      RecordOutputStream stream = new RecordOutputStream(new RecordWriter(out));
      stream.write(new byte[]{1, 2, 3}, 1, 2);
      stream.write(4);
      // Each write call gives its own record under the default 3, 1: two bytes 2, 3, then one byte
      // 4.
      assertArrayEquals(new byte[]{23, 3, 1, 0, 2, 2, 3, 23, 3, 1, 0, 1, 4}, out.toByteArray());
      stream.close();
      assertTrue(out.closed);
      assertThrows(IOException.class, () -> stream.write(5));

      RecordOutputStream failing = new RecordOutputStream(new RecordWriter(new FailingStream()));
      assertThrows(IOException.class, () -> failing.write(1));
      // The second write fails too even though the stream would now accept it, because the writer
      // stays marked failed.
      assertThrows(IOException.class, () -> failing.write(1));
   }

   @Test
   void writesHandshakeMessagesAndHandsThemOn() throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      HandshakeType hash = new HandshakeType();
      HandshakeOutputStream stream = new HandshakeOutputStream(ProtocolVersion.TLS12, ProtocolVersion.TLS10, hash, new RecordWriter(out));
      stream.putInt8(1);
      stream.putInt16(0x0102);
      stream.putInt24(0x030405);
      stream.putInt32(0x06070809);
      stream.putBytes8(new byte[]{10});
      // A null array is written as an empty one, just the length bytes 0, 0.
      stream.putBytes16(null);
      stream.putBytes24(new byte[]{11, 12});
      stream.flush();
      stream.putInt8(2);
      // resetBuffer drops the unsent 2, so it neither goes out nor reaches the hash.
      stream.resetBuffer();
      stream.putInt8(11);
      stream.flush();
      byte[] hello = {1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 10, 0, 0, 0, 0, 2, 11, 12};
      ByteArrayOutputStream expected = new ByteArrayOutputStream();
      expected.writeBytes(record(22, 3, 1, hello));
      // The first record goes under 3, 1 because it starts with 1; this one starts with 11 and
      // goes under the record version 3, 3.
      expected.writeBytes(record(22, 3, 3, new byte[]{11}));
      assertArrayEquals(expected.toByteArray(), out.toByteArray());
      assertArrayEquals(new byte[]{1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 10, 0, 0, 0, 0, 2, 11, 12, 11}, hash.toByteArray());

      out.reset();
      stream.putBytes16(new byte[20000]);
      stream.flush();
      // 20000 bytes plus a 2-byte length are 20002, split into 16384 and 3618 across two records
      // whose headers add 10.
      assertEquals(20002 + 10, out.size());
      // The high length byte of the first header, 0x40, shows it is full at 16384 bytes.
      assertEquals(0x40, out.toByteArray()[3]);
   }

   @Test
   void marksTheWriterFailedWhenAWriteFails() throws IOException {
      RecordWriter writer = new RecordWriter(new FailingStream());
      HandshakeOutputStream stream = new HandshakeOutputStream(ProtocolVersion.TLS12, ProtocolVersion.TLS10, new HandshakeType(), writer);
      stream.putInt8(1);
      // The first array write fails inside flush, and after that checkWrite refuses as well.
      assertThrows(IOException.class, stream::flush);
      assertThrows(IOException.class, writer::checkWrite);
   }
}
