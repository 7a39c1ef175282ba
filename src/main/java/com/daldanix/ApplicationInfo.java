/*
 * Holds one launchable app entry: a label, an icon and an intent that opens a given component as a
 * main launcher activity, with the given flags replacing any others. Entries are equal when their
 * labels match and their intents target the same component class name. hashCode mixes those same
 * two values, so hashed collections agree with equals.
 */
package com.daldanix;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

class ApplicationInfo {
    CharSequence label;
    Intent launchIntent;
    Drawable icon;

    final void setComponentIntent(ComponentName cn, int flags) {
        launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setComponent(cn);
        launchIntent.setFlags(flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApplicationInfo)) return false;

        ApplicationInfo that = (ApplicationInfo) o;

        // Package name and icon are not compared, so components with the same class name in
        // different packages match.
        return label.equals(that.label)
                && launchIntent.getComponent().getClassName().equals(that.launchIntent.getComponent().getClassName());

    }

    @Override
    public int hashCode() {
        int result = (label != null ? label.hashCode() : 0);
        String componentClassName = launchIntent.getComponent().getClassName();
        result = 31 * result + (componentClassName != null ? componentClassName.hashCode() : 0);
        return result;
    }
}
