/*
 * Checks that IdentityEditText.isValid accepts only 18-character identity numbers whose final
 * character is right. The four rejected inputs are: the first number with only its last digit
 * changed, a valid number written with a lowercase x, a 15-character number and an empty string.
 */
package com.talvavia.sdk.witgame.ui.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdentityEditTextTest {

    @Test
    public void acceptsOnlyEighteenCharactersWithTheRightCheckCharacter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IdentityEditText edit = new IdentityEditText(activity);
        activity.setContentView(edit);
        String[] ids = {"440304199001011233", "11010519491231002X", "310115198511223310",
                "440304199001011234", "11010519491231002x", "440304900101123", ""};
        StringBuilder valid = new StringBuilder();
        for (String id : ids) {
            edit.setText(id);
            // Each input is set in turn on the same field and scored T or F, so the whole run is
            // checked with one string.
            valid.append(edit.isValid() ? 'T' : 'F');
        }
        assertEquals("TTTFFFF", valid.toString());
    }
}
