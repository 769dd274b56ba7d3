/*
 * Encodes a latitude and longitude as a 12-character geohash. The encoder repeatedly halves a
 * longitude range and a latitude range, taking turns between them and recording one bit per
 * halving. Every five bits index one character of the 32-character alphabet.
 */
package org.solrivel;

public class GeoHashUtils {

    /**
     * Geohash base32 alphabet; a 5-bit value from 0 to 31 picks one character.
     */
    private static final char[] a = {'0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'm',
        'n', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
    private static int b = 12;
    /**
     * Masks for the five bits of one character, most significant bit first.
     */
    private static int[] c = {16, 8, 4, 2, 1};

    public static String encode(double lat, double lon) {
        StringBuffer geoHash = new StringBuffer();
        double[] latRange = {-90.0, 90.0};
        double[] lonRange = {-180.0, 180.0};
        int charIndex = 0;
        int bit = 0;
        boolean even = true;

        // Bits alternate between longitude and latitude; every 5 bits form one base32 character.
        while (geoHash.length() < b) {
            if (even) {
                double mid = (lonRange[0] + lonRange[1]) / 2;
                // Because the test is strictly greater-than, a value equal to the midpoint goes to
                // the lower half.
                if (lon > mid) {
                    charIndex |= c[bit];
                    lonRange[0] = mid;
                } else {
                    lonRange[1] = mid;
                }
            } else {
                double mid = (latRange[0] + latRange[1]) / 2;
                if (lat > mid) {
                    charIndex |= c[bit];
                    latRange[0] = mid;
                } else {
                    latRange[1] = mid;
                }
            }
            even = !even;
            // Example for (0,0): the bits are lon 0, lat 0, lon 1, lat 1, lon 1, which give
            // 4+2+1=7, so the first character is '7'.
            if (bit < 4) {
                bit++;
            } else {
                geoHash.append(a[charIndex]);
                bit = 0;
                charIndex = 0;
            }
        }

        return geoHash.toString();
    }
}
