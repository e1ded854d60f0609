package com.ibm.jsse2;

// Debug output, switched on by the options listed in the javax.net.debug system property.
final class Debug {
   static Debug getInstance(String option) {
      return isOn(option) ? new Debug() : null;
   }

   static boolean isOn(String option) {
      String options = System.getProperty("javax.net.debug");
      return options != null && (options.contains("all") || options.contains(option));
   }
}
