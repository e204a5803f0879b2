/*
 * Fills in and submits the reimbursement screen for a registered user, then checks the bill that
 * the ApiServer stored in its data. Each test first registers through the register screen, because
 * the server refuses any request whose cookie it has not issued. The helper then waits for the
 * account list that the prep request fills.
 */
package com.solvivio.finbox001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

public class ReimburseMeActivityTest extends ServerTestCase {

    private ReimburseMeActivity prepared(String username, String password) throws Exception {
        register(username, password);
        ReimburseMeActivity activity = launch(ReimburseMeActivity.class, null);
        // Four accounts in the spinner means the prep reply has been handled. The count depends on
        // stubs/data.json.
        await(() -> ((Spinner) activity.findViewById(R.id.account)).getCount() == 4);
        return activity;
    }

    @Test
    public void billToOwnVendorReachesServer() throws Exception {
        ReimburseMeActivity activity = prepared("jdoe", "ledger-42");
        assertEquals("John Doe\n12 Elm Street\nSpringfield, IL 62704\n217-555-0141\njdoe@example.com",
                text(activity, R.id.vendor_addr));
        type(activity, R.id.amount, "8.75");
        select(activity, R.id.account, "Meals");
        attach(activity, "lunch.pdf", "pdf bytes");
        tap(activity, R.string.submit);

        await(activity::isFinishing);
        assertEquals("Bill Uploaded Successfully", toast());
        // The server appends the request's data object to bills as sent, so these fields show what
        // the app posted. The test expects 7 and 54 as the ids of jdoe's vendor and the Meals
        // account.
        JSONObject bill = server.data.getJSONArray("bills").getJSONObject(0);
        assertEquals(7, bill.getInt("vendor_id"));
        assertEquals(54, bill.getInt("account_id"));
        assertEquals("8.75", bill.getString("amount"));
        assertAttachment(bill.getJSONObject("attachment"), "lunch.pdf", "application/pdf", "pdf bytes");
    }

    @Test
    public void missingAmountIsRefused() throws Exception {
        ReimburseMeActivity activity = prepared("jdoe", "ledger-42");
        tap(activity, R.string.submit);
        // This is checked at once, without await, so the amount check must happen before any
        // request is sent.
        assertEquals("You must enter an amount", toast());
        assertEquals(0, server.data.getJSONArray("bills").length());
    }

    @Test
    public void userWithoutVendorRecordIsRefusedByServer() throws Exception {
        ReimburseMeActivity activity = prepared("newhire", "first-day");
        type(activity, R.id.amount, "8.75");
        select(activity, R.id.account, "Meals");
        attach(activity, "lunch.pdf", "pdf bytes");
        tap(activity, R.string.submit);

        // The server answers unknown_vendor and stores nothing. The overlay being hidden shows
        // that the reply has been handled.
        await(() -> activity.findViewById(R.id.overlay).getVisibility() == View.GONE);
        assertFalse(activity.isFinishing());
        assertEquals(0, server.data.getJSONArray("bills").length());
    }

    @Test
    public void submitWithoutListsIsRefused() throws Exception {
        register();
        // With the server stopped, the prep request fails, so the account spinner stays empty.
        server.stop();
        ReimburseMeActivity activity = launch(ReimburseMeActivity.class, null);
        tap(activity, R.string.submit);
        assertEquals("You must select an account", toast());
    }
}
