/*
 * Base for the screen tests: each test runs under Robolectric against a fresh ApiServer loaded
 * from stubs/data.json, listening on the port of the api_base_url string. The helpers drive views
 * by id or by visible text. The server answers on its own threads, while replies reach the app
 * only when await or select idles the main looper. register goes through the register screen so
 * that later requests carry a cookie the server knows. attach writes the chosen file into the
 * per-test temporary folder.
 */
package com.solvivio.finbox001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import apistub.ApiServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Runs the app's screens against the stand-in API server on the base URL's port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    /**
     * Holds the files handed back to the attachment chooser. JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        // The path is relative to the working directory. Because each test gets a new server,
        // bills and messages stored in one test are gone in the next.
        server = new ApiServer(Paths.get("stubs/data.json"));
        // Only the port of the base URL is used, and the server binds the loopback address.
        server.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets replies reach the main thread until the condition holds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is ten seconds. The condition is tested before the deadline, so a condition
        // that becomes true on the last pass still passes.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks posted to the main thread, including replies that background requests
            // posted there.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Gives the server and request threads time to make progress between passes.
            Thread.sleep(10);
        }
    }

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start, resume and visible, so its views are
        // laid out and clickable when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static <T extends Activity> T launchThread(Class<T> screen, String threadID) {
        return launch(screen, new Intent().putExtra("threadID", threadID));
    }

    /** Registers the device through the register screen. */
    protected static void register(String username, String password) throws InterruptedException {
        RegisterActivity activity = launch(RegisterActivity.class, null);
        type(activity, R.id.username, username);
        type(activity, R.id.password, password);
        tap(activity, R.string.register);
        // Returns once api_access reads pin. A wrong password makes this time out instead.
        await(() -> prefs().getString("api_access", "").equals("pin"));
    }

    protected static void register() throws InterruptedException {
        register("jdoe", "ledger-42");
    }

    protected static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the control that shows the string; a reply waits for the next idle of the main looper. */
    protected static void tap(Activity activity, int stringId) {
        View control = withText(activity.getWindow().getDecorView(), activity.getString(stringId));
        // The assertion message is the text that was looked for, so a failure names the missing
        // control.
        assertNotNull(activity.getString(stringId), control);
        // performClick returns true only when a click listener ran, so a control without one fails
        // here.
        assertTrue(control.performClick());
    }

    private static View withText(View view, String text) {
        // The search is depth-first in child order, and the first TextView, Button or EditText
        // whose text matches exactly wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void select(Activity activity, int spinnerId, String item) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared with equals, so the adapter must hold strings equal to item.
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
                // Lets selection callbacks posted to the main thread run before the test goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails with the item's name when no entry matches.
        fail(item);
    }

    /** Asserts that the activity opened the screen, and returns its intent. */
    protected static Intent opened(Activity activity, Class<?> screen) {
        // Takes the intent off the shadow's queue, so a second call returns the next started
        // activity, not this one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Chooses a file through the attachment view's chooser. */
    protected void attach(Activity activity, String name, String contents) throws Exception {
        activity.findViewById(R.id.attachment).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser carries the actual content request in EXTRA_INTENT.
        Intent request = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        File file = files.newFile(name);
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        // Answers the chooser with a file Uri, as a picker returning that file would.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // The attachment view must show the chosen name once the result is handled.
        assertEquals(name, text(activity, R.id.attachment));
    }

    /** Asserts the attachment object that the server took. */
    protected static void assertAttachment(JSONObject attachment, String name, String mimeType,
            String contents) throws Exception {
        assertEquals(name, attachment.getString("name"));
        assertEquals(mimeType, attachment.getString("mime_type"));
        // The basic decoder rejects line breaks, so the app must send the contents as unwrapped
        // Base64.
        assertEquals(contents, new String(java.util.Base64.getDecoder()
                .decode(attachment.getString("contents")), StandardCharsets.UTF_8));
    }
}
