/*
 * Checks FileSizeUtils.formatFileSize units and rounding, in the default locale and then in
 * German.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FileSizeUtilsTest {
    @Test
    public void formatsSizesWithUnitsInTheAppLocale() {
        Context c = RuntimeEnvironment.getApplication();
        // Zero and negative sizes give the fallback text and 1023 stays in bytes. 1536 is 1.5 KB,
        // one byte under 1 MiB rounds up to 1.0 MB, and 2048 GiB stays in GB, the largest unit.
        assertEquals("none|none|1023 B|1.5 KB|1.0 MB|2048.0 GB", FileSizeUtils.formatFileSize(c, 0, "none") + "|"
                + FileSizeUtils.formatFileSize(c, -1, "none") + "|" + FileSizeUtils.formatFileSize(c, 1023) + "|"
                + FileSizeUtils.formatFileSize(c, 1536) + "|" + FileSizeUtils.formatFileSize(c, (1 << 20) - 1) + "|"
                + FileSizeUtils.formatFileSize(c, 2048L << 30));
        RuntimeEnvironment.setQualifiers("de");
        // Switching the qualifiers to German changes the decimal point to a comma.
        assertEquals("1,5 KB", FileSizeUtils.formatFileSize(c, 1536));
    }
}
