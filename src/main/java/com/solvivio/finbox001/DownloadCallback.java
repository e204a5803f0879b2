package com.solvivio.finbox001;

import android.net.NetworkInfo;

import org.json.JSONObject;

interface DownloadCallback {
// Indicates that the download has completed.
    void finishDownloading();

    void updateFromDownload(String result);
    void updateFromDownload(JSONObject result);
    // Indicate progress in the download.
    void onProgressUpdate(int progressCode, int percentComplete);

    // get the active network
    NetworkInfo getActiveNetworkInfo();

    // All of the progressCode values.
    interface Progress {
        /**
         * ERROR is the only negative code. The others rise from 0 to 3 as a download moves from
         * connecting to a fully processed stream.
         */
        int ERROR = -1;
        int CONNECT_SUCCESS = 0;
        int GET_INPUT_STREAM_SUCCESS = 1;
        int PROCESS_INPUT_STREAM_IN_PROGRESS = 2;
        int PROCESS_INPUT_STREAM_SUCCESS = 3;
    }
}
