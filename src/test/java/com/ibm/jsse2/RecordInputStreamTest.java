/*
 * Tests RecordInputStream, with record building raw record bytes from a type, two version bytes
 * and fragment parts, and read running a single readRecord into a stream with a chosen handshake
 * sink. The cases cover which bytes reach the sink, joining two records, rewriting an SSLv2 hello
 * as a ClientHello, refusing bad headers and cut-off input, and MAC checks under rising sequence
 * numbers in TLS and SSL 3.0.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.api.Test;

class RecordInputStreamTest implements CipherConstants {
   /**
    * The parts' lengths are summed into a two-byte big-endian length placed after the type and
    * version.
    */
   static byte[] record(int type, int major, int minor, byte[]... parts) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int length = 0;
      for (byte[] part : parts) {
         length += part.length;
      }
      out.writeBytes(new byte[]{(byte)type, (byte)major, (byte)minor, (byte)(length >> 8), (byte)length});
      for (byte[] part : parts) {
         out.writeBytes(part);
      }
      return out.toByteArray();
   }

   static RecordInputStream read(byte[] bytes, HandshakeType sink) throws IOException {
      RecordInputStream in = new RecordInputStream();
      in.setSink(sink);
      // What readRecord writes to its second argument is kept in a ByteArrayOutputStream and not
      // inspected.
      in.readRecord(new ByteArrayInputStream(bytes), new ByteArrayOutputStream());
      return in;
   }

   @Test
   void readsARecordAndHandsOnWhatWasRead() throws IOException {
      HandshakeType sink = new HandshakeType();
      RecordInputStream in = read(record(22, 3, 1, new byte[]{1, 2, 3, 4, 5, 6}), sink);
      assertEquals(22, in.getContentType());
      assertEquals(6, in.available());
      // Reading 1, 2 and flushing hands them to the sink; consume(2) then skips 3, 4 without
      // passing them on, so the sink ends with 1, 2, 5, 6.
      in.read(new byte[2]);
      in.flushPending();
      in.consume(2);
      in.read(new byte[2]);
      in.flushPending();
      assertArrayEquals(new byte[]{1, 2, 5, 6}, sink.toByteArray());

      RecordInputStream next = read(record(23, 3, 3, new byte[]{7, 8}), sink);
      RecordInputStream joined = read(record(23, 3, 1, new byte[]{9, 10, 11}), sink);
      // After 9 is read, append moves 7, 8 out of next, leaving next empty and 10, 11, 7, 8 to
      // read.
      joined.read();
      joined.append(next);
      assertEquals(0, next.available());
      assertArrayEquals(new byte[]{10, 11, 7, 8}, joined.readAllBytes());
      joined.close();
      assertEquals(0, joined.available());
   }

   @Test
   void turnsAnSslV2HelloIntoATlsClientHello() throws IOException {
      // SSLv2 hello body: cipher spec length 6, session id length 0, challenge length 16, then the
      // three-byte specs 0,0,0x2F and 1,0,0x80, then a 16-byte challenge.
      byte[] body = {0, 6, 0, 0, 0, 16, 0, 0, 0x2F, 1, 0, (byte)0x80, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
      // 0x80, 31 is a two-byte header with the high bit set and length 31, followed by message
      // type 1 and version 3, 1; 2 + 31 makes 33 bytes.
      ByteBuffer hello = ByteBuffer.allocate(33).put(new byte[]{(byte)0x80, 31, 1, 3, 1}).put(body);
      HandshakeType sink = new HandshakeType();
      RecordInputStream in = read(hello.array(), sink);
      // The sink gets the v2 message without its two-byte length header.
      assertArrayEquals(Arrays.copyOfRange(hello.array(), 2, 33), sink.toByteArray());
      assertEquals(22, in.getContentType());
      // Expected ClientHello: type 1, length 41 (45 less the 4-byte header), version 3, 1, and the
      // 16-byte challenge right-aligned in a 32-byte random after 16 zeros.
      ByteBuffer expected = ByteBuffer.allocate(45).put(new byte[]{1, 0, 0, 41, 3, 1}).put(new byte[16]).put(body, 12, 16);
      // Empty session id, a 2-byte suite list holding only 0x002F from the spec with first byte 0
      // (the 1,0,0x80 spec is dropped), and one compression method, 0.
      expected.put(new byte[]{0, 0, 2, 0, 0x2F, 1, 0});
      assertArrayEquals(expected.array(), in.readAllBytes());

      // Length 3, message type 1 and version 0, 2, the SSLv2 version itself, which is refused.
      byte[] v2Only = {(byte)0x80, 3, 1, 0, 2};
      assertThrows(SSLException.class, () -> read(v2Only, sink));
   }

   @Test
   void refusesBadHeadersAndShortStreams() {
      HandshakeType sink = new HandshakeType();
      // Major versions 2 and 4 are both refused.
      assertThrows(SSLException.class, () -> read(record(23, 2, 0, new byte[1]), sink));
      assertThrows(SSLException.class, () -> read(record(23, 4, 0, new byte[1]), sink));
      // Length 0x8000 (32768) is refused as a protocol error from the header alone.
      assertThrows(SSLProtocolException.class, () -> read(new byte[]{23, 3, 1, (byte)0x80, 0}, sink));
      // Fewer than five header bytes end in EOFException.
      assertThrows(EOFException.class, () -> read(new byte[]{23, 3}, sink));
      // The header claims 4 bytes but only 1 follows, which gives SSLException.
      assertThrows(SSLException.class, () -> read(new byte[]{23, 3, 1, 0, 4, 1}, sink));
   }

   @Test
   void checksEachRecordsMacUnderTheNextSequenceNumber() throws Exception {
      byte[] secret = new byte[20];
      CipherSpec sender = MAC_SHA.createMac(ProtocolVersion.TLS10, secret);
      CipherSpec receiver = MAC_SHA.createMac(ProtocolVersion.TLS10, secret);
      byte[] fragment = {1, 2, 3};
      byte[] first = sender.computeMac((byte)23, fragment, 0, 3, false);
      // first is taken under sequence 0 and second under 1.
      byte[] second = sender.computeMac((byte)23, fragment, 0, 3, false);

      Mac hmac = Mac.getInstance("HmacSHA1");
      hmac.init(new SecretKeySpec(secret, "HmacSHA1"));
      // The expected header for the second MAC: sequence 1, type 23, version 3, 1, length 3.
      hmac.update(new byte[]{0, 0, 0, 0, 0, 0, 0, 1, 23, 3, 1, 0, 3});
      assertArrayEquals(hmac.doFinal(fragment), second);

      RecordInputStream in = read(record(23, 3, 1, fragment, first), null);
      in.decryptRecord(receiver, CipherBox.NULL_CIPHER);
      assertArrayEquals(fragment, in.readAllBytes());
      // The receiver has moved on to sequence 1, so the MAC taken under 0 no longer matches.
      RecordInputStream replayed = read(record(23, 3, 1, fragment, first), null);
      assertThrows(BadPaddingException.class, () -> replayed.decryptRecord(receiver, CipherBox.NULL_CIPHER));
   }

   @Test
   void takesSsl30sOwnMacBelowTls() throws Exception {
      byte[] secret = {9, 9, 9};
      byte[] pad = new byte[48];
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(secret);
      Arrays.fill(pad, (byte)0x36);
      md5.update(pad);
      // SSL 3.0 header: sequence 0 (calcOnly keeps it there), type 22 and length 0, 1, with no
      // version, followed directly by the fragment byte 5.
      byte[] inner = md5.digest(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 22, 0, 1, 5});
      md5.update(secret);
      Arrays.fill(pad, (byte)0x5c);
      md5.update(pad);
      assertArrayEquals(md5.digest(inner), MAC_MD5.createMac(ProtocolVersion.SSL30, secret).computeMac((byte)22, new byte[]{5}, 0, 1, true));
   }
}
