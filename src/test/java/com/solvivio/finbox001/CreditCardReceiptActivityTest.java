/*
 * Tests of the credit-card receipt screen: a complete upload, a refusal when no card is chosen,
 * and a refusal when the lists never load. prepared waits until the card spinner holds three
 * entries, then picks a vendor. missingCardIsRefused gets "select a credit card" with the amount
 * still empty, so the card check comes right after the vendor check.
 */
package com.solvivio.finbox001;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class CreditCardReceiptActivityTest extends ServerTestCase {

    private CreditCardReceiptActivity prepared() throws Exception {
        register();
        CreditCardReceiptActivity activity = launch(CreditCardReceiptActivity.class, null);
        await(() -> ((Spinner) activity.findViewById(R.id.cc)).getCount() == 3);
        select(activity, R.id.vendor, "Metro Office Supply");
        return activity;
    }

    @Test
    public void receiptWithCardReachesServer() throws Exception {
        CreditCardReceiptActivity activity = prepared();
        assertEquals("Select Credit Card", ((Spinner) activity.findViewById(R.id.cc)).getItemAtPosition(0));
        select(activity, R.id.cc, "Amex 3007");
        type(activity, R.id.amount, "19.99");
        select(activity, R.id.account, "Travel");
        attach(activity, "taxi.jpg", "jpg bytes");
        tap(activity, R.string.submit);

        await(activity::isFinishing);
        assertEquals("Receipt Uploaded Successfully", toast());
        JSONObject receipt = server.data.getJSONArray("receipts").getJSONObject(0);
        // The vendor, card and account ids are the ones the server pairs with the chosen names.
        assertEquals(15, receipt.getInt("vendor_id"));
        assertEquals(82, receipt.getInt("cc_id"));
        assertEquals(61, receipt.getInt("account_id"));
        assertEquals("19.99", receipt.getString("amount"));
        // No date is picked, so the purchase date is today's, sent as MM-dd-yyyy with dashes.
        assertEquals(new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(new Date()),
                receipt.getString("purchase_date"));
        assertAttachment(receipt.getJSONObject("attachment"), "taxi.jpg", "image/jpeg", "jpg bytes");
    }

    @Test
    public void missingCardIsRefused() throws Exception {
        CreditCardReceiptActivity activity = prepared();
        tap(activity, R.string.submit);
        assertEquals("You must select a credit card", toast());
        assertEquals(0, server.data.getJSONArray("receipts").length());
    }

    @Test
    public void submitWithoutListsIsRefused() throws Exception {
        register();
        server.stop();
        CreditCardReceiptActivity activity = launch(CreditCardReceiptActivity.class, null);
        tap(activity, R.string.submit);
        // With no lists loaded, the vendor check fails first.
        assertEquals("You must select a vendor", toast());
    }
}
