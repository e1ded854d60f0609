/*
 * Collects handshake bytes into a RecordBuffer created with type byte 22 and hands the record to a
 * RecordWriter whenever it runs out of room or flush is called. The putIntN and putBytesN helpers
 * write big-endian integers and length-prefixed byte arrays. Before writing a whole integer, the
 * multi-byte helpers check that it fits in the remaining room.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

class HandshakeOutputStream extends OutputStream {
   private RecordWriter writer;
   RecordBuffer record = new RecordBuffer((byte)22);

   HandshakeOutputStream(ProtocolVersion version, ProtocolVersion helloVersion, HandshakeType handshakeType, RecordWriter writer) {
      this.record.setVersion(version);
      this.record.setHelloVersion(helloVersion);
      this.record.setHandshakeType(handshakeType);
      this.writer = writer;
   }

   void resetBuffer() {
      this.record.resetBuffer();
   }

   /**
    * Copies as much as the record can take. When the record has no room, it calls flush and loops
    * again without advancing, so progress depends on the flush freeing space.
    */
   public void write(byte[] data, int offset, int length) throws IOException {
      while(length > 0) {
         int chunk = Math.min(length, this.record.available());
         if (chunk == 0) {
            this.flush();
         } else {
            this.record.write(data, offset, chunk);
            offset += chunk;
            length -= chunk;
         }
      }

   }

   public void write(int value) throws IOException {
      if (this.record.available() < 1) {
         this.flush();
      }

      this.record.write(value);
   }

   /**
    * A failed write marks the writer as write-failed before rethrowing, so later writers can see
    * the failure.
    */
   public void flush() throws IOException {
      try {
         this.writer.writeRecord(this.record);
      } catch (IOException e) {
         this.writer.setWriteFailed(true);
         throw e;
      }
   }

   void putInt8(int value) throws IOException {
      this.record.write(value);
   }

   /**
    * Flushes first when fewer than two bytes of room remain, so the high and low bytes land in the
    * same record. The 24-bit and 32-bit helpers do the same for three and four bytes.
    */
   void putInt16(int value) throws IOException {
      if (this.record.available() < 2) {
         this.flush();
      }

      this.record.write(value >> 8);
      this.record.write(value);
   }

   void putInt24(int value) throws IOException {
      if (this.record.available() < 3) {
         this.flush();
      }

      this.record.write(value >> 16);
      this.record.write(value >> 8);
      this.record.write(value);
   }

   void putInt32(int value) throws IOException {
      if (this.record.available() < 4) {
         this.flush();
      }

      this.record.write(value >> 24);
      this.record.write(value >> 16);
      this.record.write(value >> 8);
      this.record.write(value);
   }

   /**
    * Writes a one-byte length and then the data, and a null array writes just a zero length. The
    * 16-bit and 24-bit variants use prefixes of two and three bytes.
    */
   void putBytes8(byte[] data) throws IOException {
      if (data == null) {
         this.putInt8(0);
      } else {
         this.putInt8(data.length);
         this.write(data, 0, data.length);
      }

   }

   void putBytes16(byte[] data) throws IOException {
      if (data == null) {
         this.putInt16(0);
      } else {
         this.putInt16(data.length);
         this.write(data, 0, data.length);
      }

   }

   void putBytes24(byte[] data) throws IOException {
      if (data == null) {
         this.putInt24(0);
      } else {
         this.putInt24(data.length);
         this.write(data, 0, data.length);
      }

   }
}
