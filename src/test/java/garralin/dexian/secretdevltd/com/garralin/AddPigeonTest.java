/*
 * Drives the add-pigeon screen under Robolectric: each test opens it, fills the form, clicks Done
 * and then reads back what the database holds under the ring key. The helpers type, fill and done
 * act on views by id, and idle lets posted callbacks and database writes finish before the
 * asserts. The picture tests grant storage permissions and answer the image chooser with a
 * generated JPEG. They then check the scaled copy in the pigeon_pedigree_pro folder and the
 * uploaded copy whose file URL is stored. Every test starts from a fresh database because AppTest
 * clears the singletons after each one.
 */
package garralin.dexian.secretdevltd.com.garralin;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AddPigeonTest extends AppTest {

    /**
     * setup runs create, start and resume, so the form exists; idle then lets whatever the screen
     * posts at start finish.
     */
    private AddPigeon open() {
        AddPigeon screen = Robolectric.buildActivity(AddPigeon.class).setup().get();
        idle();
        return screen;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /** Fills the form for ring pigeonCountry 20-123456, son of BELG 19-1 and BELG 19-2. */
    private static void fill(AddPigeon screen, String pigeonCountry) {
        type(screen, R.id.ET_pigeonName, "blue");
        type(screen, R.id.ET_pigeonRingNumber_country, pigeonCountry);
        type(screen, R.id.ET_pigeonRingNumber_serial, "123456");
        type(screen, R.id.ET_fatherRingNumber_country, "belg");
        type(screen, R.id.ET_fatherRingNumber_serial, "1");
        type(screen, R.id.ET_motherRingNumber_country, "BELG");
        type(screen, R.id.ET_motherRingNumber_serial, "2");
        type(screen, R.id.ET_pigeonDetails, "fast");
        ((Spinner) screen.findViewById(R.id.SP_pigeon_year)).setSelection(20);
        ((Spinner) screen.findViewById(R.id.SP_father_year)).setSelection(19);
        ((Spinner) screen.findViewById(R.id.SP_mother_year)).setSelection(19);
        ((Spinner) screen.findViewById(R.id.spinner_pigeonGender)).setSelection(1);
        // Selections are positions: as the first test shows, year position 20 gives the 20 in BELG
        // 20-123456, position 19 gives the parents' 19, and gender position 1 gives Female; idle
        // lets the selections settle before Done.
        idle();
    }

    private static void done(AddPigeon screen) {
        screen.findViewById(R.id.btn_addPigeonDone).performClick();
        idle();
    }

    @Test
    public void addsPigeonUnderItsRingForTheOwnerAndClearsTheForm() {
        // The stored owner comes from the UID entry of the APP preferences, so it is written
        // before the screen opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("APP", 0).edit().putString("UID", "owner-1").commit();
        AddPigeon screen = open();
        fill(screen, "belg");
        done(screen);

        // Country "belg" becomes the key "BELG 20-123456": the country is upper-cased and joined
        // as COUNTRY YEAR-SERIAL; the name is upper-cased too, while the details stay as typed.
        Pigeon pigeon = stored("BELG 20-123456");
        assertEquals("BLUE", pigeon.get_name());
        assertEquals("owner-1", pigeon.getOwenerUID());
        assertEquals("BELG 19-1", pigeon.get_father());
        assertEquals("BELG 19-2", pigeon.get_mother());
        assertEquals("Female", pigeon.get_gender());
        assertEquals("fast", pigeon.get_details());
        // With no picture picked, the picture field holds the string "Null", not a null value.
        assertEquals("Null", pigeon.getPigeonPicture());
        assertTrue(ShadowToast.showedToast("Pigeon Added"));
        assertEquals("", text(screen, R.id.ET_pigeonName));
        assertEquals("", text(screen, R.id.ET_pigeonRingNumber_serial));
    }

    @Test
    public void ringWhoseCountryHoldsASpaceIsRefused() {
        // The space makes the ring "BE LG 20-123456" fail the format check, so nothing is written
        // and the form keeps what was typed.
        AddPigeon screen = open();
        fill(screen, "BE LG");
        done(screen);
        assertTrue(ShadowToast.showedToast("Ring Format not valid"));
        assertNull(stored("BE LG 20-123456"));
        assertEquals("blue", text(screen, R.id.ET_pigeonName));
    }

    @Test
    public void grandparentsAndGreatGrandparentsComeFromTheParentsRecords() {
        // Each parent record names its own parents, and each grandparent record names the
        // great-grandparents; the seventh argument is the details and the eighth the owner.
        store(new Pigeon(1, "BELG 19-1", "F", "Male", "BELG 18-1", "BELG 18-2", "Null", "x"));
        store(new Pigeon(2, "BELG 19-2", "M", "Female", "BELG 18-3", "BELG 18-4", "Null", "x"));
        store(new Pigeon(3, "BELG 18-1", "FF", "Male", "BELG 17-1", "BELG 17-2", "Null", "x"));
        store(new Pigeon(4, "BELG 18-2", "FM", "Female", "BELG 17-3", "BELG 17-4", "Null", "x"));
        store(new Pigeon(5, "BELG 18-3", "MF", "Male", "BELG 17-5", "BELG 17-6", "Null", "x"));
        store(new Pigeon(6, "BELG 18-4", "MM", "Female", "BELG 17-7", "BELG 17-8", "Null", "x"));
        AddPigeon screen = open();
        fill(screen, "BELG");
        done(screen);

        Pigeon pigeon = stored("BELG 20-123456");
        // The grandparents come from the parents' records: BELG 19-1 lists BELG 18-1 and BELG
        // 18-2, so they become the father's father and the father's mother.
        assertEquals("BELG 18-1", pigeon.get_fatherFather());
        assertEquals("BELG 18-2", pigeon.get_fatherMother());
        assertEquals("BELG 18-3", pigeon.get_motherFather());
        assertEquals("BELG 18-4", pigeon.get_motherMother());
        // Great-grandparents are checked in the order FF, FM, MF, MM of the father's side, then of
        // the mother's, matching 17-1 to 17-8 as stored above.
        assertArrayEquals(new String[] {"BELG 17-1", "BELG 17-2", "BELG 17-3", "BELG 17-4", "BELG 17-5", "BELG 17-6", "BELG 17-7", "BELG 17-8"},
                new String[] {pigeon.get_fatherFF(), pigeon.get_fatherFM(), pigeon.get_fatherMF(), pigeon.get_fatherMM(),
                        pigeon.get_motherFF(), pigeon.get_motherFM(), pigeon.get_motherMF(), pigeon.get_motherMM()});
        // Nothing the lookups wrote starts them again.
        assertTrue(shadowOf(getMainLooper()).isIdle());

        // Deleted afterwards, the pigeon stays deleted when its father's record changes.
        pigeons().child("BELG 20-123456").removeValue();
        // This rewrite gives the father a new father; if a lookup were still listening, it would
        // write the deleted pigeon back.
        store(new Pigeon(1, "BELG 19-1", "F", "Male", "BELG 18-9", "BELG 18-2", "Null", "x"));
        idle();
        assertNull(stored("BELG 20-123456"));
    }

    @Test
    public void pictureWithoutStoragePermissionAsksForIt() {
        // No permissions are granted here, so the picture button asks for both storage permissions
        // instead of opening the chooser.
        AddPigeon screen = open();
        screen.findViewById(R.id.btn_takePigeonPicture).performClick();
        assertTrue(ShadowToast.showedToast("Storage Permission Needed"));
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }

    /** A picture of 2000 x 1200 px, as a phone's gallery would hand it on. */
    static Uri photo() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 2000 pixels wide, so that the saved copy's width of 1000 shows it was scaled down.
            Bitmap.createBitmap(2000, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Answers the image chooser that the screen started, as the user picking a photo. */
    static void pick(Activity screen) throws Exception {
        // The chooser must be the activity most recently started for a result; receiveResult is
        // handed the same intent so the screen gets back the request code it asked with.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        assertEquals("image/*", chooser.intent.getType());
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo()));
        idle();
    }

    /**
     * Granting both permissions first makes the button open the chooser; exactly one saved copy is
     * required, so the returned file is the one this pick wrote.
     */
    private static File pickWithPermission(AddPigeon screen) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.btn_takePigeonPicture).performClick();
        pick(screen);
        File[] saved = savedPictures().listFiles();
        assertEquals(1, saved.length);
        return saved[0];
    }

    /** The folder where the screens keep the scaled-down copies of picked pictures. */
    static File savedPictures() {
        return new File(Environment.getExternalStorageDirectory(), "pigeon_pedigree_pro");
    }

    @Test
    public void pictureThatCannotBeSavedOnTheDeviceIsShownAsPicked() throws Exception {
        AddPigeon screen = open();
        // A file stands where the folder for the copies would be made.
        assertTrue(savedPictures().createNewFile());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.btn_takePigeonPicture).performClick();
        pick(screen);
        // The picture is still shown from the picked photo, even though no copy could be written.
        assertTrue(shown((ImageView) screen.findViewById(R.id.IV_pigeonPicture)));
    }

    @Test
    public void pickedPictureIsScaledDownSavedAndShown() throws Exception {
        AddPigeon screen = open();
        File saved = pickWithPermission(screen);
        // Copies are named x, then digits, then .jpg.
        assertTrue(saved.getName().matches("x\\d+\\.jpg"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size from the file header, so no bitmap is built;
        // width 1000 is half of the 2000-pixel source.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), size);
        assertEquals(1000, size.outWidth);
        assertTrue(shown((ImageView) screen.findViewById(R.id.IV_pigeonPicture)));
    }

    @Test
    public void pigeonWithPictureIsStoredWithItsDownloadUrl() throws Exception {
        AddPigeon screen = open();
        File saved = pickWithPermission(screen);
        fill(screen, "BELG");
        ProgressBar progress = screen.findViewById(R.id.PB_progress);
        screen.findViewById(R.id.btn_addPigeonDone).performClick();
        // Runs the main looper one task at a time until the progress bar moves, so the 100 is seen
        // at the moment the upload reports it, rather than after every later task has run, as idle
        // would do.
        while (progress.getProgress() == 0 && !shadowOf(getMainLooper()).isIdle()) {
            shadowOf(getMainLooper()).runOneTask();
        }
        assertEquals(100, progress.getProgress());
        idle();

        assertTrue(ShadowToast.showedToast("SUCCESSFULLY ADDED"));
        // The stored picture is a file URL whose path is the uploaded copy: it is named ring,
        // underscore and the saved copy's name, sits in a PIGEONS_PICTURE folder and has the saved
        // copy's byte length.
        File uploaded = new File(Uri.parse(stored("BELG 20-123456").getPigeonPicture()).getPath());
        assertEquals("BELG 20-123456_" + saved.getName(), uploaded.getName());
        assertEquals("PIGEONS_PICTURE", uploaded.getParentFile().getName());
        assertEquals(saved.length(), uploaded.length());
        assertEquals("", text(screen, R.id.ET_pigeonName));

        // The next pigeon, with no picture picked, gets none of the last one's.
        fill(screen, "NL");
        done(screen);
        assertEquals("Null", stored("NL 20-123456").getPigeonPicture());
    }

    @Test
    public void failedUploadStoresNothingAndKeepsTheForm() throws Exception {
        AddPigeon screen = open();
        // Deleting the saved copy before Done makes the upload fail, as it has no file to send.
        assertTrue(pickWithPermission(screen).delete());
        fill(screen, "BELG");
        done(screen);
        assertTrue(ShadowToast.showedToast("UPLOAD FAILED"));
        assertNull(stored("BELG 20-123456"));
        assertEquals("blue", text(screen, R.id.ET_pigeonName));
        // The user can pick another picture and try again.
        assertTrue(screen.findViewById(R.id.btn_addPigeonDone).isEnabled());
        assertTrue(screen.findViewById(R.id.btn_takePigeonPicture).isEnabled());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.PB_loading).getVisibility());
    }
}
