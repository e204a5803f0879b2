/*
 * Drives the register screen against the local ApiServer and checks what each outcome leaves in
 * the default shared preferences, the toasts and the started activities.
 */
package com.solvivio.finbox001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;

public class RegisterActivityTest extends ServerTestCase {

    @Test
    public void rightPasswordStoresCookieAndOpensHome() throws Exception {
        RegisterActivity activity = launch(RegisterActivity.class, null);
        type(activity, R.id.username, "jdoe");
        type(activity, R.id.password, "ledger-42");
        ((EditText) activity.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        // The Done action on the password field submits just as the button does. await idles the
        // main looper until the reply has been handled and the screen finishes.
        await(activity::isFinishing);
        assertEquals("pin", prefs().getString("api_access", ""));
        assertFalse(prefs().getString("cookie", "").isEmpty());
        assertEquals("Registration Successful", toast());
        opened(activity, MainActivity.class);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        RegisterActivity activity = launch(RegisterActivity.class, null);
        type(activity, R.id.username, "jdoe");
        type(activity, R.id.password, "guess");
        tap(activity, R.string.register);

        // The expected toast differs from the server's error_msg, so this checks the app's own
        // wording.
        await(() -> "Invalid username/password combination".equals(toast()));
        // A refused login leaves api_access at register.android, the value the server requires in
        // a login request.
        assertEquals("register.android", prefs().getString("api_access", ""));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void blankFieldsAreRefusedAndNothingIsSent() {
        RegisterActivity activity = launch(RegisterActivity.class, null);
        // There is no await here, so the blank-field errors must be set during the click itself,
        // before any request.
        tap(activity, R.string.register);
        assertEquals("This field cannot be blank",
                ((EditText) activity.findViewById(R.id.username)).getError().toString());

        type(activity, R.id.username, "jdoe");
        tap(activity, R.string.register);
        assertEquals("This field cannot be blank",
                ((EditText) activity.findViewById(R.id.password)).getError().toString());
        assertTrue(prefs().getString("api_access", "").isEmpty());
    }
}
