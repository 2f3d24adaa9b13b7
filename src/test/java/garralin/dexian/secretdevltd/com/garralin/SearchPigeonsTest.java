/*
 * Drives the search screen: pigeons of several owners are stored, a ring prefix is typed and
 * searched, and tests check the result list, the read-only pedigree dialog and which database
 * listeners stay active. search sets the text, clicks and idles, and results finds the list by id.
 * Each newer search must replace the earlier one's listener, and destroying the screen must remove
 * the last.
 */
package garralin.dexian.secretdevltd.com.garralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchPigeonsTest extends AppTest {

    private static void search(SearchPigeons screen, String text) {
        ((EditText) screen.findViewById(R.id.ET_SearchedRingNo)).setText(text);
        screen.findViewById(R.id.btn_pleaseSearch).performClick();
        idle();
    }

    private static RecyclerView results(SearchPigeons screen) {
        return screen.findViewById(R.id.RV_searchRecyclerView);
    }

    @Test
    public void findsEveryOwnersPigeonWhoseRingStartsWithTheTextAndShowsItReadOnly() {
        // Owners a and b are both stored, since the search is not limited by owner; BEL 20-4
        // shares only BEL with the prefix.
        store(new Pigeon(1, "BELG 20-1", "ONE", "Male", "BELG 19-1", "BELG 19-2", "Null", "a"));
        store(new Pigeon(2, "BELG 21-2", "TWO", "Female", "BELG 19-1", "BELG 19-2", "Null", "b"));
        store(new Pigeon(3, "NL 20-3", "THREE", "Male", "NL 19-1", "NL 19-2", "Null", "a"));
        store(new Pigeon(4, "BEL 20-4", "FOUR", "Male", "BEL 19-1", "BEL 19-2", "Null", "a"));
        SearchPigeons screen = Robolectric.buildActivity(SearchPigeons.class).setup().get();
        // Lower-case "belg" matches BELG 20-1 and BELG 21-2 but not NL 20-3 or BEL 20-4, so the
        // prefix match ignores case.
        search(screen, "belg");

        RecyclerView results = results(screen);
        assertEquals(2, results.getAdapter().getItemCount());
        // Position 1 holds BELG 21-2, after BELG 20-1.
        View second = results.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("BELG 21-2", ((TextView) second.findViewById(R.id.TV_pigeonRingNo)).getText().toString());
        second.performClick();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("TWO", ((TextView) dialog.findViewById(R.id.TV_pName)).getText().toString());
        // Edit and delete are hidden here, so the dialog is read-only.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.btn_edit).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.btn_delete).getVisibility());
    }

    @Test
    public void onlyTheLatestSearchOfAnOpenScreenFollowsChanges() {
        store(new Pigeon(1, "BELG 20-1", "ONE", "Male", "BELG 19-1", "BELG 19-2", "Null", "a"));
        store(new Pigeon(3, "NL 20-3", "THREE", "Male", "NL 19-1", "NL 19-2", "Null", "a"));
        ActivityController<SearchPigeons> controller = Robolectric.buildActivity(SearchPigeons.class).setup();
        SearchPigeons screen = controller.get();
        search(screen, "belg");
        search(screen, "nl");

        // BELG 20-5 matches only the first search; the list staying at NL 20-3 shows that search
        // stopped listening.
        store(new Pigeon(5, "BELG 20-5", "FIVE", "Male", "BELG 19-1", "BELG 19-2", "Null", "a"));
        idle();
        assertEquals(1, screen.pList.size());
        assertEquals("NL 20-3", screen.pList.get(0).get_ringNo());

        controller.destroy();
        // After destroy, even a match for the last search is not added.
        store(new Pigeon(6, "NL 20-6", "SIX", "Male", "NL 19-1", "NL 19-2", "Null", "a"));
        idle();
        assertEquals(1, screen.pList.size());
    }

    @Test
    public void ancestorOpensOnceAndARowReusedForAPigeonWithoutPictureShowsNone() throws Exception {
        Pigeon son = new Pigeon(1, "BELG 20-1", "ONE", "Male", "BELG 19-1", "BELG 19-2", "Null", "a");
        son.setPigeonPicture(AddPigeonTest.photo().toString());
        store(son);
        store(new Pigeon(2, "BELG 20-2", "TWO", "Male", "BELG 19-1", "BELG 19-2", "Null", "a"));
        store(new Pigeon(3, "BELG 19-1", "DAD", "Male", "BELG 18-1", "BELG 18-2", "Null", "a"));
        SearchPigeons screen = Robolectric.buildActivity(SearchPigeons.class).setup().get();
        // BELG 20 matches both sons but not the father BELG 19-1, so position 0 is the son with
        // the photo.
        search(screen, "BELG 20");

        RecyclerView.ViewHolder first = results(screen).findViewHolderForAdapterPosition(0);
        ImageView picture = first.itemView.findViewById(R.id.IV_pigeonPicture);
        assertTrue(shown(picture));
        // Rebinding holder 0 to the pigeon without a picture must clear the photo.
        results(screen).getAdapter().bindViewHolder(first, 1);
        assertNull(picture.getDrawable());

        first.itemView.performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.TV_F).performClick();
        idle();
        Dialog father = ShadowDialog.getLatestDialog();
        assertEquals("DAD", ((TextView) father.findViewById(R.id.TV_pName)).getText().toString());
        // The father's record changes after his dialog opened; the same latest dialog shows that
        // no second one opened.
        store(new Pigeon(3, "BELG 19-1", "DAD", "Male", "BELG 18-1", "BELG 18-2", "fast", "a"));
        idle();
        assertSame(father, ShadowDialog.getLatestDialog());
    }
}
