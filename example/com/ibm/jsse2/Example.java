/*
 * Writes a handshake record and an application-data record into an in-memory wire, then reads both
 * back with the handshake bytes collected in a HandshakeType sink. Two CipherSpecs built from the
 * same secret then act as sender and receiver: checkMac frames data plus a MAC as one record,
 * reads it back and lets the receiver accept or refuse it. Last, the export check is run on the
 * default socket factory and its outcome printed.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLSocketFactory;

// The package at work: records written and read back, a record's MAC checked, the export check run.
public class Example {
   public static void main(String[] args) throws Exception {
      ByteArrayOutputStream wire = new ByteArrayOutputStream();
      RecordWriter writer = new RecordWriter(wire);
      // The first byte put is 1, so RecordWriter frames this message under the hello version TLS10
      // (3, 1) instead of TLS12.
      HandshakeOutputStream handshake = new HandshakeOutputStream(ProtocolVersion.TLS12, ProtocolVersion.TLS10, new HandshakeType(), writer);
      handshake.putInt8(1);
      // A three-byte length goes before the bytes, so this message becomes 1, 0, 0, 2, 3, 3.
      handshake.putBytes24(new byte[]{3, 3});
      handshake.flush();
      new RecordOutputStream(writer).write("hello".getBytes());
      System.out.println("written: " + Arrays.toString(wire.toByteArray()));

      InputStream in = new ByteArrayInputStream(wire.toByteArray());
      HandshakeType received = new HandshakeType();
      RecordInputStream records = new RecordInputStream();
      records.setSink(received);
      // Exactly two records were written, the handshake one and then the "hello" data record.
      for (int i = 0; i < 2; i++) {
         records.readRecord(in, System.out);
         byte[] bytes = records.readAllBytes();
         // Only handshake records (type 22) pass what was read on to the sink, so received ends up
         // with the six handshake bytes.
         if (records.getContentType() == 22) {
            records.flushPending();
         }
         System.out.println("read record of type " + records.getContentType() + ": " + Arrays.toString(bytes));
      }
      System.out.println("handshake bytes received: " + Arrays.toString(received.toByteArray()));

      byte[] secret = new byte[20];
      CipherSpec sender = CipherConstants.MAC_SHA.createMac(ProtocolVersion.TLS10, secret);
      CipherSpec receiver = CipherConstants.MAC_SHA.createMac(ProtocolVersion.TLS10, secret);
      byte[] data = "data".getBytes();
      checkMac(data, sender.computeMac((byte)23, data, 0, data.length, false), receiver);
      // This MAC is taken after the first one, so it uses sequence number 1, which is the number
      // the receiver expects for the second record; only the flipped bit below makes it fail.
      byte[] wrongMac = sender.computeMac((byte)23, data, 0, data.length, false);
      wrongMac[0] ^= 1;
      checkMac(data, wrongMac, receiver);

      try {
         ExportControl.checkCipherSuites((SSLSocketFactory)SSLSocketFactory.getDefault());
         System.out.println("export check of the JDK's default SSLSocketFactory: passes");
      } catch (RuntimeException e) {
         System.out.println("export check of the JDK's default SSLSocketFactory: refused");
      }
   }

   // Sends the data and the MAC as one record, reads it back and checks its MAC
   private static void checkMac(byte[] data, byte[] mac, CipherSpec receiver) throws Exception {
      ByteArrayOutputStream wire = new ByteArrayOutputStream();
      // The receiver expects the MAC at the end of the fragment, right after the data.
      byte[] fragment = Arrays.copyOf(data, data.length + mac.length);
      System.arraycopy(mac, 0, fragment, data.length, mac.length);
      new RecordOutputStream(new RecordWriter(wire)).write(fragment);
      RecordInputStream record = new RecordInputStream();
      record.readRecord(new ByteArrayInputStream(wire.toByteArray()), System.out);
      try {
         // NULL_CIPHER leaves the bytes as they are, so this only checks and strips the MAC,
         // throwing BadPaddingException when it does not match.
         record.decryptRecord(receiver, CipherBox.NULL_CIPHER);
         System.out.println("MAC matches, fragment: " + new String(record.readAllBytes()));
      } catch (BadPaddingException e) {
         System.out.println("MAC refused: " + e);
      }
   }
}
