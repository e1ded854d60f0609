/*
 * Carries application data: each write fills a RecordBuffer created with type byte 23 and sends it
 * through the RecordWriter, one record per filled buffer. All methods synchronise on the stream,
 * so the buffer and the shared one-byte array are never filled by two threads at once.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

class RecordOutputStream extends OutputStream {
   private RecordWriter writer;
   RecordBuffer record;
   private final byte[] oneByte = new byte[1];

   RecordOutputStream(RecordWriter writer) {
      this.record = new RecordBuffer((byte)23);
      this.writer = writer;
   }

   public synchronized void write(byte[] data, int offset, int length) throws IOException {
      // Bounds are checked before anything is buffered, and checkWrite runs before the first
      // record and again after each one is sent.
      Objects.checkFromIndexSize(offset, length, data.length);
      this.writer.checkWrite();

      try {
         // Each pass fills the record and sends it, so large writes split across several records.
         // A zero-length write still sends one record.
         do {
            int chunk = Math.min(length, this.record.available());
            if (chunk > 0) {
               this.record.write(data, offset, chunk);
               offset += chunk;
               length -= chunk;
            }

            this.writer.writeRecord(this.record);

            this.writer.checkWrite();
         } while (length > 0);
      } catch (Exception e) {
         this.writer.handleException(e);
      }
   }

   public synchronized void write(int value) throws IOException {
      // The shared oneByte array is guarded by the same lock as the array write it calls.
      this.oneByte[0] = (byte)value;
      this.write(this.oneByte, 0, 1);
   }

   public synchronized void close() throws IOException {
      this.writer.closeInternal();
   }
}
