/*
 * Drives the global chat screen against the GLOBALCHATROOM node. Tests write messages straight
 * into the room or send one through the screen, then check the list it shows, its mList field and
 * what is stored. A destroyed screen must stop reacting to the room, and an empty message must
 * store nothing.
 */
package garralin.dexian.secretdevltd.com.garralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlobalChatTest extends AppTest {

    private static DatabaseReference room() {
        return FirebaseDatabase.getInstance().getReference("GLOBALCHATROOM");
    }

    private static GlobalChat open() {
        GlobalChat screen = Robolectric.buildActivity(GlobalChat.class).setup().get();
        idle();
        return screen;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<ChatMessage> storedMessages() {
        return read(room().orderByKey(), ChatMessage.class);
    }

    @Test
    public void showsTheNewest300MessagesOldestFirst() {
        // Keys 1700000000000 to 1700000000300 grow by one, so key order is message order; with 301
        // messages and 300 shown, message 0 is the one dropped, index 0 holds message 1 and
        // position 299 holds message 300.
        for (int i = 0; i < 301; i++) {
            room().child((1700000000000L + i) + "").setValue(new ChatMessage("" + i, "message " + i, "Bob", "u", "UTC Time: " + i));
        }
        GlobalChat screen = open();
        RecyclerView list = screen.findViewById(R.id.RV_messageRecyclerView);
        assertEquals(300, list.getAdapter().getItemCount());
        assertEquals("message 1", screen.mList.get(0).getMessage());
        View newest = list.findViewHolderForAdapterPosition(299).itemView;
        assertEquals("Bob", text(newest, R.id.TV_sender));
        assertEquals("message 300", text(newest, R.id.TV_message));
        assertEquals("UTC Time: 300", text(newest, R.id.TV_messageDate));
    }

    @Test
    public void sendStoresTheMessageUnderTheUsersNameAndShowsIt() {
        // The sender name comes from the UNAME entry of the APP preferences, written before the
        // screen opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("APP", 0).edit().putString("UNAME", "Ann").commit();
        GlobalChat screen = open();
        EditText field = screen.findViewById(R.id.ET_message);
        field.setText("hello all");
        screen.findViewById(R.id.btn_messageSend).performClick();
        idle();

        ChatMessage sent = storedMessages().get(0);
        assertEquals("hello all", sent.getMessage());
        assertEquals("Ann", sent.getSender());
        // The date is "UTC Time: " followed by two-digit, two-digit and four-digit date parts and
        // an hh:mm:ss time.
        assertTrue(sent.getDate().matches("UTC Time: \\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("", field.getText().toString());
        // The sent message is the only one, so it fills position 0 once the screen hears the
        // write.
        View row = ((RecyclerView) screen.findViewById(R.id.RV_messageRecyclerView)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("hello all", text(row, R.id.TV_message));
    }

    @Test
    public void closedChatNoLongerFollowsTheRoom() {
        ActivityController<GlobalChat> screen = Robolectric.buildActivity(GlobalChat.class).setup();
        idle();
        // The screen is destroyed before the write, so a list that stays empty shows that its room
        // listener was removed.
        screen.destroy();
        room().child("1700000000000").setValue(new ChatMessage("1", "late", "Bob", "u", "UTC Time: 1"));
        idle();
        assertEquals(0, screen.get().mList.size());
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        GlobalChat screen = open();
        // Clicking with the field untouched sends nothing and shows a toast.
        screen.findViewById(R.id.btn_messageSend).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("Please write some message"));
        assertEquals(0, storedMessages().size());
    }
}
