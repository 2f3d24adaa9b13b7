/*
 * Checks that each of the app's launcher entries opens a working screen. It asks the package
 * manager for every launcher activity of this package and builds each one with the launcher
 * intent. It then checks that the screen has a support action bar and the view that only its
 * layout holds.
 */
package garralin.dexian.secretdevltd.com.garralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.appcompat.app.AppCompatActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {
    /** A view that only each screen's own layout holds. */
    private static final Map<Class<?>, Integer> LAYOUT_VIEWS = new HashMap<>();

    static {
        LAYOUT_VIEWS.put(AddPigeon.class, R.id.btn_addPigeonDone);
        LAYOUT_VIEWS.put(MyPigeons.class, R.id.rv_recyclerView);
        LAYOUT_VIEWS.put(SearchPigeons.class, R.id.btn_pleaseSearch);
        LAYOUT_VIEWS.put(GlobalChat.class, R.id.btn_messageSend);
    }

    @Test
    public void eachLauncherEntryOpensItsScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FirebaseEnable);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(BuildConfig.APPLICATION_ID);
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly four entries are expected, and each must have a key in LAYOUT_VIEWS; a missing
        // key makes get return null, and unboxing it for findViewById throws.
        assertEquals(4, entries.size());
        for (ResolveInfo entry : entries) {
            // asSubclass throws ClassCastException if an entry names a class that is not an
            // Activity.
            Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, new Intent(launcher).setClassName(BuildConfig.APPLICATION_ID, entry.activityInfo.name)).setup().get();
            idle();
            assertNotNull(((AppCompatActivity) activity).getSupportActionBar());
            assertNotNull(activity.findViewById(LAYOUT_VIEWS.get(screen)));
        }
    }
}
