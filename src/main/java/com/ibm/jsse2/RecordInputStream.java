/*
 * Reads one SSL/TLS record at a time from a stream into the inherited buffer, where bytes 0–4 hold
 * the record header (type, version, length) and pos/count frame the fragment after it. readRecord
 * fills in the header and then the body. While firstRecord is false it also accepts an SSLv2
 * client hello and rewrites it in place as a TLS handshake record. decryptRecord decrypts and
 * MAC-checks the fragment in place, and callers read from pos. consume, flushPending and append
 * forward consumed bytes to the HandshakeType sink through deliver. bytesRead keeps read progress
 * between calls, so a read cut off by an exception from the stream resumes on the next call.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

class RecordInputStream extends ByteArrayInputStream implements RecordSource {
   private HandshakeType sink;
   /**
    * Once true, every later record is read as TLS; resetFirstRecord clears it so the next record
    * is again checked for SSLv2 form.
    */
   boolean firstRecord;
   /**
    * Index up to which bytes have been handed to the sink; bytes from flushed to pos were read but
    * not yet delivered.
    */
   private int flushed;
   private boolean closed;
   private boolean enabled;
   private ProtocolVersion version;
   /**
    * Bytes of the current record, header included, already taken from the stream; reset to 0 when
    * a record completes or a read falls short.
    */
   private int bytesRead;
   static final Debug debug = Debug.getInstance(decodeString(decodeChars("")));
   private static final byte[] emptyBytes = new byte[]{};
   private static final String[] strings;

   static {
      // Messages and debug labels are built once here and looked up by index elsewhere.
      strings = new String[]{decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))};
   }

   RecordInputStream() {
      super(new byte[16665]);
      this.setVersion(ProtocolVersion.DEFAULT);
      // pos and count start at 5, just past the header slot, so no fragment bytes are available
      // until a record is read.
      this.pos = 5;
      this.count = 5;
      this.flushed = this.count;
      this.bytesRead = 0;
   }

   void setVersion(ProtocolVersion ver) {
      this.version = ver;
   }

   ProtocolVersion getVersion() {
      return this.version;
   }

   void resetFirstRecord() {
      this.firstRecord = false;
   }

   boolean isEnabled() {
      return this.enabled;
   }

   void setEnabled(boolean val) {
      this.enabled = val;
   }

   byte getContentType() {
      return this.buf[0];
   }

   void setSink(HandshakeType sink) {
      this.sink = sink;
   }

   HandshakeType getSink() {
      return this.sink;
   }

   /**
    * Errors from the length check on the non-null cipher path are thrown at once. Decrypt, length
    * and MAC failures after that are only saved, so the MAC is computed before any saved error is
    * thrown. The first saved error wins.
    */
   void decryptRecord(CipherSpec spec, CipherBox cipher) throws BadPaddingException {
      BadPaddingException savedException = null;
      int macSize = spec.getMacLength();
      int encFragSize = this.count - 5;
      if (!cipher.isNullCipher()) {
         if (!cipher.isValidLength(macSize, encFragSize)) {
            throw new BadPaddingException(strings[1]);
         }

         try {
            this.count = 5 + cipher.decrypt(this.buf, 5, encFragSize, macSize);
         } catch (BadPaddingException e) {
            savedException = e;
         }
      }

      if (macSize != 0) {
         // Negative when decryption left fewer bytes than a MAC; e.g. encFragSize 48, macSize 20,
         // decrypt returning 10 gives count 15 and fragLen -10, replaced below by 48 - 20 = 28 so
         // the MAC still runs over a full-length range.
         int fragLen = this.count - macSize - 5;
         if (fragLen < 0) {
            if (savedException == null) {
               savedException = new BadPaddingException(strings[3]);
            }

            fragLen = encFragSize - macSize;
         }

         this.count -= macSize;
         boolean checkFailed = checkMac(this.getContentType(), this.buf, 5, fragLen, spec, false);
         if (checkFailed && savedException == null) {
            savedException = new BadPaddingException(strings[0]);
         }

         if (cipher.isBlockMode()) {
            // For block ciphers an extra calcOnly MAC is computed over paddingSize bytes from
            // offset 0; its result is ignored.
            int paddingSize = sizeDelta(spec, encFragSize, fragLen);
            if (paddingSize > this.buf.length) {
               throw new RuntimeException(strings[2]);
            }

            checkMac(this.getContentType(), this.buf, 0, paddingSize, spec, true);
         }
      }

      if (savedException != null) {
         throw savedException;
      }
   }

   /**
    * Returns true when the MAC in the fragment, which sits right after the content, does not match
    * the computed one. A null or wrongly sized computed MAC raises a RuntimeException instead of a
    * result.
    */
   static boolean checkMac(byte type, byte[] fragment, int contentOffset, int contentLen, CipherSpec cspec, boolean calcOnly) {
      int macOffset = contentOffset + contentLen;
      int macSize = cspec.getMacLength();
      byte[] macData = cspec.computeMac(type, fragment, contentOffset, contentLen, calcOnly);
      if (macData != null && macSize == macData.length) {
         int[] compareBytes = compareBytes(fragment, macOffset, macData);
         return compareBytes[0] != 0;
      } else {
         throw new RuntimeException(strings[5]);
      }
   }

   /**
    * Walks every byte without stopping early and returns {mismatches, matches}; e.g. a 20-byte MAC
    * with one differing byte gives {1, 19}, which checkMac reports as failed.
    */
   private static int[] compareBytes(byte[] recordMacdata, int macoffset, byte[] macData) {
      int[] bytediff = new int[]{0, 0};

      for(int i = 0; i < macData.length; ++i) {
         if (recordMacdata[macoffset + i] != macData[i]) {
            bytediff[0]++;
         } else {
            bytediff[1]++;
         }
      }

      return bytediff;
   }

   /**
    * Counts how many more cipher blocks the incoming length needs than the adjusted length, using
    * floating-point ceiling division. E.g. blockSize 16 and ivSize 16 give adjust 13; lengths 64
    * and 28 give ceil(77/16)=5 and ceil(41/16)=3, so the result is 1 + 2*16 = 33, since the
    * multiply binds before the add.
    */
   static int sizeDelta(CipherSpec cspec, int incomingRecordLen, int recordadjust) {
      int blockSize = cspec.getBlockSize();
      int ivSize = cspec.getIvSize();
      double incomingAdjust = 13 - (blockSize - ivSize);
      double incomingNumPadBlocks = Math.ceil((incomingRecordLen + incomingAdjust) / blockSize);
      double recordNumPadBlocks = Math.ceil((recordadjust + incomingAdjust) / blockSize);
      double diff = incomingNumPadBlocks - recordNumPadBlocks;
      return 1 + (int)diff * cspec.getBlockSize();
   }

   void consume(int len) {
      if (len > 0) {
         this.pos += len;
         // Moving flushed along with pos means bytes skipped here are never delivered to the sink
         // by flushPending.
         this.flushed = this.pos;
      }

   }

   void flushPending() {
      // Bytes taken by read() advance pos but not flushed; this hands that gap to the sink once
      // and then closes it.
      int avail = this.pos - this.flushed;
      if (avail > 0) {
         this.deliver(this.buf, this.flushed, avail);
         this.flushed = this.pos;
      }

   }

   private void deliver(byte[] buf, int offset, int len) {
      if (debug != null && Debug.isOn(strings[24])) {
         try {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[25] + len);
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            hd.encodeBuffer(new ByteArrayInputStream(buf, offset, len), bOut);
            System.out.println(bOut.toString(strings[6]));
         } catch (IOException e) {
         }
      }

      // The sink must be set before any delivery, or this call fails on null.
      this.sink.update(buf, offset, len);
   }

   void append(RecordInputStream append) throws IOException {
      // Pending bytes are delivered first, because the compaction below moves data and resets
      // flushed.
      this.flushPending();
      if (this.pos > 5) {
         int remain = this.count - this.pos;
         if (remain != 0) {
            // Unread bytes are slid down to offset 5 so the header slot stays at the front.
            System.arraycopy(this.buf, this.pos, this.buf, 5, remain);
         }

         this.pos = 5;
         this.flushed = this.pos;
         this.count = 5 + remain;
      }

      int appendEnd = append.available() + this.count;
      if (this.buf.length < appendEnd) {
         byte[] newBuf = new byte[appendEnd];
         System.arraycopy(this.buf, 0, newBuf, 0, this.count);
         this.buf = newBuf;
      }

      // Copies all of the other stream's unread bytes after this one's, so count grows by
      // append.available().
      System.arraycopy(append.buf, append.pos, this.buf, this.count, appendEnd - this.count);
      this.count = appendEnd;
      int appendFlush = append.flushed - append.pos;
      // pos must be exactly 5 here; after close it is 0, which ends in this exception.
      if (this.pos != 5) {
         throw new SSLProtocolException(strings[14]);
      } else {
         this.flushed += appendFlush;
         // Marks the other stream as fully read so its bytes are not used twice.
         append.pos = append.count;
      }
   }

   @Override
   public void close() {
      // Clearing pos and count empties the stream, and closed makes readRecord a no-op from then
      // on.
      this.enabled = false;
      this.closed = true;
      this.mark = 0;
      this.pos = 0;
      this.count = 0;
   }

   /**
    * Loops until len bytes arrive and returns a negative read result as soon as the stream reports
    * end. Each chunk is added to bytesRead right away, so progress survives an exception thrown by
    * a later read.
    */
   private int readFully(InputStream s, byte[] buf, int offset, int len) throws IOException {
      int got = 0;
      while (got < len) {
         int r = s.read(buf, offset + got, len - got);
         if (r < 0) {
            return r;
         }

         if (debug != null && Debug.isOn(strings[8])) {
            try {
               HexDumpEncoder hd = new HexDumpEncoder();
               ByteBuffer bb = ByteBuffer.wrap(buf, offset + got, r);
               System.out.println(strings[7] + bb.remaining());
               ByteArrayOutputStream bOut = new ByteArrayOutputStream();
               hd.encodeBuffer(bb, bOut);
               System.out.println(bOut.toString(strings[6]));
            } catch (IOException e) {
            }
         }

         got += r;
         this.bytesRead += r;
      }

      return got;
   }

   void readRecord(InputStream s, OutputStream tlsDebug) throws IOException {
      if (!this.closed) {
         // Only the missing part of the 5-byte header is read, continuing from bytesRead.
         if (this.bytesRead < 5) {
            int br = this.readFully(s, this.buf, this.bytesRead, 5 - this.bytesRead);
            if (br == -1) {
               throw new EOFException(strings[16]);
            }

            if (br == -2) {
               this.bytesRead = 0;
               throw (SSLException)(new SSLException("")).initCause(new BufferUnderflowException());
            }

            // A header still short after readFully, i.e. the stream's end arrived after some
            // bytes, is a protocol error reporting the count just read.
            if (this.bytesRead != 5) {
               throw new SSLProtocolException(strings[15] + br);
            }

            this.pos = 5;
            this.count = 5;
            this.flushed = this.pos;
         }

         // Until the first record has been seen, it may still be in SSLv2 format.
         if (!this.firstRecord) {
            // Content types 20–23 are the TLS change_cipher_spec, alert, handshake and
            // application_data types; any other first byte is taken as an SSLv2 header.
            this.firstRecord = true;
            if (this.buf[0] >= 20 && this.buf[0] <= 23) {
               this.readTlsRecord(s, tlsDebug);
            } else {
               this.readV2Record(s, tlsDebug);
            }
         } else {
            this.readTlsRecord(s, tlsDebug);
         }
      }

   }

   /**
    * Rejects versions below MIN or with a major number above MAX's, compared as unsigned bytes.
    * The one exception is SSL20Hello when supportsV2SSL is true.
    */
   static void checkVersion(ProtocolVersion v, boolean supportsV2SSL) throws SSLException {
      if ((v.value < ProtocolVersion.MIN.value || (v.major & 255) > (ProtocolVersion.MAX.major & 255)) && (!supportsV2SSL || v.value != ProtocolVersion.SSL20Hello.value)) {
         throw new SSLException(strings[4] + v);
      }
   }

   private void readTlsRecord(InputStream s, OutputStream tlsDebug) throws IOException {
      ProtocolVersion v = ProtocolVersion.valueOf(this.buf[1], this.buf[2]);
      checkVersion(v, false);
      // Body length is the big-endian value of header bytes 3 and 4; e.g. 0x01 0x00 gives 256.
      int len = ((this.buf[3] & 255) << 8) + (this.buf[4] & 255);
      if (len >= 0 && len <= 32767) {
         // Grows the buffer to fit the record, keeping only the 5 header bytes.
         if (len > this.buf.length - 5) {
            byte[] newBuf = new byte[len + 5];
            System.arraycopy(this.buf, 0, newBuf, 0, 5);
            this.buf = newBuf;
         }

         if (this.bytesRead < len + 5) {
            this.readFully(s, this.buf, this.bytesRead, len + 5 - this.bytesRead);
            if (this.bytesRead - 5 != len) {
               SSLException ssle1 = new SSLException(strings[16]);
               // Too few bytes means the stream ended early: progress is reset and the error
               // carries a BufferUnderflowException cause; any other mismatch is thrown without
               // one.
               if (this.bytesRead - 5 < len) {
                  this.bytesRead = 0;
                  throw (SSLException)ssle1.initCause(new BufferUnderflowException());
               }

               throw ssle1;
            }
         }

         if (this.bytesRead >= len + 5) {
            // count now spans the whole record, so available() equals the body length, and
            // bytesRead is cleared for the next header.
            this.count = len + 5;
            this.bytesRead = 0;
         }

         if (debug != null && Debug.isOn(strings[23])) {
            if (this.count < 0 || this.count > 16660) {
               System.out.println(Thread.currentThread().getName() + strings[19] + strings[21] + this.count);
            }

            System.out.println(Thread.currentThread().getName() + strings[17] + v + " " + contentTypeName(this.getContentType()) + strings[22] + this.available());
         }

      } else {
         throw new SSLProtocolException(strings[18] + len + strings[20] + this.buf.length);
      }
   }

   private void readV2Record(InputStream s, OutputStream tlsDebug) throws IOException {
      // A set high bit marks the two-byte SSLv2 length form; byte 2 is the message type, and 1 is
      // the SSLv2 client hello. Bytes 3 and 4 then hold its version.
      if ((this.buf[0] & 128) != 0 && this.buf[2] == 1) {
         if (ProtocolVersion.valueOf(this.buf[3], this.buf[4]) == ProtocolVersion.SSL20Hello) {
            try {
               tlsDebug.write(emptyBytes);
               tlsDebug.flush();
            } catch (Exception e) {
            }

            throw new SSLException(strings[27]);
         }

         // The 15-bit length also counted the type and version bytes already in buf[2..4], hence
         // the minus 3; e.g. 0x80 0x2e gives 46 - 3 = 43 bytes still to read.
         int len = ((this.buf[0] & 127) << 8) + (this.buf[1] & 255) - 3;
         if (len < 0) {
            throw new SSLProtocolException(strings[29]);
         }

         byte[] newBuf = new byte[len];
         if (this.bytesRead < len + 5) {
            // The rest of the message goes into newBuf, at an offset that accounts for the 5 bytes
            // already in buf.
            int want = this.readFully(s, newBuf, this.bytesRead - 5, len + 5 - this.bytesRead);
            if (want == -1) {
               throw new EOFException(strings[16]);
            }

            if (want == -2) {
               this.bytesRead = 0;
               throw (SSLException)(new SSLException("")).initCause(new BufferUnderflowException());
            }

            if (this.bytesRead - 5 != len) {
               throw new SSLProtocolException(strings[29]);
            }

            this.bytesRead = 0;
         }

         // The SSLv2 bytes are delivered to the sink as received, message type and version first
         // and then the body, before the buffer is rewritten as TLS.
         this.deliver(this.buf, 2, 3);
         this.deliver(newBuf, 0, newBuf.length);
         this.convertV2Hello(newBuf);
         // The converted record is marked delivered, so the same bytes do not reach the sink a
         // second time.
         this.flushed = this.count;
         if (debug != null && Debug.isOn(strings[23])) {
            System.out.println(Thread.currentThread().getName() + strings[31] + contentTypeName(this.getContentType()) + strings[28] + this.available());
         }
      } else if ((this.buf[0] & 128) != 0 && this.buf[2] == 4) {
         throw new SSLException(strings[30]);
      } else {
         for(int i = 0; i < emptyBytes.length; ++i) {
            if (this.buf[i] != emptyBytes[i]) {
               throw new SSLException(strings[26]);
            }
         }

         throw new SSLException(strings[30]);
      }
   }

   /**
    * csData holds three big-endian two-byte lengths (cipher specs, session id, challenge) followed
    * by those fields in that order. Specs must come in 3-byte units, and the id is at most 32
    * bytes. The result is a TLS handshake record holding a ClientHello.
    */
   private void convertV2Hello(byte[] csData) throws SSLException {
      if (csData.length < 6) {
         throw new SSLProtocolException(strings[29]);
      }

      int specLen = ((csData[0] & 255) << 8) + (csData[1] & 255);
      int idLen = ((csData[2] & 255) << 8) + (csData[3] & 255);
      int challengeLen = ((csData[4] & 255) << 8) + (csData[5] & 255);
      if (specLen % 3 != 0 || idLen > 32 || 6 + specLen + idLen + challengeLen > csData.length) {
         throw new SSLProtocolException(strings[29]);
      }

      // Worst-case size: 11 header bytes, a 32-byte random, the id with its length byte, every
      // spec kept as 2 bytes with a 2-byte length, and 2 compression bytes.
      int needed = 11 + 32 + 1 + idLen + 2 + (specLen / 3) * 2 + 2;
      if (this.buf.length < needed) {
         byte[] newBuf = new byte[needed];
         System.arraycopy(this.buf, 0, newBuf, 0, this.buf.length);
         this.buf = newBuf;
      }

      // Type 22 marks a handshake record, and byte 5 value 1 a ClientHello. The client version in
      // bytes 3–4 is copied to the record version in bytes 1–2 and to the hello version in bytes
      // 9–10 before bytes 3–4 are overwritten with the length.
      this.buf[0] = 22;
      this.buf[1] = this.buf[3];
      this.buf[2] = this.buf[4];
      this.buf[5] = 1;
      this.buf[9] = this.buf[1];
      this.buf[10] = this.buf[2];
      this.count = 11;
      int cipherSpecLen = ((csData[0] & 255) << 8) + (csData[1] & 255);
      int sessionIdLen = ((csData[2] & 255) << 8) + (csData[3] & 255);
      int nonceLen = ((csData[4] & 255) << 8) + (csData[5] & 255);
      int csOffset = 6 + cipherSpecLen + sessionIdLen;
      // The 32-byte random is the challenge left-padded with zeros, or its last 32 bytes when
      // longer; e.g. a 16-byte challenge gives 16 zeros then the challenge.
      if (nonceLen < 32) {
         for(int i = 0; i < 32 - nonceLen; ++i) {
            this.buf[this.count++] = 0;
         }

         System.arraycopy(csData, csOffset, this.buf, this.count, nonceLen);
         this.count += nonceLen;
      } else {
         System.arraycopy(csData, csOffset + (nonceLen - 32), this.buf, this.count, 32);
         this.count += 32;
      }

      // Offsets are found by stepping back from the challenge: the id starts at 6 + cipherSpecLen
      // and the specs at 6.
      int sessionIdOffset = csOffset - sessionIdLen;
      this.buf[this.count++] = (byte)sessionIdLen;
      System.arraycopy(csData, sessionIdOffset, this.buf, this.count, sessionIdLen);
      this.count += sessionIdLen;
      int cipherSpecOffset = sessionIdOffset - cipherSpecLen;
      // Two bytes are left free for the suite-list length, which is only known after the loop.
      int out = this.count + 2;

      // Only SSLv2 cipher specs with a leading zero byte map to two-byte suites.
      for(int i = 0; i < cipherSpecLen; i += 3) {
         // E.g. specs 00 00 2F and 07 00 C0 yield just 00 2F, so suitesLen is 2.
         if (csData[cipherSpecOffset + i] == 0) {
            this.buf[out++] = csData[cipherSpecOffset + i + 1];
            this.buf[out++] = csData[cipherSpecOffset + i + 2];
         }
      }

      int suitesLen = out - (this.count + 2);
      this.buf[this.count++] = (byte)(suitesLen >>> 8);
      this.buf[this.count++] = (byte)suitesLen;
      this.count += suitesLen;
      // One compression method, the null method 0.
      this.buf[this.count++] = 1;
      this.buf[this.count++] = 0;
      // The record length excludes the 5-byte header, and the 3-byte handshake length also
      // excludes the 4-byte handshake header.
      this.buf[3] = (byte)(this.count - 5 >>> 8);
      this.buf[4] = (byte)(this.count - 5);
      this.buf[6] = 0;
      this.buf[7] = (byte)(this.count - 5 - 4 >>> 8);
      this.buf[8] = (byte)(this.count - 5 - 4);
      this.pos = 5;
   }

   /**
    * Gives a label from strings for each of the four TLS content types, and a prefix followed by
    * the number for any other type.
    */
   static String contentTypeName(int type) {
      switch(type) {
      case 20:
         return strings[11];
      case 21:
         return strings[13];
      case 22:
         return strings[10];
      case 23:
         return strings[12];
      default:
         return strings[9] + type;
      }
   }

   boolean hasRoomFor(int len, CipherSpec cipherSpec) {
      // The payload is count minus the header and the MAC. E.g. count 105 with a 20-byte MAC gives
      // 80, so len 50 is true and len 80 is false; len must also be under 16384.
      int msgLen = this.count - 5 - cipherSpec.getMacLength();
      if (msgLen > len) {
         if (len < 16384) {
            return true;
         }
      }

      return false;
   }

   // A single-character string gets an extra mask on its character.
   private static char[] decodeChars(String emit) {
      char[] charArray = emit.toCharArray();
      int length;
      do {
         length = charArray.length;
         if (length != 1) {
            return charArray;
         }
      } while(length == 0);

      charArray[0] ^= 95;
      return charArray;
   }

   /**
    * XORs each character in place with a key chosen by its index modulo 5, then returns the
    * interned string.
    */
   private static String decodeString(char[] charArray) {
      int i = 0;
      while(i < charArray.length) {
         int key;
         switch(i % 5) {
         case 0:
            key = 82;
            break;
         case 1:
            key = 98;
            break;
         case 2:
            key = 102;
            break;
         case 3:
            key = 41;
            break;
         default:
            key = 95;
         }

         charArray[i] = (char)(charArray[i] ^ key);
         ++i;
      }

      return new String(charArray).intern();
   }
}
