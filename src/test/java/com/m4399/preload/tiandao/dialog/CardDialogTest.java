/*
 * Shows an empty anonymous subclass of CardDialog over a plain Robolectric activity with a
 * TextView as content. It checks that the content's direct parent is the dialog's container view,
 * that the window width is nine tenths of the display's shorter side, and that dismiss hides the
 * dialog.
 */
package com.m4399.preload.tiandao.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.m4399.support.example.ExampleApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's card dialog: its content sits in the card, and the window is nine tenths of the screen wide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class CardDialogTest {

    @Test
    public void aCardDialogShowsItsContentInTheCardAtNineTenthsOfTheScreenWidth() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CardDialog dialog = new CardDialog(activity) {
        };
        TextView content = new TextView(activity);
        dialog.setContentView(content);
        dialog.show();
        assertTrue(dialog.isShowing());
        assertSame(dialog.getContinerView(), content.getParent());
        // The shorter display side is used, so the expectation is the same in portrait and
        // landscape; a 320-pixel short side expects 288.
        int screenWidth = Math.min(activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().heightPixels);
        // The cast truncates, so a 321-pixel side expects 288 (288.9 rounded down), not 289.
        assertEquals((int) (screenWidth * 0.9f), dialog.getWindow().getAttributes().width);
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }
}
