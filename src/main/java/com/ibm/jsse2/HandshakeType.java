package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

// Keeps every handshake byte sent or received, in order.
class HandshakeType extends ByteArrayOutputStream {
   void update(byte[] data, int offset, int length) {
      this.write(data, offset, length);
   }
}
