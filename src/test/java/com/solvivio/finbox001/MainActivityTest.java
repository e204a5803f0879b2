/*
 * Tests the launcher's routing by registration state and checks that each home button opens its
 * screen.
 */
package com.solvivio.finbox001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends ServerTestCase {

    @Test
    public void launchOpensRegisterUntilRegisteredThenHome() throws Exception {
        // On an unregistered device, MainActivity finishes during onCreate and opens
        // RegisterActivity.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(fresh.isFinishing());
        opened(fresh, RegisterActivity.class);

        register();
        MainActivity home = launch(MainActivity.class, null);
        await(() -> text(home, R.id.company).equals("Harbor Lane Plumbing"));
        // The long date format includes the year, so the check passes on any day of the current
        // year.
        assertTrue(text(home, R.id.current_date).contains(String.valueOf(java.time.Year.now())));
    }

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        register();
        MainActivity home = launch(MainActivity.class, null);
        int[] buttons = {R.string.add_bill, R.string.credit_card_receipt, R.string.reimburse_me,
                R.string.messages, R.string.contact_support};
        Class<?>[] screens = {AddBillActivity.class, CreditCardReceiptActivity.class,
                ReimburseMeActivity.class, MessagesActivity.class, ContactSupportActivity.class};
        // Buttons are found by their text, and each tap must open the screen at the same index.
        for (int i = 0; i < buttons.length; i++) {
            tap(home, buttons[i]);
            opened(home, screens[i]);
        }
    }
}
