/*
 * Submits a reimbursement bill. The first onResume downloads "bills/prep". That response fills an
 * account spinner, shows the address of the user's own vendor, and sets up a pay-date picker
 * defaulting to today. submitBill checks the amount, account and receipt, then posts the vendor,
 * amount, account ID, pay date and attachment to "bills/add" behind an overlay. updateFromDownload
 * hides the overlay, caches the company name in g, and finishes the activity when main holds
 * qb_success. accounts_expense, built from the prep response, maps each account's display name
 * back to its key.
 */
package com.solvivio.finbox001;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReimburseMeActivity extends FinboxFileAppCompatActivity implements DownloadCallback {

  /**
   * Spinner adapter whose item 0 is the "Select Account" hint, disabled and drawn gray in the
   * drop-down.
   */
  private ArrayAdapter<String> accountAdapter;

  /**
   * Maps account display name to account key. It is null until a prep response has been handled.
   */
  private JSONObject accounts_expense;
  /**
   * Set from usermeta.vendor_me_qb by the prep response; stays -1 until then and is sent as
   * vendor_id.
   */
  private int vendor_me = -1;

  /**
   * True only until the first onResume, so prep is downloaded once per activity instance.
   */
  private boolean reload_data = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.reimburse_me);

    // Make a spinner box
    accountAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item) {
      @Override
      public boolean isEnabled(int position) {
        // Disable the first item from spinner
        // First item will be hint
        return position != 0;
      }

      @Override
      public View getDropDownView(int position, View convertView,
          ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        TextView tv = (TextView) view;
        if (position == 0) {
          // Set the hint text color gray
          tv.setTextColor(Color.GRAY);
        } else {
          tv.setTextColor(Color.BLACK);
        }
        return view;
      }
    };

    accountAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    // Runs before any download, so it shows whatever company name g already holds.
    showCompanyName();

    download_url = "bills/prep";
    upload_url = "bills/add";

  }

  protected void onResume() {
    super.onResume();
    setCurrentDate();
    System.out.println("Resuming");
    // Later resumes skip prep. They call the no-argument startDownload only while no company name
    // is cached.
    if (reload_data) {
      startDownload(download_url);
      reload_data = false;
    } else if (g.getCompanyName().isEmpty()) {
      startDownload();
    }

  }

  public void updateFromDownload(JSONObject result) {

    // The overlay is hidden for every result, including null, so a failed upload does not leave it
    // covering the screen.
    hideOverlay();
    if (result != null) {
      try {
        if (result.has("success") && result.getInt("success") == 1) {
          JSONObject usermeta = result.getJSONObject("usermeta");
          // The company name is taken only once; later responses keep the cached value.
          if (g.getCompanyName().isEmpty()) {
            g.setCompanyName(usermeta.getString("company_name"));
            showCompanyName();
          }

          // If there is a main object
          if (result.has("main")) {
            JSONObject main = result.getJSONObject("main");

            // If the bill was uploaded successfully
            if (main.has("qb_success")) {
              showToast("Bill Uploaded Successfully", Toast.LENGTH_LONG);
              finish();
            } else if (main.has("prep")) {

              // Populate the accounts field
              JSONObject accounts_expense_raw = main.getJSONObject("accounts")
                  .getJSONObject("expense");
              JSONObject vendors_raw = main.getJSONObject("vendors");

              Spinner account = findViewById(R.id.account);

              List<String> accounts = new ArrayList<>();
              accounts.add("Select Account");
              // Prep keys are account ids and values are names, and the loop inverts them. For
              // example, {"7":"Travel"} gives spinner item Travel and accounts_expense
              // {"Travel":"7"}. With duplicate names the spinner lists both, but the map keeps the
              // last key.
              Iterator<?> accountIterator = accounts_expense_raw.keys();
              accounts_expense = new JSONObject();
              while (accountIterator.hasNext()) {
                Object key = accountIterator.next();
                String account_str = accounts_expense_raw.getString((String)key);
                accounts_expense.put(account_str, key);
                accounts.add(account_str);
              }

              accountAdapter.clear();
              accountAdapter.addAll(accounts);
              account.setAdapter(accountAdapter);

              // Show the address of the user's own vendor
              Iterator<?> vendorIterator = vendors_raw.keys();
              vendor_me = usermeta.getInt("vendor_me_qb");
              while (vendorIterator.hasNext()) {
                Object key = vendorIterator.next();
                // Only the vendor whose numeric key equals vendor_me fills vendor_addr. If none
                // matches, the field keeps its existing text.
                if (Integer.parseInt((String) key) == vendor_me) {
                  JSONObject vendor_obj = vendors_raw.getJSONObject((String) key);
                  vendor_obj.getString("name");

                  JSONObject vendor_display = vendor_obj.getJSONObject("display_info");
                  // Each non-null field is appended on its own line in this order, so a name and
                  // phone alone give "name\nphone". If name is null, the text starts with a
                  // newline.
                  String addr_str = "";
                  if (!vendor_display.isNull("name")) {
                    addr_str += vendor_display.getString("name");
                  }
                  if (!vendor_display.isNull("addr1")) {
                    addr_str += "\n" + vendor_display.getString("addr1");
                  }
                  if (!vendor_display.isNull("addr2")) {
                    addr_str += "\n" + vendor_display.getString("addr2");
                  }
                  if (!vendor_display.isNull("citystatezip")) {
                    addr_str += "\n" + vendor_display.getString("citystatezip");
                  }
                  if (!vendor_display.isNull("phone")) {
                    addr_str += "\n" + vendor_display.getString("phone");
                  }
                  if (!vendor_display.isNull("email")) {
                    addr_str += "\n" + vendor_display.getString("email");
                  }

                  TextView vendor_addr = findViewById(R.id.vendor_addr);
                  vendor_addr.setText(addr_str);
                }

              }

              new CalendarDatePicker(this, R.id.pay_date_wrapper,
                  R.id.pay_date);

              TextView pay_date = findViewById(R.id.pay_date);
              Date c = Calendar.getInstance().getTime();
              // Formats today as month-day-year with two-digit month and day in Locale.US.
              // submitBill later sends the field's text unchanged as pay_date.
              SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
              String formattedDate = df.format(c);
              pay_date.setText(formattedDate);

            } else {
              System.out.println("Not prep");
            }
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public void submitBill(View view) {
    Spinner account_spin = findViewById(R.id.account);
    // Until a prep response has filled the spinner it has no item to select.
    if (account_spin.getSelectedItem() == null) {
      showToast("You must select an account");
      return;
    }
    String account_str = account_spin.getSelectedItem().toString();

    EditText amount_input = findViewById(R.id.amount);
    String amount = amount_input.getText().toString();

    TextView pay_date_input = findViewById(R.id.pay_date);
    String pay_date = pay_date_input.getText().toString();

    JSONObject data = new JSONObject();

    try {
      // With the list filled, checks run in order amount, account, receipt, and only the first
      // failure is reported.
      if (amount.isEmpty()) {
        showToast("You must enter an amount");
        amount_input.setError("You must enter an amount");
      } else if (!accounts_expense.has(account_str)) {
        showToast("You must select an account");
        TextView acctView = (TextView) account_spin.getSelectedView();
        acctView.setError("You must select an account");
      } else if (attFile == null) {
        showToast("You must attach a receipt");
        TextView attView = findViewById(R.id.attachment);
        attView.setError("You must attach a receipt");
      } else {
        // The stored key is a string, and getInt converts a numeric one, for example "7" to 7.
        int account_id = accounts_expense.getInt(account_str);
        data.put("vendor_id", vendor_me);
        data.put("amount", amount);
        data.put("account_id", account_id);
        data.put("pay_date", pay_date);

        System.out.println(data);
        // If there is an attachment, add it.
        if (attFile != null) {
          // attFile is already known to be non-null in this branch, so the attachment is always
          // added.
          data.put("attachment", createAtt());
        }
        showToast("Uploading Receipt", Toast.LENGTH_SHORT);
        System.out.println("Uploading Receipt");
        System.out.println(data);

        // The overlay stays up until updateFromDownload hides it when the response arrives.
        showOverlay();
        startDownload(upload_url, data);

      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

}
