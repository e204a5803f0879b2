/*
 * Records a credit-card purchase receipt. On the first resume it requests prep data from
 * receipts/prep and fills the vendor, expense-account and credit-card spinners from it. On submit
 * it checks the form and posts the vendor, card and account ids with the amount, purchase date and
 * attachment to receipts/add. updateFromDownload handles both replies, telling them apart by
 * "qb_success" or "prep" under "main". The three lookup maps exist only after a prep reply, and
 * submitReceipt's null-selection check returns before touching them until the spinners are filled.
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
 * Screen controller for the card-receipt form; it uses the inherited download_url, upload_url and
 * attFile, and a null attFile blocks submission.
 */
public class CreditCardReceiptActivity extends FinboxFileAppCompatActivity
        implements DownloadCallback {

    private FinboxNetworkFragment mNetworkFragment;
    private boolean mDownloading = false;

    /**
     * All three adapters follow one pattern: a gray hint row at position 0 that cannot be
     * selected, followed by names from the prep reply, refilled in place on each prep reply.
     */
    private ArrayAdapter<String> vendorAdapter;
    private ArrayAdapter<String> accountAdapter;
    private ArrayAdapter<String> ccAdapter;

    /**
     * Maps each vendor's name to its id key; it is null until the first prep reply, and if two
     * vendors share a name the later id is kept.
     */
    private JSONObject vendors_all;
    /**
     * Maps expense-account display name to id key, inverted from accounts.expense in the prep
     * reply and read by submitReceipt.
     */
    private JSONObject accounts_expense;
    /**
     * Maps each credit-card account's display name to its id key from accounts.credit_card, so the
     * chosen card label can be sent as cc_id.
     */
    private JSONObject accounts_cc;
    /**
     * Maps vendor name to address text; created once and never cleared, so entries from earlier
     * prep replies remain.
     */
    private JSONObject vendors_addresses = new JSONObject();

    /**
     * True until the first resume has requested prep data, so returning to the screen later does
     * not refill the spinners and reset the user's choices.
     */
    private boolean reload_data = true;

     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.credit_card_receipt);

         // Vendor adapter: row 0 is the "Select Vendor" hint, drawn gray and not selectable in the
         // dropdown.
         vendorAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item)
         {
             @Override
             public boolean isEnabled(int position){
                 // Blocks picking the hint in the open dropdown, while the closed spinner still
                 // starts on it after setAdapter.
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
                 // The dropdown row layout set below is a TextView subclass, so this cast holds.
                 View view = super.getDropDownView(position, convertView, parent);
                 TextView tv = (TextView) view;
                 if(position == 0){
                     // Set the hint text color gray
                     tv.setTextColor(Color.GRAY);
                 }
                 else {
                     // convertView recycling means a reused hint row would keep its gray color
                     // unless other rows are set back to black.
                     tv.setTextColor(Color.BLACK);
                 }
                 return view;
             }
         };

         // Expense-account adapter with the same hint handling and "Select Account" at position 0.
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

         // Card adapter with the same hint handling and "Select Credit Card" at position 0.
         ccAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item)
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

         // These resources style the open dropdown rows; the closed spinners keep
         // simple_spinner_item.
         vendorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         ccAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

         final Spinner vendor_spin = findViewById(R.id.vendor);
         // Shows the selected vendor's address; the hint row has no address entry, so selecting it
         // changes nothing in the address view.
         vendor_spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

             @Override
             public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                 String item = (String)parentView.getItemAtPosition(position);
                 TextView vendor_addr = findViewById(R.id.vendor_addr);
                 try {
                     // Checked first because getString throws for a name with no address entry.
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
         download_url = "receipts/prep";
         // Relative paths for startDownload: prep data on the first resume, the upload on submit.
         upload_url = "receipts/add";
     }


     @Override
     protected void onResume() {
         super.onResume();
         setCurrentDate();
         System.out.println("Resuming");
         // Only the first resume requests prep data; afterwards the no-argument request is made
         // only while the company name is empty.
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
         // Removes the overlay that submitReceipt shows before uploading, whichever request this
         // reply belongs to.
         hideOverlay();
         if(result != null){
             try {
                 // Without "success" equal to 1 the reply is ignored silently; a non-integer value
                 // throws and is caught below.
                 if (result.has("success") &&
                         result.getInt("success") == 1) {
                     // The company name is filled only while it is still empty; a reply lacking
                     // usermeta then throws and skips the "main" handling.
                     if (g.getCompanyName().isEmpty()) {
                         JSONObject usermeta = result.getJSONObject("usermeta");
                         g.setCompanyName(usermeta.getString("company_name"));
                         showCompanyName();
                     }

                     if(result.has("main")){
                         JSONObject main = result.getJSONObject("main");
                         // An upload reply is recognized first; if a reply had both qb_success and
                         // prep, the spinners would not be refilled.
                         if(main.has("qb_success")) {
                             showToast("Receipt Uploaded Successfully", Toast.LENGTH_LONG);
                             finish();
                         }
                         else if (main.has("prep")) {
                             // main.accounts.expense, main.accounts.credit_card and main.vendors
                             // are all read before any spinner changes, so a missing one throws
                             // and leaves every spinner as it was.
                             JSONObject accounts_all = main.getJSONObject("accounts");
                             JSONObject accounts_expense_raw = accounts_all.getJSONObject("expense");
                             JSONObject accounts_cc_raw = accounts_all.getJSONObject("credit_card");
                             JSONObject vendors_raw = main.getJSONObject("vendors");

                             Spinner account = findViewById(R.id.account);
                             List<String> accounts = new ArrayList<String>();
                             // Row 0 is the hint; its label is not an account name (unless some
                             // account is called exactly that), so submitReceipt rejects it.
                             accounts.add("Select Account");
                             Iterator<?> accountIterator = accounts_expense_raw.keys();
                             // All three maps are rebuilt from scratch so ids from an earlier prep
                             // reply do not linger; vendors_addresses keeps its old entries.
                             accounts_expense = new JSONObject();
                             accounts_cc = new JSONObject();
                             vendors_all = new JSONObject();
                             while( accountIterator.hasNext() ){
                                 Object key = accountIterator.next();
                                 String account_str = accounts_expense_raw.getString((String)key);
                                 // Stores label to id: raw {"40": "Travel"} becomes {"Travel":
                                 // "40"}.
                                 accounts_expense.put(account_str, key);
                                 accounts.add(account_str);
                             }
                             // Refilling the existing adapter keeps the hint overrides; setAdapter
                             // returns the selection to the hint row.
                             accountAdapter.clear();
                             accountAdapter.addAll(accounts);
                             account.setAdapter(accountAdapter);

                             Spinner vendor = findViewById(R.id.vendor);

                             List<String> vendors = new ArrayList<String>();
                             vendors.add("Select Vendor");

                             Iterator<?> vendorIterator = vendors_raw.keys();
                             while( vendorIterator.hasNext() ){
                                 Object key = vendorIterator.next();
                                 // Each vendor needs a "name" and a "display_info" object; a
                                 // missing one throws mid-loop, with the account spinner already
                                 // refilled and the vendor and card spinners unchanged.
                                 JSONObject vendor_obj = vendors_raw.getJSONObject((String) key);
                                 String vendor_str = vendor_obj.getString("name");
                                 vendors_all.put(vendor_str, key);
                                 vendors.add(vendor_str);
                                 JSONObject vendor_display = vendor_obj.getJSONObject("display_info");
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

                                 // Keyed by the same name as vendors_all, so the shown address and
                                 // the submitted id belong to one entry.
                                 vendors_addresses.put(vendor_str, addr_str);
                             }
                             vendorAdapter.clear();
                             vendorAdapter.addAll(vendors);
                             vendor.setAdapter(vendorAdapter);

                             // The card list is built after the other two spinners are refilled,
                             // so a bad card entry leaves those updated while the card spinner
                             // keeps its previous list.
                             Spinner cc = findViewById(R.id.cc);
                             List<String> ccs = new ArrayList<String>();
                             ccs.add("Select Credit Card");
                             Iterator<?> ccIterator = accounts_cc_raw.keys();
                             while( ccIterator.hasNext() ){
                                 Object key = ccIterator.next();
                                 String cc_str = accounts_cc_raw.getString((String)key);
                                 // Inverts the raw card map the same way, label to id key, for
                                 // lookup in submitReceipt.
                                 accounts_cc.put(cc_str, key);
                                 ccs.add(cc_str);
                             }
                             ccAdapter.clear();
                             ccAdapter.addAll(ccs);
                             cc.setAdapter(ccAdapter);

                             // The picker attaches itself to the wrapper as its click listener,
                             // which keeps it alive.
                             new CalendarDatePicker(this,
                                     R.id.purchase_date_wrapper, R.id.purchase_date);

                             // Pre-fills today as MM-dd-yyyy with dashes; picking a date through
                             // CalendarDatePicker writes MM/DD/YYYY with a trailing space instead,
                             // and the field's current text is what gets sent.
                             TextView purchase_date = findViewById(R.id.purchase_date);
                             Date c = Calendar.getInstance().getTime();
                             // Locale.US fixes digits and format independently of the device
                             // locale.
                             SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
                             String formattedDate = df.format(c);
                             purchase_date.setText(formattedDate);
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
     * Validates in a fixed order (vendor, card, amount, account, attachment), stopping at the
     * first problem with a toast and an error mark on that field; only a fully valid form is
     * turned into a JSON body and posted to upload_url.
     */
    public void submitReceipt(View view) {
        final Spinner vendor_spin = findViewById(R.id.vendor);
        final Spinner account_spin = findViewById(R.id.account);
        final Spinner cc_spin = findViewById(R.id.cc);
        // Until a prep response has filled the spinners they have no item to select.
        if (vendor_spin.getSelectedItem() == null || account_spin.getSelectedItem() == null
                || cc_spin.getSelectedItem() == null) {
            showToast("You must select a vendor");
            return;
        }
        String vendor_str = vendor_spin.getSelectedItem().toString();
        String account_str = account_spin.getSelectedItem().toString();
        // Selected items are the label strings, used directly as keys into the lookup maps.
        String cc_str = cc_spin.getSelectedItem().toString();

        EditText amount_input = findViewById(R.id.amount);
        // Only an empty amount is rejected; the typed text is sent unchanged.
        String amount = amount_input.getText().toString();
        System.out.println(amount);

        TextView purchase_date_input = findViewById(R.id.purchase_date);
        String purchase_date = purchase_date_input.getText().toString();
        System.out.println(purchase_date);

        JSONObject data = new JSONObject();

        try {
            // A spinner left on its hint row fails this lookup, since hint labels are not map
            // keys.
            if (!vendors_all.has(vendor_str)) {
                showToast("You must select a vendor");
                ((TextView)vendor_spin.getSelectedView()).setError("You must select a vendor");
            }
            else if(!accounts_cc.has(cc_str)) {
                showToast("You must select a credit card");
                ((TextView)cc_spin.getSelectedView()).setError("You must select a credit card");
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
                // getInt turns each stored id key, a string from keys(), into an int; a
                // non-numeric key throws, is caught below, and stops the upload.
                int vendor_id = vendors_all.getInt(vendor_str);
                int account_id = accounts_expense.getInt(account_str);
                int cc_id = accounts_cc.getInt(cc_str);


                data.put("vendor_id", vendor_id);
                data.put("cc_id", cc_id);
                data.put("amount", amount);
                data.put("account_id", account_id);
                // Sent as whatever text the date field holds, dashed or slashed depending on
                // whether the user picked a date.
                data.put("purchase_date", purchase_date);

                System.out.println(data);

                if (attFile != null) {
                    data.put("attachment", createAtt());
                }



                showToast("Uploading Receipt", Toast.LENGTH_SHORT);
                System.out.println("Uploading Receipt");
                System.out.println(data);
                // Stays visible until updateFromDownload hides it on the reply.
                showOverlay();
                // A qb_success reply closes the activity; any other reply leaves the form as it
                // is.
                startDownload(upload_url, data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
