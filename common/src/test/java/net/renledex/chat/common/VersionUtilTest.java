/*
 * isOutdated compares dot-separated parts as numbers, so 1.9 is older than 1.10, and a
 * -1.21-SNAPSHOT suffix does not stop 26.2 being older than 26.3. 1.0 is older than 1.0.1 but
 * 1.0.0 is not older than 1.0, and a blank or null version gives false.
 */
package net.renledex.chat.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionUtilTest {

    @Test
    void comparesVersionPartsNumerically() {
        assertTrue(VersionUtil.isOutdated("26.2-1.21-SNAPSHOT", "26.3-1.21"));
        assertTrue(VersionUtil.isOutdated("1.9", "1.10"));
        assertTrue(VersionUtil.isOutdated("1.0", "1.0.1"));
        assertFalse(VersionUtil.isOutdated("1.10", "1.9"));
        assertFalse(VersionUtil.isOutdated("1.0.0", "1.0"));
        assertFalse(VersionUtil.isOutdated("1.0", " "));
        assertFalse(VersionUtil.isOutdated(null, "1.0"));
    }
}
