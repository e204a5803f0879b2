/*
 * Lets the user record a bill. On the first resume it requests preparation data from bills/prep
 * and fills the vendor and expense-account spinners from it. On submit it checks the form and
 * sends the vendor id, account id, amount, pay date and an attachment to bills/add. Both replies
 * arrive in updateFromDownload, which tells them apart by a "qb_success" or "prep" key inside
 * "main". The lookup maps accounts_expense and vendors_all exist only after a prep reply, and
 * submitBill's null-selection check returns early until the spinners have been filled.
 */
package com.solvivio.finbox001;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

/**
 * Screen controller for the bill form; it uses the inherited download_url, upload_url and attFile,
 * and treats a null attFile as a missing attachment when submitting.
 */
public class AddBillActivity extends FinboxFileAppCompatActivity
        implements DownloadCallback {

    /**
     * Both adapters keep a hint row at position 0 that cannot be selected, and they are refilled
     * in place, never replaced, on each prep reply.
     */
    private ArrayAdapter<String> vendorAdapter;
    private ArrayAdapter<String> accountAdapter;
    /**
     * Maps each expense account's display name to its id key from the prep reply; it is null until
     * the first prep reply, rebuilt on each one, and read by submitBill to turn the selected label
     * back into an id.
     */
    private JSONObject accounts_expense;
    /**
     * Maps each vendor's name to its id key; if two vendors share a name, the later one's id is
     * kept while both names still appear in the spinner.
     */
    private JSONObject vendors_all;
    /**
     * Maps vendor name to multi-line address text; it is created once with the activity and never
     * cleared, so entries from earlier prep replies stay and same-name entries are overwritten.
     */
    private JSONObject vendors_addresses = new JSONObject();

    /**
     * True until the first resume has requested prep data, so later resumes do not refetch and
     * refill the spinners.
     */
    private boolean reload_data = true;

     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.add_bill);
         // Position 0 holds the "Select Vendor" hint, drawn gray in the dropdown; every other row
         // is drawn black.
         vendorAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item)
         {
             @Override
             public boolean isEnabled(int position){
                 // Returning false keeps the hint from being picked in the open dropdown, but the
                 // closed spinner still shows it as the first selection after setAdapter.
                 if(position == 0)
                 {
                     // Disable the first item from Spinner
                     // First item will be use for hint
                     return false;
                 }
                 else
                 {
                     return true;
                 }
             }
             @Override
             public View getDropDownView(int position, View convertView, ViewGroup parent) {
                 // The cast holds because the dropdown row layout set below is a TextView
                 // subclass.
                 View view = super.getDropDownView(position, convertView, parent);
                 TextView tv = (TextView) view;
                 if(position == 0){
                     // Set the hint text color gray
                     tv.setTextColor(Color.GRAY);
                 }
                 else {
                     // Rows are recycled through convertView, so non-hint rows must be reset to
                     // black or a reused hint row would stay gray.
                     tv.setTextColor(Color.BLACK);
                 }
                 return view;
             }
         };

         // Same hint handling as vendorAdapter, here for the expense-account spinner with "Select
         // Account" at position 0.
         accountAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item)
         {
             @Override
             public boolean isEnabled(int position){
                 if(position == 0)
                 {
                     // Disable the first item from Spinner
                     // First item will be use for hint
                     return false;
                 }
                 else
                 {
                     return true;
                 }
             }
             @Override
             public View getDropDownView(int position, View convertView, ViewGroup parent) {
                 View view = super.getDropDownView(position, convertView, parent);
                 TextView tv = (TextView) view;
                 if(position == 0){
                     // Set the hint text color gray
                     tv.setTextColor(Color.GRAY);
                 }
                 else {
                     tv.setTextColor(Color.BLACK);
                 }
                 return view;
             }
         };
         // Sets the layout for rows in the open dropdown; the closed spinner keeps
         // simple_spinner_item from the constructor.
         vendorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

         final Spinner vendor_spin = findViewById(R.id.vendor);
         // Shows the chosen vendor's address. The automatic selection of the hint when the adapter
         // is attached finds no entry in vendors_addresses, so the address view keeps its current
         // text and visibility.
         vendor_spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

             @Override
             public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                 String item = (String)parentView.getItemAtPosition(position);
                 TextView vendor_addr = findViewById(R.id.vendor_addr);
                 try {
                     // has() guards getString, which throws for a missing key.
                     if (vendors_addresses.has(item)) {
                         vendor_addr.setText(vendors_addresses.getString(item));
                         vendor_addr.setVisibility(View.VISIBLE);
                     }
                 } catch (JSONException e) {
                     e.printStackTrace();
                 }
             }

             @Override
             public void onNothingSelected(AdapterView<?> parentView) {
             }

         });

         showCompanyName();

         // user files stuff
         download_url = "bills/prep";
         // Relative paths handed to startDownload: the prep request in onResume and the upload in
         // submitBill.
         upload_url = "bills/add";
     }


     @Override
     protected void onResume() {
         super.onResume();
         setCurrentDate();
         System.out.println("Resuming");
         // The first resume requests prep data and clears the flag; later resumes make only the
         // no-argument request, and only while the company name is still empty.
         if (reload_data) {
             startDownload(download_url);
             reload_data = false;
         }
         else if(g.getCompanyName().isEmpty()) {
             startDownload();
         }
     }

     @Override
     public void updateFromDownload(JSONObject result){
         // Hides the overlay that submitBill shows before uploading; this runs for prep replies as
         // well.
         hideOverlay();
         if(result != null){
             try {
                 // A missing "success" key or any value other than 1 drops the reply without a
                 // message; a non-integer value throws and is caught below.
                 if (result.has("success") &&
                         result.getInt("success") == 1) {
                     // The company name is taken from usermeta only while it is empty; if usermeta
                     // is absent then, getJSONObject throws and the rest of the reply, including
                     // "main", is skipped.
                     if (g.getCompanyName().isEmpty()) {
                         JSONObject usermeta = result.getJSONObject("usermeta");
                         g.setCompanyName(usermeta.getString("company_name"));
                         showCompanyName();
                     }

                     if(result.has("main")){
                         JSONObject main = result.getJSONObject("main");
                         // qb_success is tested before prep, so a reply carrying both keys is
                         // handled as a finished upload.
                         if(main.has("qb_success")) {
                             showToast("Bill Uploaded Successfully", Toast.LENGTH_LONG);
                             finish();
                         }
                         else if (main.has("prep")) {
                             // All three objects are read before any spinner changes, so a reply
                             // missing one throws here and leaves both spinners as they were.
                             JSONObject accounts_all = main.getJSONObject("accounts");
                             JSONObject accounts_expense_raw = accounts_all.getJSONObject("expense");
                             JSONObject vendors_raw = main.getJSONObject("vendors");

                             Spinner account = findViewById(R.id.account);
                             List<String> accounts = new ArrayList<String>();
                             // Position 0 is the hint; "Select Account" is not a key of
                             // accounts_expense unless an account has that exact name, so
                             // submitBill rejects it.
                             accounts.add("Select Account");
                             Iterator<?> accountIterator = accounts_expense_raw.keys();
                             // The maps are replaced rather than added to, dropping ids from an
                             // earlier prep reply; vendors_addresses is not reset here.
                             accounts_expense = new JSONObject();
                             vendors_all = new JSONObject();
                             while( accountIterator.hasNext() ){
                                 Object key = accountIterator.next();
                                 String account_str = accounts_expense_raw.getString((String)key);
                                 // Inverts the raw map: raw {"12": "Office Supplies"} becomes
                                 // {"Office Supplies": "12"}, so a selected label leads back to
                                 // its id.
                                 accounts_expense.put(account_str, key);
                                 accounts.add(account_str);
                             }
                             // Refilling the existing adapter keeps its hint overrides; setAdapter
                             // then moves the selection back to the first row, the hint.
                             accountAdapter.clear();
                             accountAdapter.addAll(accounts);
                             account.setAdapter(accountAdapter);

                             Spinner vendor = findViewById(R.id.vendor);

                             List<String> vendors = new ArrayList<String>();
                             vendors.add("Select Vendor");

                             Iterator<?> vendorIterator = vendors_raw.keys();
                             while( vendorIterator.hasNext() ){
                                 Object key = vendorIterator.next();
                                 // Each vendor entry needs "name" and a "display_info" object; a
                                 // missing one throws mid-loop, after the account spinner is
                                 // already refilled, leaving vendorAdapter with its old list.
                                 JSONObject vendor_obj = vendors_raw.getJSONObject((String) key);
                                 String vendor_str = vendor_obj.getString("name");
                                 vendors_all.put(vendor_str, key);
                                 vendors.add(vendor_str);
                                 JSONObject vendor_display = vendor_obj.getJSONObject("display_info");
                                 // Builds the address line by line: name first, then each present
                                 // field after a newline. isNull is true for absent keys and JSON
                                 // null, so with name "Acme", addr1 null and citystatezip
                                 // "Springfield" the text is "Acme\nSpringfield"; with no name it
                                 // starts with a newline.
                                 String addr_str = "";

                                 if (!vendor_display.isNull("name"))
                                     addr_str += vendor_display.getString("name");

                                 if (!vendor_display.isNull("addr1"))
                                     addr_str += "\n" + vendor_display.getString("addr1");

                                 if (!vendor_display.isNull("addr2"))
                                     addr_str += "\n" + vendor_display.getString("addr2");

                                 if (!vendor_display.isNull("citystatezip"))
                                     addr_str += "\n" + vendor_display.getString("citystatezip");

                                 if (!vendor_display.isNull("phone"))
                                     addr_str += "\n" + vendor_display.getString("phone");

                                 if (!vendor_display.isNull("email"))
                                     addr_str += "\n" + vendor_display.getString("email");

                                 // Keyed by name like vendors_all, so the address shown for a
                                 // selection matches the id submitted for it.
                                 vendors_addresses.put(vendor_str, addr_str);
                             }
                             vendorAdapter.clear();
                             vendorAdapter.addAll(vendors);
                             vendor.setAdapter(vendorAdapter);

                             // The picker registers itself as the wrapper's click listener, which
                             // keeps it reachable.
                             new CalendarDatePicker(this,
                                     R.id.pay_date_wrapper, R.id.pay_date);

                             // Pre-fills today as MM-dd-yyyy with dashes; a date chosen in
                             // CalendarDatePicker replaces it with MM/DD/YYYY plus a trailing
                             // space, and submitBill sends whichever text is in the field.
                             TextView pay_date = findViewById(R.id.pay_date);
                             Date c = Calendar.getInstance().getTime();
                             // Locale.US keeps the digits and format fixed whatever the device
                             // locale.
                             SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
                             String formattedDate = df.format(c);
                             pay_date.setText(formattedDate);
                         }
                         else {
                             System.out.println("Not prep");
                         }
                     }
                 }
             } catch (JSONException e) {
                 e.printStackTrace();
             }
         }
     }

    /**
     * Checks the form in a fixed order (vendor, amount, account, attachment) and reports only the
     * first problem, as a toast and an error mark on that field; only when all pass does it build
     * the JSON body and send it to upload_url.
     */
    public void submitBill(View view) {
        final Spinner vendor_spin = findViewById(R.id.vendor);
        final Spinner account_spin = findViewById(R.id.account);
        // Until a prep response has filled the spinners they have no item to select.
        if (vendor_spin.getSelectedItem() == null || account_spin.getSelectedItem() == null) {
            showToast("You must select a vendor");
            return;
        }
        // The selected item is the label string itself, which is then looked up as a map key.
        String vendor_str = vendor_spin.getSelectedItem().toString();
        String account_str = account_spin.getSelectedItem().toString();

        EditText amount_input = findViewById(R.id.amount);
        // The amount is sent as the raw typed text; only emptiness is checked.
        String amount = amount_input.getText().toString();

        TextView pay_date_input = findViewById(R.id.pay_date);
        String pay_date = pay_date_input.getText().toString();

        JSONObject data = new JSONObject();

        try {
            // The hint label is not a vendor key, so a vendor spinner left at position 0 fails
            // here.
            if (!vendors_all.has(vendor_str)) {
                showToast("You must select a vendor");
                ((TextView)vendor_spin.getSelectedView()).setError("You must select a vendor");
            }
            else if (amount.isEmpty()){
                showToast("You must enter an amount");
                amount_input.setError("You must enter an amount");
            }
            else if(!accounts_expense.has(account_str)) {
                showToast("You must select an account");
                ((TextView)account_spin.getSelectedView()).setError("You must select an account");
            }
            else if (attFile == null) {
                showToast("You must attach a receipt");
                ((TextView)findViewById(R.id.attachment)).setError("You must attach a receipt");
            }
            else {
                // getInt converts the stored id key, a string from keys(), to an int; a
                // non-numeric key throws JSONException, caught below, and nothing is sent.
                int vendor_id = vendors_all.getInt(vendor_str);
                int account_id = accounts_expense.getInt(account_str);


                data.put("vendor_id", vendor_id);
                data.put("amount", amount);
                data.put("account_id", account_id);
                data.put("pay_date", pay_date);

                System.out.println(data);

                if (attFile != null) {
                    data.put("attachment", createAtt());
                }

                showToast("Uploading Receipt", Toast.LENGTH_SHORT);
                System.out.println("Uploading Receipt");
                System.out.println(data);
                // The overlay stays up until updateFromDownload hides it when the reply arrives.
                showOverlay();
                // On a qb_success reply the activity finishes; any other reply leaves the form
                // filled in as it is.
                startDownload(upload_url, data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
