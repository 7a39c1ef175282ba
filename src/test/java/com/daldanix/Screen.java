package com.daldanix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** Runs the main looper until what a screen waits for has happened, as a user would see it. */
class Screen {

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the screens' background tasks are done, so that none reaches a later test. */
    static void settle() throws Exception {
        waitUntil("background tasks", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The showing alert dialog titled title, once it shows. */
    static AlertDialog dialog(final String title) throws Exception {
        waitUntil("dialog " + title, () -> title.equals(title(ShadowAlertDialog.getLatestAlertDialog())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(Dialog dialog) {
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
    }

    static void waitForToast(final String text) throws Exception {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
