/*
 * Signs the device in with a username and password. registerDevice runs from the button or from
 * the password field's Done key. It rejects blank fields, stores the credentials in g, sets the
 * api_access preference to "register.android" and calls startDownload. updateFromDownload treats
 * any result without success 1 as a bad login. On success it sets api_access to "pin", saves the
 * returned cookie, finishes, and starts MainActivity.
 */
package com.solvivio.finbox001;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends FinboxAppCompatActivity implements DownloadCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        
        // Listen for the done key in the password field. (Run register function if it's pressed)
        EditText edit_txt = findViewById(R.id.password);
        edit_txt.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                // Returning true marks the Done action as consumed. Other actions return false so
                // their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    registerDevice(v);
                    return true;
                }
                return false;
            }
        });
    }

    public void registerDevice(View view){
        
        EditText username = findViewById(R.id.username);
        EditText password = findViewById(R.id.password);

        String user = username.getText().toString();
        String pass = password.getText().toString();

        // Username is checked first, so when both fields are blank only the username field shows
        // an error.
        if (user.equals("")) {
            username.setError("This field cannot be blank");
            System.out.println("Empty Username or Password");
            return;
        } else if (pass.equals("")) {
            password.setError("This field cannot be blank");
            return;
        }

        g.setUsername(user);
        g.setPassword(pass);

        // api_access and the credentials are stored before startDownload is called.
        editor.putString("api_access", "register.android");
        editor.commit();

        startDownload();

    }

    /**
     * The String overload does nothing; only JSON results are acted on.
     */
    public void updateFromDownload(String result) {
    }

    
    public void updateFromDownload(JSONObject result) {
        if (result != null) {
          try {
            // success defaults to 0, so a response lacking the key reports the invalid-combination
            // toast instead of throwing.
            int success = 0;
            if (result.has("success")){
                success = result.getInt("success");
            }
            if (success != 1) {
              showToast("Invalid username/password combination", -1, Gravity.CENTER);
              return;
            }
    
            // A missing user object or cookie throws JSONException here, before the editor
            // changes. api_access then stays "register.android" and the screen stays open.
            JSONObject userobj = result.getJSONObject("user");
            
            editor.putString("api_access", "pin");
            editor.putString("cookie", userobj.getString("cookie"));
            editor.commit();

            showToast("Registration Successful", -1, Gravity.CENTER);
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);

          } catch (JSONException e) {
            e.printStackTrace();
          }

        }
      }

}
