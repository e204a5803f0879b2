/*
 * Lets an upload screen pick one file through the system chooser, read it whole into Base64, and
 * record its display name and MIME type, so createAtt can send all three to the server as one JSON
 * object. chooseAttachment starts the chooser. onActivityResult fills attFile, attName and
 * attMimeType, then shows the name in the attachment view and clears its error. createAtt only
 * packages those fields, so it gives null values until a file has been chosen. showOverlay and
 * hideOverlay show or hide the overlay view that covers the form during an upload.
 */
package com.solvivio.finbox001;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the screens that upload a file: the attachment chosen through the system's file
 * chooser, and the overlay that covers the form while an upload runs.
 */
public abstract class FinboxFileAppCompatActivity extends FinboxAppCompatActivity {

    /**
     * onActivityResult matches this request code, so results of other requests started from the
     * screen are ignored.
     */
    static final int CHOOSE_ATTACHMENT = 1;

    /** The attached file's bytes in Base64; null until a file is chosen. */
    protected String attFile;
    protected String attName;
    protected String attMimeType;
    /** The path that a screen uploads to. */
    protected String upload_url = "";

    /** Click handler of the attachment view. */
    public void chooseAttachment(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_file)),
                CHOOSE_ATTACHMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // A cancelled choice, another request code or a result without a URI leaves any earlier
        // attachment as it was.
        if (requestCode != CHOOSE_ATTACHMENT || resultCode != RESULT_OK || result == null
                || result.getData() == null) {
            return;
        }
        Uri uri = result.getData();
        ContentResolver resolver = getContentResolver();
        // The whole file is buffered in memory before encoding, so its size is limited only by the
        // heap.
        try (InputStream in = resolver.openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the JSON
            // string.
            attFile = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed read returns before the name and type are set, so the view keeps showing
            // any earlier attachment.
            showToast("The file could not be read");
            return;
        }

        // The URI's last path segment is the name used when the provider gives no display name.
        attName = uri.getLastPathSegment();
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                attName = cursor.getString(0);
            }
        }
        // The MIME type is the provider's answer if it has one, then a guess from the file name's
        // extension, then the generic binary type.
        attMimeType = resolver.getType(uri);
        if (attMimeType == null) {
            attMimeType = URLConnection.guessContentTypeFromName(attName);
        }
        if (attMimeType == null) {
            attMimeType = "application/octet-stream";
        }

        TextView attachment = findViewById(R.id.attachment);
        attachment.setText(attName);
        // Clearing the error removes the "must attach" mark that a refused submit left on this
        // view.
        attachment.setError(null);
    }

    /** The attachment as the server takes it. */
    public JSONObject createAtt() throws JSONException {
        JSONObject att = new JSONObject();
        att.put("name", attName);
        att.put("mime_type", attMimeType);
        att.put("contents", attFile);
        return att;
    }

    public void showOverlay() {
        findViewById(R.id.overlay).setVisibility(View.VISIBLE);
    }

    public void hideOverlay() {
        findViewById(R.id.overlay).setVisibility(View.GONE);
    }
}
