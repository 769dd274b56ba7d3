package org.solrivel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoHashUtilsTest {

    @Test
    public void encodesLocationAsTwelveCharacterGeohash() {
        assertEquals("u4pruydqqvj8", GeoHashUtils.encode(57.64911, 10.40744));
        assertEquals("r3gx2f77bn44", GeoHashUtils.encode(-33.8688, 151.2093));
    }
}
