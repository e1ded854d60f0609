package com.ibm.jsse2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Decides whether the cipher suites supported by a socket factory, server
 * socket factory or engine pass export control checks.
 */

public class ExportControl
{

    static final private HashSet<String> exportApprovedSuites;



    /**
     * A single global cache remembers whether or not a given list of cipher
     * suites passes export control checks.
     */
    static private Hashtable<List<String>, Boolean> suiteCheckCache = new Hashtable<List<String>, Boolean>(5);



    private static void log(String message) {
        if (debug != null && Debug.isOn(strings[8])) {
            System.out.println(message);
        }
    }

    private static final boolean isExportApproved(String[] suites)
    {
        log(strings[3]);
        if (suites==null || suites.length==0)
            return true;

        // If list is in the cache, we'll use the cached value
        List<String> suiteList = Arrays.asList(suites);
        Boolean cachedResult = suiteCheckCache.get(suiteList);

        if (cachedResult != null)
        {
            boolean cached = cachedResult.booleanValue();
            log(strings[6] + (cached ? "" : strings[0]) + strings[4]);
            return cached;
        }
        else
        {
            log(strings[7]);
            boolean result = true;
            for (int i=0; i < suites.length; i++) {
                if (!exportApprovedSuites.contains(suites[i].toUpperCase()))
                {
                    log(strings[1] + suites[i]);
                    result = false;
                }
            }

            synchronized (ExportControl.class)
            {
                suiteCheckCache.put(suiteList, result ? Boolean.TRUE : Boolean.FALSE);
            }

            log(strings[5] + (result ? "" : strings[0]) + strings[2]);
            return result;
        }
    }



    /**
     * @param   socketFactory   Cipher suites supported by this SSLSocketFactory
     *                          are checked to see if they are suitable for
     *                          export.
     *
     * @throws RuntimeException if any supported cipher suite is not on the
     *                          list of approved suites
     */
    public static final void checkCipherSuites(SSLSocketFactory socketFactory)
    {
        if (!isExportApproved(socketFactory.getSupportedCipherSuites()))
            throw new RuntimeException(strings[9]);
    }



    /**
     * @param   socketFactory   Cipher suites supported by this
     *                          SSLServerSocketFactory are checked to see if
     *                          they are suitable for export.
     *
     * @throws RuntimeException if any supported cipher suite is not on the
     *                          list of approved suites
     */
    public static final void checkCipherSuites(SSLServerSocketFactory socketFactory)
    {
        if (!isExportApproved(socketFactory.getSupportedCipherSuites()))
            throw new RuntimeException(strings[10]);
    }



    /**
     * @param   sslEngine   Cipher suites supported by this SSLEngine
     *                      are checked to see if they are suitable for export.
     *
     * @throws RuntimeException if any supported cipher suite is not on the
     *                          list of approved suites
     */
    public static final void checkCipherSuites(SSLEngine sslEngine)
    {
        if (!isExportApproved(sslEngine.getSupportedCipherSuites()))
            throw new RuntimeException(strings[11]);
    }


    private static final Debug debug;
    private static final String[] strings = new String[150];

    static {
        // Fill the string table, decoding each entry in turn
        String lookup = "";
        for (int i = 0; i < 150; i++) {
            strings[i] = unscrambleString(scrambleChars(lookup));
        }

        debug = Debug.getInstance(unscrambleString(scrambleChars("")));

        exportApprovedSuites = new HashSet<String>(Arrays.asList(new String[] {
                strings[124], strings[145], strings[24], strings[61],
                strings[80], strings[101], strings[121], strings[142],
                strings[21], strings[37], strings[55], strings[138],
                strings[18], strings[33], strings[52], strings[85],
                strings[106], strings[127], strings[148], strings[26],
                strings[43], strings[62], strings[81], strings[102],
                strings[122], strings[143], strings[23], strings[40],
                strings[58], strings[75], strings[98], strings[120],
                strings[141], strings[22], strings[38], strings[56],
                strings[74], strings[96], strings[115], strings[46],
                strings[66], strings[88], strings[109], strings[129],
                strings[95], strings[116], strings[135], strings[15],
                strings[28], strings[44], strings[64], strings[84],
                strings[105], strings[126], strings[147], strings[39],
                strings[57], strings[76], strings[97], strings[117],
                strings[136], strings[16], strings[31], strings[49],
                strings[69], strings[139], strings[19], strings[34],
                strings[53], strings[72], strings[93], strings[82],
                strings[103], strings[123], strings[144], strings[25],
                strings[41], strings[59], strings[78], strings[86],
                strings[107], strings[128], strings[149], strings[27],
                strings[51], strings[71], strings[92], strings[113],
                strings[133], strings[42], strings[60], strings[79],
                strings[100], strings[119], strings[140], strings[20],
                strings[36], strings[63], strings[83], strings[104],
                strings[125], strings[146], strings[35], strings[54],
                strings[73], strings[94], strings[114], strings[134],
                strings[14], strings[30], strings[48], strings[68],
                strings[90], strings[111], strings[131], strings[77],
                strings[99], strings[118], strings[137], strings[17],
                strings[32], strings[50], strings[70], strings[91],
                strings[112], strings[132], strings[13], strings[29],
                strings[47], strings[67], strings[89], strings[110],
                strings[130], strings[12], strings[45], strings[65],
                strings[87], strings[108]
        }));
    }

    // Only a single-character string has its first character masked
    private static char[] scrambleChars(String s) {
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] = (char)(chars[0] ^ 0x50);
        return chars;
    }

    // Each character is masked with a key that repeats every five positions
    private static String unscrambleString(char[] chars) {
        int i = 0;
        int len = chars.length;
        while (i < len) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            ++i;
        }
        return (new String(chars)).intern();
    }
}
