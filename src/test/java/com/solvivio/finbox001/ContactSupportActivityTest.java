/*
 * Checks that the support screen shows the registered company's name and that its two buttons
 * start a dial intent with a tel URI and a send-to intent with a mailto URI.
 */
package com.solvivio.finbox001;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class ContactSupportActivityTest extends ServerTestCase {

    @Test
    public void showsCompanyAndCallsOrEmailsSupport() throws Exception {
        register();
        ContactSupportActivity activity = launch(ContactSupportActivity.class, null);
        // The name arrives in the server's reply, so the test waits for it.
        await(() -> text(activity, R.id.company).equals("Harbor Lane Plumbing"));

        tap(activity, R.string.call);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5550100123", call.getDataString());

        tap(activity, R.string.email);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@company.example", email.getDataString());
    }
}
