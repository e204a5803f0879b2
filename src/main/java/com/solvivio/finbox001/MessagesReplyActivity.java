/*
 * Posts a reply to an existing thread. The thread ID comes from the threadID extra of the
 * launching intent and is used both in upload_url "messages/reply/<id>" and as thread_id in the
 * payload. submitMessage adds the message text, plus an attachment when attFile is set, and passes
 * the payload to startDownload. updateFromDownload shows error_msg on an error result. On success
 * 1 it sets the company name, and it finishes the screen once main.msg_success is 1.
 */
package com.solvivio.finbox001;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagesReplyActivity extends FinboxFileAppCompatActivity implements DownloadCallback {

  String threadID;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.message_reply);
    Bundle params = getIntent().getExtras();

    // finish() does not stop onCreate, so with no extras threadID stays null and the concatenation
    // below yields "messages/reply/null".
    if (params == null) {
        finish();
    } else {
        threadID = params.getString("threadID");
    }
    System.out.println("Thread ID is " + threadID);
    download_url = "";
    // upload_url is fixed here, so it always uses the thread ID read at creation.
    upload_url = "messages/reply/" + threadID;

  }

  protected void onResume(){
      super.onResume();
      setCurrentDate();
      startDownload(download_url);
  }


  public void updateFromDownload(JSONObject result) {
    if (result != null) {
      try {
        if (result.has("error")) {
          result.getString("error");
          String error_msg = result.getString("error_msg");
          showToast(error_msg);
        } else if (result.has("success") && result.getInt("success")==1) {
          JSONObject usermeta = result.getJSONObject("usermeta");
          TextView company = findViewById(R.id.company);
          company.setText(usermeta.getString("company_name"));
          if (result.has("main")) {
            JSONObject main = result.getJSONObject("main");
            int msg_success = main.getInt("msg_success");
            if (msg_success == 1) {
              showToast("Message Successful", Toast.LENGTH_LONG);
              finish();
            }
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public void submitMessage(View v) {
    System.out.println("Creating New Thread");
    
    EditText messageText = findViewById(R.id.message);
    
    System.out.println(messageText.getText());

    JSONObject data = new JSONObject();
    try {
      // thread_id is sent in the body as well as in the upload_url path.
      data.put("thread_id", threadID); 
      data.put("message", messageText.getText());

      // An attachment is added only when a file has been chosen; otherwise the payload holds just
      // the ID and text.
      if (attFile != null) {
        data.put("attachment", createAtt());
      }

      showToast("Sending Message", Toast.LENGTH_SHORT);
      startDownload(upload_url, data);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

}
