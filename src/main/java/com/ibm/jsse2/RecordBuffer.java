/*
 * Accumulates the bytes of one outbound record and carries the content type, record version,
 * optional hello version and handshake sink that RecordWriter reads when it frames and sends it.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

// The fragment of one outbound record, up to 16384 bytes, with what its header needs.
final class RecordBuffer extends ByteArrayOutputStream {
   final byte contentType;
   /**
    * Records go out as TLS10 until setVersion changes this.
    */
   ProtocolVersion version = ProtocolVersion.DEFAULT;
   ProtocolVersion helloVersion;
   HandshakeType handshakeType;

   RecordBuffer(byte contentType) {
      super(16384);
      this.contentType = contentType;
   }

   /**
    * Room left before 16384 bytes; a buffer holding 100 bytes reports 16284.
    */
   int available() {
      return 16384 - this.count;
   }

   void resetBuffer() {
      this.reset();
   }

   void setVersion(ProtocolVersion version) {
      this.version = version;
   }

   void setHelloVersion(ProtocolVersion helloVersion) {
      this.helloVersion = helloVersion;
   }

   void setHandshakeType(HandshakeType handshakeType) {
      this.handshakeType = handshakeType;
   }
}
