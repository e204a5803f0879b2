/*
 * Tests of how the thread screen draws its messages and what its buttons open. assertMessage is
 * also used by the reply tests. It checks one message row: its background colour, its text, its
 * date when one is given, and the attachment label. That label must be hidden when no attachment
 * is expected and show the file name otherwise.
 */
package com.solvivio.finbox001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

public class MessagesThreadActivityTest extends ServerTestCase {

    /**
     * Background colours that tell the user's own messages apart from messages sent to the user.
     */
    static final int FROM_USER = 0xFFD6E8FA;
    static final int TO_USER = 0xFFEEEEEE;

    static void assertMessage(View row, int background, String message, String date, String att) {
        assertEquals(background, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(message, ((TextView) row.findViewById(R.id.message)).getText().toString());
        if (date != null) {
            assertEquals(date, ((TextView) row.findViewById(R.id.msg_date)).getText().toString());
        }
        TextView attachment = row.findViewById(R.id.msg_attachment);
        assertEquals(att == null ? View.GONE : View.VISIBLE, attachment.getVisibility());
        if (att != null) {
            assertEquals(att, attachment.getText().toString());
        }
    }

    @Test
    public void showsEachMessageInItsLayoutAndOpensReply() throws Exception {
        register();
        MessagesThreadActivity activity = launchThread(MessagesThreadActivity.class, "1");
        LinearLayout messages = activity.findViewById(R.id.messages);
        await(() -> messages.getChildCount() == 2);
        assertEquals("Re: Missing March statement", text(activity, R.id.thread_subject));
        // The dates read as formatSqlDate renders them: month name, day, year and 12-hour time to
        // the minute.
        assertMessage(messages.getChildAt(0), FROM_USER, "I can't find the March bank statement.",
                "Nov 2, 2026 9:15 AM", null);
        assertMessage(messages.getChildAt(1), TO_USER, "Here it is, attached.",
                "Nov 2, 2026 10:02 AM", "march-statement.pdf");
        // performClick returns true only when the view has a click listener, so the row with an
        // attachment must be clickable.
        assertTrue(messages.getChildAt(1).performClick());

        tap(activity, R.string.reply);
        // Reply passes the current thread's id on as the threadID extra.
        assertEquals("1", opened(activity, MessagesReplyActivity.class).getStringExtra("threadID"));
        // The Messages button leads back to the list screen.
        tap(activity, R.string.messages);
        opened(activity, MessagesActivity.class);
    }
}
