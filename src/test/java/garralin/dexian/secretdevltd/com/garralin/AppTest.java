/*
 * Base class for the screen tests: before each test it registers Picasso's provider, and after
 * each it clears the database and Picasso singletons. In between, its static helpers advance the
 * main looper and read the database. store and read work on the same PIGEONS root, so a test
 * writes records, drives a screen and reads the result back through stored.
 */
package garralin.dexian.secretdevltd.com.garralin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What every screen test shares: the host's part for Picasso, a fresh database, and reads of what is stored. */
public abstract class AppTest {

    @Before
    public void startPicassoProvider() {
        // Robolectric creates no provider from the manifest; the host would.
        Robolectric.setupContentProvider(PicassoProvider.class, BuildConfig.APPLICATION_ID + ".com.squareup.picasso");
    }

    @After
    public void forgetProcessState() throws Exception {
        // The database and Picasso live as long as the process; each test is a new process here.
        for (Field single : new Field[] {FirebaseDatabase.class.getDeclaredField("instance"), Picasso.class.getDeclaredField("singleton")}) {
            single.setAccessible(true);
            single.set(null, null);
        }
    }

    /** Lets posted callbacks, Picasso's loads and layout passes run. */
    static void idle() {
        // Ten steps of 100 ms move the looper clock one second in all, so tasks posted by tasks
        // that just ran, and delayed ones up to a second, still run.
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Whether Picasso puts a picture into view: its loads run on its own threads, in real time. */
    static boolean shown(ImageView view) throws InterruptedException {
        // At most 100 rounds of 20 ms real sleep, about two seconds, before giving up and
        // returning false.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return view.getDrawable() != null;
    }

    static DatabaseReference pigeons() {
        return FirebaseDatabase.getInstance().getReference("PIGEONS");
    }

    static void store(Pigeon pigeon) {
        // Records are keyed by ring number, so storing the same ring again overwrites the earlier
        // record, which the tests use to change a record.
        pigeons().child(pigeon.get_ringNo()).setValue(pigeon);
    }

    /** What the query finds now, each child read as type. */
    static <T> List<T> read(Query query, final Class<T> type) {
        final List<T> found = new ArrayList<>();
        // The listener fires only when idle runs the looper; an empty onCancelled means a
        // cancelled read returns an empty list.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) {
                    found.add(child.getValue(type));
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return found;
    }

    /** The record stored under ring, or null. */
    static Pigeon stored(String ring) {
        // Keys are unique, so equalTo on the key finds at most one child.
        List<Pigeon> found = read(pigeons().orderByKey().equalTo(ring), Pigeon.class);
        return found.isEmpty() ? null : found.get(0);
    }
}
