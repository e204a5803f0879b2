/*
 * Checks that the message list shows the registered user's threads in the server's order under the
 * company header, that tapping a row opens that thread, and that New Message opens the compose
 * screen.
 */
package com.solvivio.finbox001;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

public class MessagesActivityTest extends ServerTestCase {

    @Test
    public void listsOwnThreadsAndOpensThemOrNewMessage() throws Exception {
        register();
        MessagesActivity activity = launch(MessagesActivity.class, null);
        LinearLayout threads = activity.findViewById(R.id.threads);
        await(() -> threads.getChildCount() == 2);
        assertEquals("Missing March statement", ((TextView) threads.getChildAt(0)).getText().toString());
        assertEquals("Mileage rate", ((TextView) threads.getChildAt(1)).getText().toString());
        assertEquals("Harbor Lane Plumbing", text(activity, R.id.company));

        threads.getChildAt(1).performClick();
        // The intent started by the tapped row is launched, so the thread screen loads the thread
        // that row stands for.
        MessagesThreadActivity thread = launch(MessagesThreadActivity.class,
                opened(activity, MessagesThreadActivity.class));
        await(() -> text(thread, R.id.thread_subject).equals("Re: Mileage rate"));

        tap(activity, R.string.new_message);
        opened(activity, MessagesNewActivity.class);
    }
}
