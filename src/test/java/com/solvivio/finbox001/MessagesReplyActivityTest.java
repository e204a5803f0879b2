/*
 * Tests of the reply screen. A reply with an attachment shows up as the second message of thread
 * 2, drawn as sent by the user. A reply to an unknown thread id is refused with the server's
 * message.
 */
package com.solvivio.finbox001;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import org.junit.Test;

public class MessagesReplyActivityTest extends ServerTestCase {

    @Test
    public void replyWithAttachmentShowsInThread() throws Exception {
        register();
        MessagesReplyActivity activity = launchThread(MessagesReplyActivity.class, "2");
        type(activity, R.id.message, "Found it, thanks.");
        attach(activity, "mileage.csv", "miles");
        tap(activity, R.string.send);
        await(activity::isFinishing);
        assertEquals("Message Successful", toast());

        MessagesThreadActivity thread = launchThread(MessagesThreadActivity.class, "2");
        LinearLayout messages = thread.findViewById(R.id.messages);
        await(() -> messages.getChildCount() == 2);
        // A null date skips the date check, so only the colour, text and attachment name are
        // compared.
        MessagesThreadActivityTest.assertMessage(messages.getChildAt(1),
                MessagesThreadActivityTest.FROM_USER, "Found it, thanks.", null, "mileage.csv");
    }

    @Test
    public void unknownThreadIsRefused() throws Exception {
        register();
        MessagesReplyActivity activity = launchThread(MessagesReplyActivity.class, "99");
        type(activity, R.id.message, "Hello?");
        tap(activity, R.string.send);
        await(() -> "No such thread".equals(toast()));
    }
}
