/*
 * Checks that ExportControl.checkCipherSuites refuses, with a RuntimeException, the JDK's default
 * socket factory, server socket factory and engine, and lets through a server factory that offers
 * no suites. The first test then reads the private static suiteCheckCache by reflection to confirm
 * that the refusal was recorded as FALSE, keyed by the factory's supported suites as a list.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

class ExportControlTest {
   @Test
   void refusesTheJdkDefaultsAndKeepsTheAnswer() throws Exception {
      SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
      assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(factory));
      assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites((SSLServerSocketFactory)SSLServerSocketFactory.getDefault()));
      assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(SSLContext.getDefault().createSSLEngine()));

      // The field is private, so reflection with setAccessible is needed to read it.
      Field cache = ExportControl.class.getDeclaredField("suiteCheckCache");
      cache.setAccessible(true);
      // Arrays.asList compares by content, so a fresh list of the same suites finds the stored
      // entry.
      assertEquals(Boolean.FALSE, ((Map<?, ?>)cache.get(null)).get(Arrays.asList(factory.getSupportedCipherSuites())));
   }

   @Test
   void passesAFactoryWithNoSuite() {
      // Both suite lists are empty; the create methods return null because the check never calls
      // them.
      ExportControl.checkCipherSuites(new SSLServerSocketFactory() {
         public String[] getDefaultCipherSuites() { return new String[0]; }
         public String[] getSupportedCipherSuites() { return new String[0]; }
         public ServerSocket createServerSocket(int port) { return null; }
         public ServerSocket createServerSocket(int port, int backlog) { return null; }
         public ServerSocket createServerSocket(int port, int backlog, InetAddress address) { return null; }
      });
   }
}
