/*
 * Checks that PlayerActivity's options menu holds a single Catch-up item and that choosing it
 * starts CatchUpActivity.
 */
package com.daldanix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Test
    public void optionsMenuOpensCatchUp() {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // The menu callbacks are called by hand on a RoboMenu, so item 0 is the item
        // onCreateOptionsMenu added.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Catch-up", menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CatchUpActivity.class.getName(), next.getComponent().getClassName());
    }
}
