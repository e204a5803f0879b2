/*
 * Shows the support screen, puts the company name from a download into it on every resume, and
 * offers dial and email actions for support.
 */
package com.solvivio.finbox001;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactSupportActivity extends FinboxAppCompatActivity implements DownloadCallback {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_support);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setCurrentDate();
        // Runs on every resume, so the company name is fetched again each time the screen returns.
        startDownload();
    }

    @Override
    public void updateFromDownload(JSONObject result){
        try {
            // Only a success value of 1 fills the name; a reply lacking "success" or "usermeta"
            // throws JSONException, which is only logged.
            if (result != null && result.getInt("success") == 1) {
                JSONObject usermeta = result.getJSONObject("usermeta");
                TextView company = findViewById(R.id.company);
                company.setText(usermeta.getString("company_name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void callSupport(View v) {
        // ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100123"));
        startActivity(intent);
    }

    public void emailSupport(View v) {
        // ACTION_SENDTO with a mailto URI limits the handlers to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@company.example"));
        startActivity(intent);
    }


}
