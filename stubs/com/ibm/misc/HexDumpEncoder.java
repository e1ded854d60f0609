/*
 * Stand-in for the vendor's com.ibm.misc.HexDumpEncoder, which no package registry serves.
 * It has only the two members that com.ibm.jsse2 calls, and writes 16 bytes a line:
 * the offset, the bytes in hex and their printable characters.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {
   public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
      this.encodeBuffer(ByteBuffer.wrap(in.readAllBytes()), out);
   }

   public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
      StringBuilder text = new StringBuilder();
      for (int offset = 0; buffer.hasRemaining(); offset += 16) {
         byte[] line = new byte[Math.min(16, buffer.remaining())];
         buffer.get(line);
         text.append(String.format("%04x:", offset));
         for (byte b : line) {
            text.append(String.format(" %02x", b & 255));
         }
         text.append("   ".repeat(16 - line.length)).append("  ");
         for (byte b : line) {
            text.append(b >= 32 && b < 127 ? (char)b : '.');
         }
         text.append('\n');
      }
      out.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
   }
}
