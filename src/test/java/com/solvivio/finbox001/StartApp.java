/*
 * Follows the app's launch chain from MainActivity under Robolectric and prints the visible text
 * of the screen where it ends. A screen that finishes once built hands over to the intent it
 * started. The last screen is run to visible, then the main looper is idled for three seconds so
 * replies are handled. Finally its view tree is walked for fields and labels.
 */
package com.solvivio.finbox001;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, as Android would, against the API server at the base URL
 * (start the stand-in first), and prints what its screen shows. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        Activity screen;
        do {
            // The next class comes from the intent's component name, so the cast is unchecked.
            Class<? extends Activity> screenClass =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screenClass, intent).create();
            screen = controller.get();
            // A screen that finishes in onCreate is never started; Android opens the next one.
            if (!screen.isFinishing()) {
                controller.start().resume().visible();
            }
            // isFinishing is checked again after resume, so a screen that finishes while starting
            // is followed too. A finishing screen that started nothing ends the loop and is the
            // one printed.
            intent = screen.isFinishing() ? shadowOf(screen).getNextStartedActivity() : null;
        } while (intent != null);

        // This is a fixed wait, not a condition. Replies posted during it are handled by each
        // idle.
        long until = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Both INVISIBLE and GONE stop the walk, so a hidden group skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            // Fields print as [hint: text], so empty fields still appear.
            System.out.println("[" + field.getHint() + ": " + field.getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A TextView with empty text falls through to here, and since it is not a ViewGroup it
            // prints nothing.
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
