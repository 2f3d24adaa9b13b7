package garralin.dexian.secretdevltd.com.garralin;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchPigeonsTest extends AppTest {

    @Test
    public void findsEveryOwnersPigeonWhoseRingStartsWithTheTextAndShowsItReadOnly() {
        store(new Pigeon(1, "BELG 20-1", "ONE", "Male", "BELG 19-1", "BELG 19-2", "Null", "a"));
        store(new Pigeon(2, "BELG 21-2", "TWO", "Female", "BELG 19-1", "BELG 19-2", "Null", "b"));
        store(new Pigeon(3, "NL 20-3", "THREE", "Male", "NL 19-1", "NL 19-2", "Null", "a"));
        store(new Pigeon(4, "BEL 20-4", "FOUR", "Male", "BEL 19-1", "BEL 19-2", "Null", "a"));
        SearchPigeons screen = Robolectric.buildActivity(SearchPigeons.class).setup().get();
        ((EditText) screen.findViewById(R.id.ET_SearchedRingNo)).setText("belg");
        screen.findViewById(R.id.btn_pleaseSearch).performClick();
        idle();

        RecyclerView results = screen.findViewById(R.id.RV_searchRecyclerView);
        assertEquals(2, results.getAdapter().getItemCount());
        View second = results.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("BELG 21-2", ((TextView) second.findViewById(R.id.TV_pigeonRingNo)).getText().toString());
        second.performClick();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("TWO", ((TextView) dialog.findViewById(R.id.TV_pName)).getText().toString());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.btn_edit).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.btn_delete).getVisibility());
    }
}
