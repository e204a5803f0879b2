/*
 * Composes a new message thread. Each onResume passes the empty download_url to startDownload.
 * submitMessage builds a JSON payload from the subject and message fields, adding an attachment
 * only when attFile is set, and sends it with upload_url "messages/new". The DownloadCallback
 * method updateFromDownload shows error_msg when the result has an error key. When success is 1 it
 * shows the company name from usermeta, and once main.msg_success is 1 it toasts and finishes the
 * activity.
 */
package com.solvivio.finbox001;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagesNewActivity extends FinboxFileAppCompatActivity implements DownloadCallback {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.message_new);
      download_url = "";
      // onResume passes download_url to startDownload on every resume, while upload_url is used
      // only by submitMessage.
      upload_url = "messages/new";
  }


  protected void onResume(){
      super.onResume();
      setCurrentDate();

      startDownload(download_url);
  }

  public void updateFromDownload(JSONObject result) {
    if (result != null) {
      try {
        // An error key wins: a response carrying both error and success is handled as an error. A
        // missing error_msg throws JSONException, which is caught below and ends handling
        // silently.
        if (result.has("error")) {
          result.getString("error");
          String error_msg = result.getString("error_msg");
          showToast(error_msg);
        } else if (result.has("success") && result.getInt("success")==1) {
          JSONObject usermeta = result.getJSONObject("usermeta");
          TextView company = findViewById(R.id.company);
          company.setText(usermeta.getString("company_name"));
          // A response without main only refreshes the company name. A msg_success other than 1
          // leaves the screen open so the user can resend.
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

    EditText subjectText = findViewById(R.id.subject);
    EditText messageText = findViewById(R.id.message);

    System.out.println(subjectText.getText());
    System.out.println(messageText.getText());

    JSONObject data = new JSONObject();
    try {
      data.put("subject", subjectText.getText()); 
      data.put("message", messageText.getText());

      // An attachment is added only when a file is set.
      if (attFile != null) {
        data.put("attachment", createAtt());
      }

      System.out.println(data.toString());

      showToast("Sending Message", Toast.LENGTH_SHORT);
      // The reply arrives through updateFromDownload, which finishes the screen once msg_success
      // is 1.
      startDownload(upload_url, data);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

}
