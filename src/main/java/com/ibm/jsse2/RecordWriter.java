/*
 * Frames each RecordBuffer as a five-byte header followed by its fragment onto one output stream,
 * and afterwards copies handshake fragments into the buffer's HandshakeType sink. Two flags hold
 * the writer's state: handleException marks it failed and rethrows, closeInternal marks it closed,
 * and checkWrite then refuses use in either state.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

import javax.net.ssl.SSLException;

// Writes outbound records to a stream.
final class RecordWriter {
   private final OutputStream out;
   private boolean writeFailed;
   private boolean closed;

   RecordWriter(OutputStream out) {
      this.out = out;
   }

   // Writes what the buffer holds as one record, a ClientHello under the hello version, and empties the buffer
   synchronized void writeRecord(RecordBuffer record) throws IOException {
      byte[] fragment = record.toByteArray();
      // An empty buffer sends nothing, not even a header.
      if (fragment.length == 0) {
         return;
      }

      boolean handshake = record.contentType == 22;
      // A handshake fragment starting with 1 is a ClientHello; with version TLS12 and hello
      // version TLS10 its header reads 22, 3, 1.
      ProtocolVersion version = handshake && fragment[0] == 1 && record.helloVersion != null ? record.helloVersion : record.version;
      // The length goes big-endian in two bytes; 16384 becomes 0x40, 0x00.
      this.out.write(new byte[]{record.contentType, version.major, version.minor, (byte)(fragment.length >> 8), (byte)fragment.length});
      this.out.write(fragment);
      this.out.flush();
      // The sink is updated only after the stream write returned, so a failed write adds nothing
      // to it.
      if (handshake && record.handshakeType != null) {
         record.handshakeType.update(fragment, 0, fragment.length);
      }

      record.resetBuffer();
   }

   void checkWrite() throws IOException {
      if (this.closed) {
         throw new IOException("Record writer is closed");
      } else if (this.writeFailed) {
         throw new IOException("An earlier write failed");
      }
   }

   void setWriteFailed(boolean writeFailed) {
      this.writeFailed = writeFailed;
   }

   void handleException(Exception e) throws IOException {
      this.writeFailed = true;
      if (e instanceof IOException) {
         throw (IOException)e;
      }
      // Other exceptions are wrapped in SSLException, an IOException, keeping the original as
      // cause.
      throw new SSLException(e.toString(), e);
   }

   void closeInternal() throws IOException {
      this.closed = true;
      this.out.close();
   }
}
