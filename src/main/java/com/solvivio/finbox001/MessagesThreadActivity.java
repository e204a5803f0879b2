/*
 * Shows one message thread. onCreate reads threadID from the intent extras and builds download_url
 * "messages/thread/<id>", and each onResume passes it to startDownload. For a result with success
 * 1, updateFromDownload sets the company name and the "Re: " subject, empties msgContainer, and
 * inflates one row per entry of main.thread, choosing the layout by the entry's source.
 * replyToThread opens the reply screen with the same threadID, and returnToMessages starts
 * MessagesActivity.
 */
package com.solvivio.finbox001;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesThreadActivity extends FinboxAppCompatActivity implements DownloadCallback {

  private LinearLayout msgContainer;
  private String threadID;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.message_thread);
    // Without extras finish() is called, but onCreate continues and builds download_url from a
    // null threadID.
    Bundle params = getIntent().getExtras();

    if (params == null) {
        finish();
    } else {
        threadID = params.getString("threadID");
    }
    System.out.println("Thread ID is " + threadID);
    download_url = "messages/thread/" + threadID; 

    msgContainer = findViewById(R.id.messages);

  }

  protected void onResume(){
      super.onResume();
      setCurrentDate();
      startDownload(download_url);
  }


  public void updateFromDownload(JSONObject result) {
    try {
      // getInt throws when success is absent, so such a response falls into the catch and leaves
      // the screen unchanged.
      if (result != null && result.getInt("success")==1) {
        JSONObject usermeta = result.getJSONObject("usermeta");
        TextView company = findViewById(R.id.company);
        company.setText(usermeta.getString("company_name"));

        JSONObject main = result.getJSONObject("main");

        TextView subject = findViewById(R.id.thread_subject);
        String subjectstr = "Re: " + main.getString("subject");
        subject.setText(subjectstr);

        formatSqlDate("2018-01-01 12:12:12", "sec"); 

        JSONArray thread = main.getJSONArray("thread");

        // Every onResume reloads the whole thread, so clearing first keeps rows from being shown
        // twice.
        msgContainer.removeAllViews();

        for (int i=0; i < thread.length(); i++){
            JSONObject msg = thread.getJSONObject(i);
            System.out.println("Message " + i +":");
            System.out.println(msg.toString());

            LinearLayout msglayout;
            // Only source "user" selects message_from_user; any other value uses message_to_user.
            if (msg.getString("source").equals("user")){
                msglayout = (LinearLayout) View.inflate(this, R.layout.message_from_user, null);
            } else {
                msglayout = (LinearLayout) View.inflate(this, R.layout.message_to_user, null);
            }
            TextView m = msglayout.findViewById(R.id.message);
            TextView att = msglayout.findViewById(R.id.msg_attachment);
            TextView d = msglayout.findViewById(R.id.msg_date);

            // Only an object-valued att shows text, and that text is the value of its first key.
            // For example, {"12":"receipt.pdf"} shows receipt.pdf. Any other value hides the
            // attachment view.
            Object attobj = msg.get("att");
            if ( attobj instanceof JSONObject ){
                Iterator<String> keys = ((JSONObject)attobj).keys();
                String key = keys.next();
                att.setText(((JSONObject)attobj).getString(key));

                // The row tag is first set to the index i. After addView it is replaced with i+30,
                // so a later getTag on the third row returns 32.
                msglayout.setTag(i);
                System.out.println("Setting tag to be " + i);
            } else {
                att.setVisibility(View.GONE);
            }
            System.out.println(attobj.toString());
            
            m.setText(msg.getString("message"));
            // The raw created value is passed through formatSqlDate before display.
            d.setText(formatSqlDate(msg.getString("created")));

            System.out.println(msglayout.toString());
            System.out.println(msglayout.getTag());

            msgContainer.addView(msglayout);

            msglayout.setTag(i+30);
        }


        } 
    } catch (JSONException e) {
      e.printStackTrace();
    } 
  }

  /**
   * Prints the clicked view, its tag (or "Tag is null" when it has none) and its id.
   */
  public void downloadAttachment(View view){
    System.out.println(view);
    Object tag_o = view.getTag();
    System.out.println(tag_o);
    if (tag_o == null){
        System.out.println("Tag is null");
    }
    if (tag_o != null) {
        String tag = tag_o.toString();  
        System.out.println(tag);
    }
    int id = view.getId();
    System.out.println(id);
  }

  public void returnToMessages(View view){
    Intent intent = new Intent(this, MessagesActivity.class);
    startActivity(intent);
  }

  public void replyToThread(View view){
    System.out.println(view.getTag());

    Intent intent = new Intent(this, MessagesReplyActivity.class);

    // Pass the thread ID to the reply screen
    Bundle params = new Bundle();
    params.putString("threadID", threadID);
    intent.putExtras(params);
    
    startActivity(intent);

  }
}
