/*
 * Checks that ApplicationInfo equality and its hash code follow the label and the component's
 * class name. Two entries that differ only in package or intent flags must compare equal.
 */
package com.daldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationInfoTest {

    /**
     * Every entry gets its component and flags through setComponentIntent in the same way, so the
     * cases below differ only in their arguments.
     */
    private static ApplicationInfo entry(String label, String pkg, String cls, int flags) {
        ApplicationInfo info = new ApplicationInfo();
        info.label = label;
        info.setComponentIntent(new ComponentName(pkg, cls), flags);
        return info;
    }

    @Test
    public void equalLabelAndClassGiveEqualEntriesWhateverThePackageAndFlags() {
        ApplicationInfo a = entry("TV", "com.a", "com.x.Main", 0);
        ApplicationInfo b = entry("TV", "com.b", "com.x.Main", 0x10000000);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, entry("Radio", "com.a", "com.x.Main", 0));
        assertNotEquals(a, entry("TV", "com.a", "com.x.Other", 0));
    }
}
