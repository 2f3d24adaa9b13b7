/*
 * Drives the my-pigeons screen: pigeons are stored straight into the database, the screen opens
 * with UID me, and tests tap rows, the pedigree dialog and its edit form. They then check dialogs,
 * toasts and stored records. Helpers find rows by adapter position and each new dialog through
 * ShadowDialog's latest one, so each click must be followed by idle before the next dialog is
 * read. The edit tests cover keeping, moving and re-picturing a record; the delete and pedigree
 * tests check what opens and what is written.
 */
package garralin.dexian.secretdevltd.com.garralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MyPigeonsTest extends AppTest {

    private static Pigeon pigeon(String ring, String gender, String owner) {
        // Every test pigeon is named RED, with parents BELG 19-1 and BELG 19-2 and details Null;
        // only the ring, gender and owner vary.
        return new Pigeon(1, ring, "RED", gender, "BELG 19-1", "BELG 19-2", "Null", owner);
    }

    private MyPigeons open() {
        // Only pigeons whose owner equals this UID are listed, so tests store their own pigeons
        // with owner me.
        RuntimeEnvironment.getApplication().getSharedPreferences("APP", 0).edit().putString("UID", "me").commit();
        MyPigeons screen = Robolectric.buildActivity(MyPigeons.class).setup().get();
        idle();
        return screen;
    }

    private static RecyclerView list(MyPigeons screen) {
        return screen.findViewById(R.id.rv_recyclerView);
    }

    private static View row(MyPigeons screen, int position) {
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the first row and gives the pedigree dialog that opens. */
    private static Dialog details(MyPigeons screen) {
        row(screen, 0).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** Opens the edit form of the only pigeon. */
    private static Dialog edit(MyPigeons screen) {
        // The edit form opens as a new dialog over the pedigree, so it becomes the latest one.
        click(details(screen), R.id.btn_edit);
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void listsOnlyTheOwnersPigeonsWithNameAndRing() {
        // Of the two records, only the one owned by me may appear.
        store(pigeon("BELG 20-1", "Male", "me"));
        store(pigeon("NL 20-2", "Male", "someone else"));
        MyPigeons screen = open();
        assertEquals(1, list(screen).getAdapter().getItemCount());
        assertEquals("RED", ((TextView) row(screen, 0).findViewById(R.id.TV_pigeonName)).getText().toString());
        assertEquals("BELG 20-1", ((TextView) row(screen, 0).findViewById(R.id.TV_pigeonRingNo)).getText().toString());
    }

    @Test
    public void closedScreenNoLongerFollowsTheList() {
        ActivityController<MyPigeons> screen = Robolectric.buildActivity(MyPigeons.class).setup();
        idle();
        // Destroyed before the write, the screen must not add the new pigeon to pList.
        screen.destroy();
        store(pigeon("BELG 20-1", "Male", "Null"));
        idle();
        assertEquals(0, screen.get().pList.size());
    }

    @Test
    public void pedigreeShowsStoredFieldsAndOpensAncestors() {
        Pigeon pigeon = pigeon("BELG 20-1", "Male", "me");
        // Only the father's father is set on the son, so TV_FM shows its label FM rather than a
        // ring.
        pigeon.set_fatherFather("BELG 18-1");
        store(pigeon);
        // The father's record is stored so that tapping TV_F can find it; the mother BELG 19-2 is
        // not stored.
        store(new Pigeon(2, "BELG 19-1", "DAD", "Male", "BELG 18-1", "BELG 18-2", "strong", "x"));
        Dialog dialog = details(open());
        assertEquals("BELG 20-1", text(dialog, R.id.TV_pRingNo));
        assertEquals("Male", text(dialog, R.id.TV_pGender));
        assertEquals("BELG 18-1", text(dialog, R.id.TV_FF));
        assertEquals("FM", text(dialog, R.id.TV_FM));

        click(dialog, R.id.TV_F);
        Dialog father = ShadowDialog.getLatestDialog();
        assertEquals("DAD", text(father, R.id.TV_pName));
        assertEquals("strong", text(father, R.id.TV_pDetails));

        // The mother's ring has no record, while TV_FM holds no ring at all, so the two give
        // different toasts.
        click(dialog, R.id.TV_M);
        assertTrue(ShadowToast.showedToast("Details not found!"));
        click(dialog, R.id.TV_FM);
        assertTrue(ShadowToast.showedToast("No Pigeon found"));

        // A later change to the father opens no dialog of its own.
        store(new Pigeon(2, "BELG 19-1", "DAD", "Male", "BELG 18-1", "BELG 18-2", "faster", "x"));
        idle();
        // assertSame proves the rewrite of the father opened no dialog, so the lookup behind TV_F
        // reads only once.
        assertSame(father, ShadowDialog.getLatestDialog());
    }

    @Test
    public void editFormIsPrefilledAndAnEmptyRingIsRefused() {
        store(pigeon("BELG 20-1", "Female", "me"));
        Dialog form = edit(open());
        assertEquals("BELG 20-1", ((EditText) form.findViewById(R.id.ET_pigeonRingNumber)).getText().toString());
        assertEquals("BELG 19-1", ((EditText) form.findViewById(R.id.ET_FathersRingNumber)).getText().toString());
        assertEquals("Female", ((Spinner) form.findViewById(R.id.spinner_pigeonGender1)).getSelectedItem());

        // The ring is emptied while the name is changed, so a refused save shows as the stored
        // name staying RED.
        type(form, R.id.ET_pigeonRingNumber, "");
        type(form, R.id.ET_pigeonName, "changed");
        click(form, R.id.btn_addPigeonDone);
        // startsWith is used because the toast carries more text after this.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ring number is EMPTY!"));
        assertEquals("RED", stored("BELG 20-1").get_name());
    }

    @Test
    public void editUnderTheSameRingRewritesTheRecordAndKeepsItsPicture() {
        Pigeon pigeon = pigeon("BELG 20-1", "Female", "me");
        pigeon.setPigeonPicture("file:///old.jpg");
        store(pigeon);
        Dialog form = edit(open());
        type(form, R.id.ET_pigeonName, "green");
        // No new picture is picked, so the save keeps the old picture URL, and the typed name is
        // upper-cased to GREEN.
        click(form, R.id.btn_addPigeonDone);

        assertTrue(ShadowToast.showedToast("Pigeon updated"));
        Pigeon updated = stored("BELG 20-1");
        assertEquals("GREEN", updated.get_name());
        assertEquals("Female", updated.get_gender());
        assertEquals("file:///old.jpg", updated.getPigeonPicture());
    }

    @Test
    public void editUnderANewRingMovesTheRecordAndRefillsTheAncestors() {
        store(pigeon("BELG 20-1", "Male", "me"));
        store(new Pigeon(2, "NL 19-7", "DAD", "Male", "NL 18-1", "NL 18-2", "Null", "x"));
        Dialog form = edit(open());
        // Lower-case input is stored upper-cased: "belg 20-9" becomes key BELG 20-9 and "nl 19-7"
        // becomes father NL 19-7.
        type(form, R.id.ET_pigeonRingNumber, "belg 20-9");
        type(form, R.id.ET_FathersRingNumber, "nl 19-7");
        click(form, R.id.btn_addPigeonDone);

        // Moving to a new ring removes the old key, and the grandparents are read again from NL
        // 19-7's record.
        assertNull(stored("BELG 20-1"));
        Pigeon moved = stored("BELG 20-9");
        assertEquals("NL 19-7", moved.get_father());
        assertEquals("NL 18-1", moved.get_fatherFather());
        assertEquals("NL 18-2", moved.get_fatherMother());

        // Deleted afterwards, it stays deleted when its father's record changes.
        pigeons().child("BELG 20-9").removeValue();
        // The father's father changes to NL 18-5; no listener may write the deleted pigeon back.
        store(new Pigeon(2, "NL 19-7", "DAD", "Male", "NL 18-5", "NL 18-2", "Null", "x"));
        idle();
        assertNull(stored("BELG 20-9"));
    }

    @Test
    public void deleteAsksFirstAndRemovesOnlyOnYes() {
        store(pigeon("BELG 20-1", "Male", "me"));
        MyPigeons screen = open();
        Dialog dialog = details(screen);
        click(dialog, R.id.btn_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Answering No closes the prompt and leaves the record.
        idle();
        assertNotNull(stored("BELG 20-1"));

        click(dialog, R.id.btn_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Yes removes the record, and the list, following the database, drops to no rows.
        idle();
        assertNull(stored("BELG 20-1"));
        assertTrue(ShadowToast.showedToast("Pigeon Deleted"));
        assertEquals(0, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void storedPictureShowsInTheRowAndThePedigree() throws Exception {
        Pigeon pigeon = pigeon("BELG 20-1", "Male", "me");
        // The first pigeon points at a generated photo's file URI; the second has none.
        pigeon.setPigeonPicture(AddPigeonTest.photo().toString());
        store(pigeon);
        store(pigeon("BELG 20-2", "Male", "me"));
        MyPigeons screen = open();
        ImageView picture = row(screen, 0).findViewById(R.id.IV_pigeonPicture);
        assertTrue(shown(picture));
        assertTrue(shown((ImageView) details(screen).findViewById(R.id.IV_pigeonPictureSingle)));

        // The row, reused for a pigeon without a picture, shows none.
        list(screen).getAdapter().bindViewHolder(list(screen).findViewHolderForAdapterPosition(0), 1);
        // Binding holder 0 to position 1's pigeon must clear the drawable, or the row would keep
        // the first pigeon's photo.
        assertNull(picture.getDrawable());
    }

    @Test
    public void editWithANewPictureUploadsItAndStoresItsUrl() throws Exception {
        Pigeon pigeon = pigeon("BELG 20-1", "Male", "me");
        pigeon.setPigeonPicture("file:///old.jpg");
        store(pigeon);
        MyPigeons screen = open();
        Dialog form = edit(screen);
        click(form, R.id.btn_takePigeonPicture);
        // pick is given the screen, as the chooser is started from the activity even though the
        // form is a dialog.
        AddPigeonTest.pick(screen);
        assertTrue(shown((ImageView) form.findViewById(R.id.IV_pigeonPicture)));

        // An upload that fails leaves the form open to try again.
        File[] saved = AddPigeonTest.savedPictures().listFiles();
        // Deleting the only saved copy makes the next upload fail.
        assertTrue(saved[0].delete());
        click(form, R.id.btn_addPigeonDone);
        assertTrue(ShadowToast.showedToast("UPLOAD FAILED"));
        assertEquals("file:///old.jpg", stored("BELG 20-1").getPigeonPicture());
        assertTrue(form.findViewById(R.id.btn_addPigeonDone).isEnabled());
        assertTrue(form.findViewById(R.id.btn_takePigeonPicture).isEnabled());
        assertEquals(View.INVISIBLE, form.findViewById(R.id.PB_loading).getVisibility());

        // Picking again writes a fresh copy, so the second upload has a file to send.
        click(form, R.id.btn_takePigeonPicture);
        AddPigeonTest.pick(screen);
        click(form, R.id.btn_addPigeonDone);

        assertTrue(ShadowToast.showedToast("SUCCESSFULLY Updated"));
        File uploaded = new File(Uri.parse(stored("BELG 20-1").getPigeonPicture()).getPath());
        // The upload is named ring, underscore and the copy's x-digits name.
        assertTrue(uploaded.getName().matches("BELG 20-1_x\\d+\\.jpg"));
        assertTrue(uploaded.isFile());
    }
}
