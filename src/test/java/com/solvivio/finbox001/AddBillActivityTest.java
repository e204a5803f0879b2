/*
 * Robolectric tests of the bill screen against the test server. They cover a full submission with
 * a receipt, the order of the validation messages, a server that is unreachable during submit, and
 * a submit when the lists never loaded. prepared registers the device, launches the screen and
 * waits until the vendor spinner holds five entries, a prompt plus the vendors. Each test that
 * calls it therefore starts with the lists loaded.
 */
package com.solvivio.finbox001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AddBillActivityTest extends ServerTestCase {

    private AddBillActivity prepared() throws Exception {
        register();
        AddBillActivity activity = launch(AddBillActivity.class, null);
        await(() -> ((Spinner) activity.findViewById(R.id.vendor)).getCount() == 5);
        return activity;
    }

    @Test
    public void billWithReceiptReachesServer() throws Exception {
        AddBillActivity activity = prepared();
        // Position 0 of each spinner is a prompt, not a choice.
        assertEquals("Select Vendor", ((Spinner) activity.findViewById(R.id.vendor)).getItemAtPosition(0));
        assertEquals("Select Account", ((Spinner) activity.findViewById(R.id.account)).getItemAtPosition(0));
        assertEquals("Harbor Lane Plumbing", text(activity, R.id.company));

        select(activity, R.id.vendor, "Ace Hardware");
        // Choosing a vendor shows its address block: name, street, city line and phone, joined by
        // line breaks.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vendor_addr).getVisibility());
        assertEquals("Ace Hardware\n400 Main Street\nSpringfield, IL 62701\n217-555-0199",
                text(activity, R.id.vendor_addr));

        activity.findViewById(R.id.pay_date_wrapper).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month index 11 appears as 12 in the field's
        // MM/dd/yyyy text.
        picker.updateDate(2026, 11, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the picker's callback write the field before the test reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12/05/2026", text(activity, R.id.pay_date).trim());

        type(activity, R.id.amount, "42.50");
        select(activity, R.id.account, "Office Supplies");
        attach(activity, "receipt.png", "png bytes");
        tap(activity, R.string.submit);
        // The overlay is up as soon as submit is tapped, before the reply arrives.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay).getVisibility());

        // The screen finishing is the sign of a successful upload; the toast and the hidden
        // overlay are checked after it.
        await(activity::isFinishing);
        assertEquals("Bill Uploaded Successfully", toast());
        assertEquals(View.GONE, activity.findViewById(R.id.overlay).getVisibility());
        JSONObject bill = server.data.getJSONArray("bills").getJSONObject(0);
        // The server receives the ids that belong to the chosen names, not the names themselves.
        assertEquals(12, bill.getInt("vendor_id"));
        assertEquals(55, bill.getInt("account_id"));
        assertEquals("42.50", bill.getString("amount"));
        assertEquals("12/05/2026", bill.getString("pay_date").trim());
        // The attachment carries the chosen name, the MIME type for a .png name and the original
        // bytes.
        assertAttachment(bill.getJSONObject("attachment"), "receipt.png", "image/png", "png bytes");
    }

    @Test
    public void missingFieldsAreRefusedInOrder() throws Exception {
        AddBillActivity activity = prepared();
        // Fields are checked in the order vendor, amount, account, attachment, and each submit is
        // refused at the first one missing.
        tap(activity, R.string.submit);
        assertEquals("You must select a vendor", toast());

        select(activity, R.id.vendor, "Ace Hardware");
        tap(activity, R.string.submit);
        assertEquals("You must enter an amount", toast());

        type(activity, R.id.amount, "10");
        tap(activity, R.string.submit);
        assertEquals("You must select an account", toast());

        select(activity, R.id.account, "Meals");
        tap(activity, R.string.submit);
        assertEquals("You must attach a receipt", toast());
        assertEquals("You must attach a receipt",
                ((TextView) activity.findViewById(R.id.attachment)).getError().toString());
        // No refused submit reaches the server.
        assertEquals(0, server.data.getJSONArray("bills").length());
    }

    @Test
    public void unreachableServerLiftsOverlayAndKeepsForm() throws Exception {
        AddBillActivity activity = prepared();
        select(activity, R.id.vendor, "Ace Hardware");
        type(activity, R.id.amount, "10");
        select(activity, R.id.account, "Meals");
        attach(activity, "receipt.pdf", "pdf");
        // The server is stopped after the form is filled, so only the submit fails.
        server.stop();
        tap(activity, R.string.submit);

        // The overlay also comes down on failure, and the screen stays open with the attachment
        // still shown.
        await(() -> activity.findViewById(R.id.overlay).getVisibility() == View.GONE);
        assertFalse(activity.isFinishing());
        assertTrue(text(activity, R.id.attachment).equals("receipt.pdf"));
    }

    @Test
    public void submitWithoutListsIsRefused() throws Exception {
        register();
        // With the server stopped before launch the lists never load, so submit is refused at the
        // vendor check.
        server.stop();
        AddBillActivity activity = launch(AddBillActivity.class, null);
        tap(activity, R.string.submit);
        assertEquals("You must select a vendor", toast());
    }
}
