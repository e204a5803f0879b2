/*
 * Sends a JSON body by POST on a background AsyncTask and passes the parsed JSON reply, or null on
 * any failure, to the host activity's DownloadCallback. getInstance finds the headless fragment by
 * its tag or adds it. onAttach takes the host as the callback, and onDetach drops it.
 * startDownload gives that callback to a new DownloadTask. The task reports progress codes while
 * it connects and reads, then calls updateFromDownload and finishDownloading on the main thread.
 */
package com.solvivio.finbox001;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headless fragment that sends one request to the server off the main thread. The reply, parsed,
 * goes to the activity's updateFromDownload on the main thread, followed by finishDownloading.
 */
public class FinboxNetworkFragment extends Fragment {

    static final String TAG = "FinboxNetworkFragment";

    private DownloadCallback callback;

    /** Finds the activity's network fragment, adding it first when it has none. */
    static FinboxNetworkFragment getInstance(FragmentManager fragmentManager) {
        FinboxNetworkFragment fragment =
                (FinboxNetworkFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new FinboxNetworkFragment();
            // commitNow attaches the fragment before returning, so onAttach has already set the
            // callback when the caller starts a download on it.
            fragmentManager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement DownloadCallback, or this cast throws.
        callback = (DownloadCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    /** POSTs the JSON body to the url. */
    void startDownload(String url, String body) {
        // Each call makes its own task, which keeps the callback that is set at this moment.
        new DownloadTask(callback).execute(url, body);
    }

    private static class DownloadTask extends AsyncTask<String, Integer, JSONObject> {

        private final DownloadCallback callback;

        DownloadTask(DownloadCallback callback) {
            this.callback = callback;
        }

        /** Null when there is no network, the request fails or the reply is not JSON. */
        @Override
        protected JSONObject doInBackground(String... params) {
            NetworkInfo networkInfo = callback.getActiveNetworkInfo();
            // With no connected network the task reports ERROR and returns null without opening a
            // connection.
            if (networkInfo == null || !networkInfo.isConnected()) {
                publishProgress(DownloadCallback.Progress.ERROR, 0);
                return null;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(params[0]).openConnection();
                // Fifteen seconds to connect and thirty to wait for data, in milliseconds; going
                // past either throws an IOException, which the catch below turns into null.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(params[1].getBytes(StandardCharsets.UTF_8));
                }
                publishProgress(DownloadCallback.Progress.CONNECT_SUCCESS, 0);

                // HttpURLConnection throws here for an HTTP error status, so such replies also end
                // as null.
                try (InputStream in = connection.getInputStream()) {
                    publishProgress(DownloadCallback.Progress.GET_INPUT_STREAM_SUCCESS, 0);
                    int length = connection.getContentLength();
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        reply.write(buffer, 0, read);
                        publishProgress(DownloadCallback.Progress.PROCESS_INPUT_STREAM_IN_PROGRESS,
                                length > 0 ? reply.size() * 100 / length : 0);
                    }
                    publishProgress(DownloadCallback.Progress.PROCESS_INPUT_STREAM_SUCCESS, 100);
                    // The whole reply must be one JSON object; an array or any other text throws
                    // JSONException and the result is null.
                    return new JSONObject(reply.toString("UTF-8"));
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                publishProgress(DownloadCallback.Progress.ERROR, 0);
                return null;
            } finally {
                if (connection != null) {
                    // This runs on every path, including the returns inside the try block.
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            callback.onProgressUpdate(progress[0], progress[1]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            callback.updateFromDownload(result);
            callback.finishDownloading();
        }
    }
}
