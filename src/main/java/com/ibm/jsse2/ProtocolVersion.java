/*
 * Version constants are compared by their int value, for example TLS10 is 0x0301, split into major
 * 3 and minor 1. valueOf maps two wire bytes back to a known constant when one matches and
 * otherwise builds a fresh instance with an "Unknown-" name.
 */
package com.ibm.jsse2;

// An SSL/TLS protocol version: value is major << 8 | minor.
final class ProtocolVersion {
   static final ProtocolVersion SSL20Hello = new ProtocolVersion(0x0002, "SSLv2Hello");
   static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");
   static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
   static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");
   static final ProtocolVersion MIN = SSL30;
   static final ProtocolVersion MAX = TLS12;
   static final ProtocolVersion DEFAULT = TLS10;
   private static final ProtocolVersion[] KNOWN = {SSL20Hello, SSL30, TLS10, TLS12};
   final int value;
   final byte major;
   final byte minor;
   final String name;

   private ProtocolVersion(int value, String name) {
      this.value = value;
      // 0x0303 gives major 3 and minor 3; SSL20Hello's 0x0002 gives 0 and 2.
      this.major = (byte)(value >>> 8);
      this.minor = (byte)value;
      this.name = name;
   }

   static ProtocolVersion valueOf(byte major, byte minor) {
      // Masking with 255 keeps bytes of 0x80 and above from sign-extending.
      int value = (major & 255) << 8 | minor & 255;
      for (ProtocolVersion known : KNOWN) {
         if (known.value == value) {
            return known;
         }
      }
      // For 3, 4 this gives "Unknown-3.4"; each call makes a new object, so compare such versions
      // by value, not identity.
      return new ProtocolVersion(value, "Unknown-" + (major & 255) + "." + (minor & 255));
   }

   public String toString() {
      return this.name;
   }
}
