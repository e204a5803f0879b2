/*
 * Tests of the compose screen. A new thread with an attachment is stored on the server. A missing
 * message is refused with the server's own text, and the screen stays open. A cookie the server
 * does not know is refused.
 */
package com.solvivio.finbox001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

public class MessagesNewActivityTest extends ServerTestCase {

    @Test
    public void newThreadWithAttachmentReachesServer() throws Exception {
        register();
        MessagesNewActivity activity = launch(MessagesNewActivity.class, null);
        type(activity, R.id.subject, "Quarterly taxes");
        type(activity, R.id.message, "When are they due?");
        attach(activity, "notes.txt", "q3 notes");
        tap(activity, R.string.send);

        await(activity::isFinishing);
        assertEquals("Message Successful", toast());
        // The server starts with three threads, as the refusal test also checks, so the new thread
        // is at index 3.
        JSONObject thread = server.data.getJSONArray("threads").getJSONObject(3);
        assertEquals("Quarterly taxes", thread.getString("subject"));
        JSONObject message = thread.getJSONArray("thread").getJSONObject(0);
        assertEquals("When are they due?", message.getString("message"));
        // The server files the attachment's name under key "2" of the message's att object.
        assertEquals("notes.txt", message.getJSONObject("att").getString("2"));
    }

    @Test
    public void emptyMessageShowsServerErrorAndStays() throws Exception {
        register();
        MessagesNewActivity activity = launch(MessagesNewActivity.class, null);
        type(activity, R.id.subject, "Quarterly taxes");
        tap(activity, R.string.send);

        // The refusal text is the server's error, shown as a toast.
        await(() -> "You must enter a subject and a message".equals(toast()));
        assertFalse(activity.isFinishing());
        assertEquals(3, server.data.getJSONArray("threads").length());
    }

    @Test
    public void unknownCookieIsRefused() throws Exception {
        // api_access "pin" passes the launcher's registration check, while the unknown cookie
        // makes the server refuse the screen's first request.
        prefs().edit().putString("api_access", "pin").putString("cookie", "stale").commit();
        launch(MessagesNewActivity.class, null);
        await(() -> "This device is not registered".equals(toast()));
    }
}
