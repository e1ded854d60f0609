package com.ibm.jsse2;

final class JsseFlags {
   // FIPS mode is on when the system property com.ibm.jsse2.fips is true
   static boolean isFipsEnabled() {
      return Boolean.getBoolean("com.ibm.jsse2.fips");
   }
}
