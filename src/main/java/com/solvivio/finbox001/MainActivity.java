/*
 * Routes by the stored api_access value. Any value other than "pin" opens RegisterActivity and
 * finishes this screen before a layout is set. Otherwise the screen shows the home layout with the
 * company name from Globals and today's date. It requests the server's base path while that name
 * is still empty.
 */
package com.solvivio.finbox001;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. An unregistered device goes to RegisterActivity; a registered one gets the home
 * screen with a button to each of the other screens.
 */
public class MainActivity extends FinboxAppCompatActivity implements DownloadCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!prefs.getString("api_access", "").equals("pin")) {
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
            // The return skips setting up the layout on a screen that is already finishing.
            return;
        }
        setContentView(R.layout.activity_main);
        showCompanyName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setCurrentDate();
        // Once a reply has stored the name in Globals, later resumes skip the request.
        if (g.getCompanyName().isEmpty()) {
            startDownload();
        }
    }

    @Override
    public void updateFromDownload(JSONObject result) {
        try {
            // A null reply or a success other than 1 leaves the header unchanged; a missing key
            // throws and is only logged.
            if (result != null && result.getInt("success") == 1) {
                g.setCompanyName(result.getJSONObject("usermeta").getString("company_name"));
                showCompanyName();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Click handler of the home screen's buttons. */
    public void openScreen(View view) {
        Class<?> screen;
        switch (view.getId()) {
            case R.id.button_add_bill:
                screen = AddBillActivity.class;
                break;
            case R.id.button_credit_card_receipt:
                screen = CreditCardReceiptActivity.class;
                break;
            case R.id.button_reimburse_me:
                screen = ReimburseMeActivity.class;
                break;
            case R.id.button_messages:
                screen = MessagesActivity.class;
                break;
            // Any other view, the contact-support button included, opens ContactSupportActivity.
            default:
                screen = ContactSupportActivity.class;
                break;
        }
        startActivity(new Intent(this, screen));
    }
}
