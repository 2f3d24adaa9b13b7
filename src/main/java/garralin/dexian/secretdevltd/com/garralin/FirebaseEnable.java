/*
 * Application subclass whose onCreate turns on Firebase Realtime Database disk persistence, which
 * must happen before any other database use.
 */
package garralin.dexian.secretdevltd.com.garralin;

import android.app.Application;

import com.google.firebase.database.FirebaseDatabase;

public class FirebaseEnable extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        //Enable All Offline Firebase Database Facility
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
    }
}
