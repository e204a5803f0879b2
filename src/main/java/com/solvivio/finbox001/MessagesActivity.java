package com.solvivio.finbox001;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's message threads from "messages". A tap on a thread opens it; New Message opens
 * the compose screen.
 */
public class MessagesActivity extends FinboxAppCompatActivity implements DownloadCallback {

  private LinearLayout threadContainer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.message_list);
      download_url = "messages";
      threadContainer = findViewById(R.id.threads);
  }

  protected void onResume(){
      super.onResume();
      setCurrentDate();
      // Fetched on every resume, so a thread started meanwhile is listed.
      startDownload(download_url);
  }

  public void updateFromDownload(JSONObject result) {
    try {
      if (result != null && result.getInt("success")==1) {
        JSONObject usermeta = result.getJSONObject("usermeta");
        g.setCompanyName(usermeta.getString("company_name"));
        showCompanyName();

        JSONArray threads = result.getJSONObject("main").getJSONArray("threads");
        threadContainer.removeAllViews();
        for (int i=0; i < threads.length(); i++){
            JSONObject thread = threads.getJSONObject(i);
            TextView row = (TextView) View.inflate(this, R.layout.message_thread_row, null);
            row.setText(thread.getString("subject"));
            row.setTag(thread.getString("id"));
            threadContainer.addView(row);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /** Click handler of a thread's row, whose tag holds the thread's id. */
  public void openThread(View view){
    Intent intent = new Intent(this, MessagesThreadActivity.class);
    intent.putExtra("threadID", view.getTag().toString());
    startActivity(intent);
  }

  public void newMessage(View view){
    startActivity(new Intent(this, MessagesNewActivity.class));
  }
}
