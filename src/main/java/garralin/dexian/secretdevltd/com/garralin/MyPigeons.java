/*
 * Lists the pigeons whose owenerUID matches the UID kept in shared preferences, using a live query
 * on the PIGEONS database node, and lets the user view, edit or delete each one through dialogs.
 * Tapping a row opens a full-screen details dialog with the pedigree, and tapping an ancestor's
 * ring there reads that ring's record by key and opens another details dialog on top. In the edit
 * dialog, the ring numbers are checked and an image may be picked, which onActivityResult
 * downscales, saves locally and shows. uploadFileToFirebase then stores the record under its ring
 * number, and CrossMatchAlgo fills the deeper ancestor fields from the parents' records.
 * EditPigeon sets the shared fields mImageUri, IV_pigeonPicture, mUserDatabase and mStorageRef,
 * which the picker result and the upload read later, so an edit dialog must be open before either
 * runs.
 */
package garralin.dexian.secretdevltd.com.garralin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MyPigeons extends AppCompatActivity {

    /**
     * Name of the last saved JPEG file. saveBitmapToDevice sets it before writing, and
     * uploadFileToFirebase joins it to the ring number to name the storage object; it stays null
     * until a picture is picked.
     */
    String fname;

    String TAG = "XIAN";

    /**
     * The picture view of the most recently opened edit dialog. EditPigeon sets it so that
     * onActivityResult, which has no reference to that dialog, can show the picked image there.
     */
    ImageView IV_pigeonPicture;
    RecyclerView rv_recyclerView;
    /**
     * One list instance shared by the live listener and every adapter built over it.
     * getPigeonsFromFirebase clears and refills this same object on each change.
     */
    ArrayList<Pigeon> pList;

    /**
     * Request code that onActivityResult checks to tell the image picker's result apart from other
     * results.
     */
    private static final int PICK_IMAGE_REQUEST = 1;

    /**
     * A null value means no new picture. EditPigeon and ShowPigeonDetails reset it.
     * onActivityResult sets it to the picked content URI and then, when the local copy is saved,
     * to that file's URI.
     */
    private Uri mImageUri;

    /**
     * Replaced by a new adapter on each data change rather than notified, so every row is bound
     * again.
     */
    RecyclerView.Adapter mRecycleAdapter;

    /**
     * The PIGEONS node, set in onCreate and used for both the owner query and the lookups of
     * ancestor records by key.
     */
    private DatabaseReference mDatabase;
    private StorageReference mStorageRef;
    /**
     * The same PIGEONS node, obtained again in EditPigeon. uploadFileToFirebase and CrossMatchAlgo
     * write records through it, each record keyed by its ring number.
     */
    DatabaseReference mUserDatabase;
    ProgressBar PB_loadingLoadin;

    RecyclerView.LayoutManager mLayoutManager;

    /**
     * The query and its listener are kept together so onDestroy can unregister the exact listener
     * that onCreate registered.
     */
    Query query;
    ValueEventListener listListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_pigeons);

        rv_recyclerView = findViewById(R.id.rv_recyclerView);
        PB_loadingLoadin = findViewById(R.id.PB_loadingLoadin);
        // Shown until the first result or a cancellation arrives.
        PB_loadingLoadin.setVisibility(View.VISIBLE);

        // A vertical list that is not reversed, so rows appear in the order of pList.
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rv_recyclerView.setLayoutManager(mLayoutManager);

        pList = new ArrayList<>();

        mDatabase = FirebaseDatabase.getInstance().getReference("PIGEONS");
        // Only records whose owenerUID child equals the UID from shared preferences are returned.
        // The listener stays registered until the screen is destroyed, so it runs again on every
        // later change to matching records.
        query = mDatabase.orderByChild("owenerUID").equalTo(getUID());
        // addValueEventListener returns the listener it was given, which is stored in listListener
        // for removal in onDestroy.
        listListener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Refills pList in place, so an empty result leaves the list empty and the view
                // shows no rows.
                getPigeonsFromFirebase(dataSnapshot, pList);

                // The application context is enough here, because the adapter uses it only as a
                // stored reference and inflates its rows from the parent's context.
                mRecycleAdapter = new RecycleViewAdapterForPigeons(getApplicationContext(), pList);
                rv_recyclerView.setAdapter(mRecycleAdapter);

                // The spinner is hidden once the first result arrives, or the query is
                // cancelled.
                PB_loadingLoadin.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                PB_loadingLoadin.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Pigeons could not be loaded", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops further callbacks that would touch this
        // activity's views after it is gone.
        query.removeEventListener(listListener);
        super.onDestroy();
    }

    /**
     * Replaces the contents of list with one Pigeon per child of the snapshot, in the order the
     * snapshot yields them. Each child is mapped onto Pigeon through Firebase's bean mapping.
     */
    public void getPigeonsFromFirebase(DataSnapshot snapshot, ArrayList<Pigeon> list) {
        list.clear();
        // Clearing first means a record removed from the database also disappears from the list on
        // the next change.
        for (DataSnapshot ds : snapshot.getChildren()) {
            list.add(ds.getValue(Pigeon.class));
        }
        Log.i(TAG, "Pigeon List size " + list.size());
    }

    private Bitmap decodeBase64Image(String imageBase64) {

        imageBase64 = imageBase64.substring(imageBase64.indexOf(",") +1);

        InputStream  stream = new ByteArrayInputStream(
                Base64.decode(imageBase64.getBytes(),
                        Base64.DEFAULT));

        return BitmapFactory.decodeStream(stream);
    }

    /**
     * Binds each Pigeon to a single_pigeon_list_view row that shows the name, the ring number and
     * the picture, and sends short taps to ShowPigeonDetails. It keeps the list reference it is
     * given, so the rows reflect whatever pList holds when they are bound.
     */
    public class RecycleViewAdapterForPigeons extends RecyclerView.Adapter<RecycleViewAdapterForPigeons.ViewHolder> {

        Context context;
        /**
         * Holds the same ArrayList object as pList, not a separate copy made here.
         */
        ArrayList<Pigeon> PigeonList;

        String TAG = "XIAN";

        public RecycleViewAdapterForPigeons(Context context, ArrayList<Pigeon> PigeonList) {
            this.context = context;
            this.PigeonList = PigeonList;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row to the parent itself. The
            // parent is still passed so the row's layout parameters are resolved.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_pigeon_list_view, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            //is for bindView Holder of viewHolder

            holder.TV_pigeonName.setText(PigeonList.get(position).get_name());
            holder.TV_pigeonRingNo.setText(PigeonList.get(position).get_ringNo());

            // The literal string "Null" marks a pigeon with no picture. The comparison is
            // case-sensitive here, unlike the text fields below. A reused row drops the picture
            // of the pigeon it showed before.
            if (!PigeonList.get(position).getPigeonPicture().equals("Null")) {
                Picasso.get().load(PigeonList.get(position).getPigeonPicture()).fit().into(holder.IV_pigeonPicture);
            } else {
                Picasso.get().cancelRequest(holder.IV_pigeonPicture);
                holder.IV_pigeonPicture.setImageDrawable(null);
            }

            // A new listener is set on every bind. Its position parameter shadows the bind
            // position and comes from the holder at tap time, so the correct pigeon opens even if
            // rows have shifted since binding.
            holder.setClickListener(new ItemClickListener() {
                @Override
                public void onClick(View view, int position, boolean isLongClick) {

                    // Long taps reach this listener too, but only short taps open the details
                    // dialog.
                    if (!isLongClick) {

                        ShowPigeonDetails(PigeonList.get(position));

                    }
                }
            });

        }


        @Override
        public int getItemCount() {
            return PigeonList.size();
        }

        /**
         * Looks up the row's three views once, then routes both short and long taps to the
         * listener that onBindViewHolder installs, passing the holder's position at the time of
         * the tap.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            private TextView TV_pigeonName, TV_pigeonRingNo;
            private ImageView IV_pigeonPicture;


            private ItemClickListener clickListener;

            /**
             * The holder registers itself as the click handler for the whole row, so a tap
             * anywhere on the row counts.
             */
            public ViewHolder(final View v) {
                super(v);
                IV_pigeonPicture = v.findViewById(R.id.IV_pigeonPicture);
                TV_pigeonName = v.findViewById(R.id.TV_pigeonName);
                TV_pigeonRingNo = v.findViewById(R.id.TV_pigeonRingNo);

                v.setOnClickListener(this);
                v.setOnLongClickListener(this);
            }

            public void setClickListener(ItemClickListener itemClickListener) {
                this.clickListener = itemClickListener;
            }

            @Override
            public void onClick(View view) {
                // clickListener is always set in onBindViewHolder before the row can be shown and
                // tapped.
                clickListener.onClick(view, getPosition(), false);
            }

            @Override
            public boolean onLongClick(View view) {
                clickListener.onClick(view, getPosition(), true);
                // Returning true marks the long tap as handled, so no short tap is also delivered.
                return true;
            }
        }

    }

    /**
     * Reads the UID saved in the private APP preferences file. The same value filters the list and
     * is stored as the owner of every edited pigeon.
     */
    private String getUID(){
        SharedPreferences sp = getSharedPreferences("APP",
                Context.MODE_PRIVATE);
        // Without a saved UID the string "Null" is returned, and the list query then matches only
        // records whose owenerUID is that literal string.
        return sp.getString("UID", "Null");
    }

    /**
     * Builds a full-screen dialog for one pigeon. Each text view is filled only when its field is
     * not "Null" in any letter case. Each ancestor view opens that ancestor's record on tap, and
     * the edit and delete buttons pass on this same Pigeon object.
     */
    private void ShowPigeonDetails(final Pigeon pigeon) {
        // Clears any earlier picked image so a later edit starts with no new picture.
        mImageUri = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.pigeon_details, null);

        // Each ancestor view shows the field of the getter with matching letters: TV_F gets
        // get_father, TV_FFF gets get_fatherFF, and TV_MMM gets get_motherMM.
        TextView
                TV_pigeonName = dialogLayout.findViewById(R.id.TV_pName),
                TV_pRingNo = dialogLayout.findViewById(R.id.TV_pRingNo),
                TV_pGender = dialogLayout.findViewById(R.id.TV_pGender),
                TV_pDetails = dialogLayout.findViewById(R.id.TV_pDetails);

        TextView
                TV_F = dialogLayout.findViewById(R.id.TV_F),
                TV_FF = dialogLayout.findViewById(R.id.TV_FF),
                TV_FM = dialogLayout.findViewById(R.id.TV_FM),
                TV_FFF = dialogLayout.findViewById(R.id.TV_FFF),
                TV_FFM = dialogLayout.findViewById(R.id.TV_FFM),
                TV_FMF = dialogLayout.findViewById(R.id.TV_FMF),
                TV_FMM = dialogLayout.findViewById(R.id.TV_FMM);

        TextView
                TV_M = dialogLayout.findViewById(R.id.TV_M),
                TV_MF = dialogLayout.findViewById(R.id.TV_MF),
                TV_MM = dialogLayout.findViewById(R.id.TV_MM),
                TV_MFF = dialogLayout.findViewById(R.id.TV_MFF),
                TV_MFM = dialogLayout.findViewById(R.id.TV_MFM),
                TV_MMF = dialogLayout.findViewById(R.id.TV_MMF),
                TV_MMM = dialogLayout.findViewById(R.id.TV_MMM);

        Button
                btn_edit = dialogLayout.findViewById(R.id.btn_edit),
                btn_delete = dialogLayout.findViewById(R.id.btn_delete);

        // The single-pigeon picture view is a separate view from the edit dialog's
        // IV_pigeonPicture field.
        ImageView IV_pigeonPicture = dialogLayout.findViewById(R.id.IV_pigeonPictureSingle);

        if (!pigeon.getPigeonPicture().equals("Null")) {
            Picasso.get().load(pigeon.getPigeonPicture()).fit().into(IV_pigeonPicture);
        }

        // A field equal to "Null", "NULL" or "null" leaves the layout's own text in place.
        if (!pigeon.get_name().equalsIgnoreCase("Null")) {
            TV_pigeonName.setText(pigeon.get_name());
        }
        if (!pigeon.get_ringNo().equalsIgnoreCase("Null")) {
            TV_pRingNo.setText(pigeon.get_ringNo());
        }

        if (!pigeon.get_gender().equalsIgnoreCase("Null")) {
            TV_pGender.setText(pigeon.get_gender());
        }

        if (!pigeon.get_details().equalsIgnoreCase("Null")) {
            TV_pDetails.setText(pigeon.get_details());
        }

        if (!pigeon.get_father().equalsIgnoreCase("Null")) {
            TV_F.setText(pigeon.get_father());
        }

        if (!pigeon.get_fatherFather().equalsIgnoreCase("Null")) {
            TV_FF.setText(pigeon.get_fatherFather());
        }

        if (!pigeon.get_fatherMother().equalsIgnoreCase("Null")) {
            TV_FM.setText(pigeon.get_fatherMother());
        }

        if (!pigeon.get_fatherFF().equalsIgnoreCase("Null")) {
            TV_FFF.setText(pigeon.get_fatherFF());
        }

        if (!pigeon.get_fatherFM().equalsIgnoreCase("Null")) {
            TV_FFM.setText(pigeon.get_fatherFM());
        }

        if (!pigeon.get_fatherMF().equalsIgnoreCase("Null")) {
            TV_FMF.setText(pigeon.get_fatherMF());
        }

        if (!pigeon.get_fatherMM().equalsIgnoreCase("Null")) {
            TV_FMM.setText(pigeon.get_fatherMM());
        }

        if (!pigeon.get_mother().equalsIgnoreCase("Null")) {
            TV_M.setText(pigeon.get_mother());
        }

        if (!pigeon.get_motherFather().equalsIgnoreCase("Null")) {
            TV_MF.setText(pigeon.get_motherFather());
        }

        if (!pigeon.get_motherMother().equalsIgnoreCase("Null")) {
            TV_MM.setText(pigeon.get_motherMother());
        }

        if (!pigeon.get_motherFF().equalsIgnoreCase("Null")) {
            TV_MFF.setText(pigeon.get_motherFF());
        }

        if (!pigeon.get_motherFM().equalsIgnoreCase("Null")) {
            TV_MFM.setText(pigeon.get_motherFM());
        }

        if (!pigeon.get_motherMF().equalsIgnoreCase("Null")) {
            TV_MMF.setText(pigeon.get_motherMF());
        }

        if (!pigeon.get_motherMM().equalsIgnoreCase("Null")) {
            TV_MMM.setText(pigeon.get_motherMM());
        }

        // Text longer than 3 characters is taken as a ring number and looked up as a record key.
        // For example, "BAN 17-123456", with 13 characters, is looked up, while text of 3 or fewer
        // characters only shows the toast.
        TV_F.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current text of the view is read at tap time, so this is whatever the fill
                // step above left there.
                if (TV_F.getText().toString().length() > 3) {
                    getPigeonToShow(TV_F.getText().toString());
                }
                else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TV_FF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TV_FF.getText().toString().length() > 3) {
                    getPigeonToShow(TV_FF.getText().toString());
                }
                else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TV_FM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TV_FM.getText().toString().length() > 3) {
                    getPigeonToShow(TV_FM.getText().toString());
                }
                else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TV_FFF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TV_FFF.getText().toString().length() > 3) {
                    getPigeonToShow(TV_FFF.getText().toString());
                }
                else {
                    Toast.makeText(getApplicationContext(), "No Details found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TV_FFM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TV_FFM.getText().toString().length() > 3) {
                    getPigeonToShow(TV_FFM.getText().toString());
                }
                else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TV_FMF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TV_FMF.getText().toString().length() > 3) {
                    getPigeonToShow(TV_FMF.getText().toString());
                }
                else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TV_FMM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TV_FMM.getText().toString().length() > 3) {
                    getPigeonToShow(TV_FMM.getText().toString());
                }
                else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TV_M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TV_M.getText().toString().length() > 3) {
                    getPigeonToShow(TV_M.getText().toString());
                }
                else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TV_MF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TV_MF.getText().toString().length() > 3) {
                    getPigeonToShow(TV_MF.getText().toString());
                }
                else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TV_MM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TV_MM.getText().toString().length() > 3) {
                    getPigeonToShow(TV_MM.getText().toString());
                }
                else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TV_MFF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TV_MFF.getText().toString().length() > 3) {
                    getPigeonToShow(TV_MFF.getText().toString());
                }
                else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TV_MFM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TV_MFM.getText().toString().length() > 3) {
                    getPigeonToShow(TV_MFM.getText().toString());
                }
                else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TV_MMF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TV_MMF.getText().toString().length() > 3) {
                    getPigeonToShow(TV_MMF.getText().toString());
                }
                else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TV_MMM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TV_MMM.getText().toString().length() > 3) {
                    getPigeonToShow(TV_MMM.getText().toString());
                }
                else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The edit dialog opens on top of this one. This details dialog stays open and keeps
        // showing the values it was built with.
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditPigeon(pigeon);
            }
        });

        // Deletion asks for confirmation first. This details dialog is not closed by it.
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePigeon(pigeon);
            }
        });

        // The layout is attached before create(), so the built dialog contains the details view.
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        //set the layout
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Stretches the dialog window to the full width and height of the default display, in
        // pixels.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        dialog.getWindow().setLayout(width, height);

    }

    /**
     * On YES, reads the PIGEONS child whose key equals the ring number and removes it. This relies
     * on records being stored under their ring number, as uploadFileToFirebase writes them. The
     * live list query then sees the removal and drops the row.
     */
    private void deletePigeon(final Pigeon pigeon) {

        androidx.appcompat.app.AlertDialog.Builder builder1 = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder1.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {

                // Keys are unique, so this matches one record or none. When there is none, the
                // loop body never runs, so no toast appears and nothing is removed.
                Query deleteQuery = FirebaseDatabase.getInstance().getReference("PIGEONS").orderByKey().equalTo(pigeon.get_ringNo());
                deleteQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for (DataSnapshot item : snapshot.getChildren()) {
                            // removeValue only starts the removal. The toast and the cancel below
                            // follow without waiting for the server to confirm it.
                            item.getRef().removeValue();
                            // delete successfull
                            Log.i(TAG, "DELETE : " + item.getKey());
                            // Shown once per removed child, which, with unique keys, is at most
                            // once.
                            Toast.makeText(getApplicationContext(), "Pigeon Deleted", Toast.LENGTH_LONG).show();
                            dialog.cancel();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.e(TAG, "onCancelled", error.toException());

                    }
                });
            }
        });

        // NO only closes the confirmation and leaves the record and the details dialog as they
        // were.
        builder1.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int id) {
                di.cancel();
            }
        });

        builder1.setMessage("Do you want to Delete " + pigeon.get_ringNo() + " ?");
        builder1.setTitle("Delete Pigeon");
        androidx.appcompat.app.AlertDialog dialog = builder1.create();
        dialog.show();


    }

    /**
     * Does the same key lookup and removal as deletePigeon, but with no confirmation, toast or
     * dialog. uploadFileToFirebase uses it to drop the record under the old ring when an edit
     * changes the ring number; it passes a Pigeon that carries only that ring.
     */
    private void deletePigeonDirectly(final Pigeon pigeon) {

                Query deleteQuery = FirebaseDatabase.getInstance().getReference("PIGEONS").orderByKey().equalTo(pigeon.get_ringNo());
                deleteQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for (DataSnapshot item : snapshot.getChildren()) {
                            item.getRef().removeValue();
                            Log.i(TAG, "DELETE : " + item.getKey());

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.e(TAG, "onCancelled", error.toException());

                    }
                });

    }

    /**
     * Opens a full-screen edit form filled with the pigeon's current values. On Done, the ring
     * numbers are checked and a new Pigeon is built with a fresh timestamp, the current UID and
     * the old picture link. That Pigeon, together with the old ring number, goes to
     * uploadFileToFirebase, which stores it and removes the old record if the ring changed.
     */
    private void EditPigeon(final Pigeon pigeon) {
        Log.i(TAG, "EditPigeon : " + pigeon.toString());
        // Clears any picture picked for an earlier edit, so uploadFileToFirebase only uploads an
        // image picked while this dialog is open.
        mImageUri = null;

        // These two references must be set before Done is tapped, since the upload and
        // CrossMatchAlgo use them.
        mUserDatabase = FirebaseDatabase.getInstance().getReference("PIGEONS");
        mStorageRef = FirebaseStorage.getInstance().getReference("PIGEONS_PICTURE");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.edit_pigeon_dialog, null);

        // A one-element array lets the anonymous spinner listener below write the chosen gender
        // into a local that must be final.
        final String[] pigeonGender = {""};

        final EditText ET_pigeonName = dialogLayout.findViewById(R.id.ET_pigeonName);
        final EditText ET_pigeonRingNumber = dialogLayout.findViewById(R.id.ET_pigeonRingNumber);
        final EditText ET_FathersRingNumber = dialogLayout.findViewById(R.id.ET_FathersRingNumber);
        final EditText ET_mothersRingNumber = dialogLayout.findViewById(R.id.ET_mothersRingNumber);
        final EditText ET_pigeonDetails = dialogLayout.findViewById(R.id.ET_pigeonDetails);
        final Button btn_takePigeonPicture = dialogLayout.findViewById(R.id.btn_takePigeonPicture);
        final Button btn_addPigeonDone = dialogLayout.findViewById(R.id.btn_addPigeonDone);
        final ProgressBar PB_progress = dialogLayout.findViewById(R.id.PB_progress);
        final ProgressBar PB_loading = dialogLayout.findViewById(R.id.PB_loading);
        Spinner spinner_pigeonGender = dialogLayout.findViewById(R.id.spinner_pigeonGender1);
        PB_loading.setVisibility(View.INVISIBLE);

        // Stored in a field rather than a local so that onActivityResult, which runs later and
        // outside this method, can show the picked image here.
        IV_pigeonPicture = dialogLayout.findViewById(R.id.IV_pigeonPicture);

        ET_pigeonName.setText(pigeon.get_name());
        ET_pigeonRingNumber.setText(pigeon.get_ringNo());
        ET_FathersRingNumber.setText(pigeon.get_father());
        ET_mothersRingNumber.setText(pigeon.get_mother());
        ET_pigeonDetails.setText(pigeon.get_details());
        // The adapter comes first: setting it resets the selection to index 0.
//spinner set up
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.GenderArray, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_pigeonGender.setAdapter(adapter);
        // A stored gender of Male, in any letter case, selects index 0. Every other value,
        // including "Null", selects index 1.
        if (pigeon.get_gender().equalsIgnoreCase("Male")) {
            spinner_pigeonGender.setSelection(0);
        }

        else {
            spinner_pigeonGender.setSelection(1);
        }

        if (!pigeon.getPigeonPicture().equals("Null")) {
            Picasso.get().load(pigeon.getPigeonPicture()).fit().centerCrop().into(IV_pigeonPicture);
        }

        // Spinner reports its initial selection to this listener after layout, so pigeonGender[0]
        // holds the shown entry. Before that it is the empty string.
        spinner_pigeonGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The entry's text is stored, not its index, so the saved gender is the array
                // string as written in GenderArray.
                pigeonGender[0] = parent.getSelectedItem().toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                pigeonGender[0] = "Male";
            }
        });

        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        //set the layout
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        dialog.getWindow().setLayout(width, height);

        btn_addPigeonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The ring number from before the edit. uploadFileToFirebase compares it with the
                // new ring to decide whether the old record must be removed.
                String past_ring = pigeon.get_ringNo();

                // The ring number, name and parent rings are upper-cased, so "ban 17-123" is
                // stored as "BAN 17-123". The details text is kept exactly as typed.
                String pigeon_name = ET_pigeonName.getText().toString().toUpperCase();
                String pigeon_ring_no = ET_pigeonRingNumber.getText().toString().toUpperCase();
                String father_ring_no = ET_FathersRingNumber.getText().toString().toUpperCase();
                String mother_ring_no = ET_mothersRingNumber.getText().toString().toUpperCase();
                String details = ET_pigeonDetails.getText().toString();

                // The pigeon's ring and both parent rings must each pass ringChecker, so an empty
                // parent ring blocks saving. The && stops at the first failure, so only that
                // ring's message can appear.
                if (ringChecker(pigeon_ring_no) && ringChecker(father_ring_no) && ringChecker(mother_ring_no)) {

                    // The edit gets a new timestamp, not the one from the original record.
                    Long time = System.currentTimeMillis();
                    // Fields not passed to this constructor, such as the deeper ancestors, are not
                    // copied from the old record here. CrossMatchAlgo fills them in again
                    // afterwards.
                    Pigeon updatedPigeon = new Pigeon(time, pigeon_ring_no, pigeon_name, pigeonGender[0], father_ring_no, mother_ring_no, details, getUID());

                    // keep the old picture unless a new one is uploaded
                    updatedPigeon.setPigeonPicture(pigeon.getPigeonPicture());

                    // Both buttons stay disabled while the save runs. Only the upload failure
                    // handler enables them again, since every success path closes the dialog.
                    btn_addPigeonDone.setEnabled(false);
                    btn_takePigeonPicture.setEnabled(false);
                    // Starts the bar at 10 so something shows before the first upload progress
                    // report replaces it.
                    PB_progress.setProgress(10);

                    uploadFileToFirebase(pigeon_ring_no, updatedPigeon, PB_progress, dialog, past_ring);
                    // Shown after the call returns. In the no-image path the dialog has already
                    // been cancelled by then.
                    PB_loading.setVisibility(View.VISIBLE);

                }
            }
        });

        btn_takePigeonPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFileChooser();
            }
        });


    }

    private void openFileChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is used only when it is the picker's own request code, the user confirmed,
        // and a URI came back. Cancelling the picker leaves mImageUri as it was.
        super.onActivityResult(requestCode, resultCode, data);

        // Checking data and data.getData() for null avoids using a result that carries no image.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            //got data back from file popup
            mImageUri = data.getData();

            try {
                // downscale the picked image and save a copy on the device
                Long time = System.currentTimeMillis();
                // 500 is the target size passed to decodeUri, which keeps halving the picture
                // while both halved sides stay at 500 pixels or more.
                Bitmap bitmap = decodeUri(getApplication(), mImageUri, 500);
                // The current time in milliseconds becomes part of the saved file name, for
                // example "x" followed by those digits, then ".jpg".
                String path = saveBitmapToDevice(bitmap, "" + time);
                if (path != null) {
                    // The upload then sends the smaller local copy. If saving failed, path is null
                    // and the original content URI is uploaded instead.
                    mImageUri = Uri.fromFile(new File(path));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            //set image to ImageView
            Picasso.get().load(mImageUri).into(IV_pigeonPicture);

        }

    }

    /**
     * Decodes uri at a power-of-two reduction that keeps both sides at least requiredSize when the
     * source is large enough. It needs two passes: the first reads only the size, and the second
     * decodes the pixels at the chosen scale.
     */
    public static Bitmap decodeUri(Context c, Uri uri, final int requiredSize) throws FileNotFoundException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
        // allocating pixels.
        o.inJustDecodeBounds = true;
        InputStream bounds = c.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(bounds, null, o);
        AddPigeon.closeQuietly(bounds);
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        // Worked example: 4000x3000 with requiredSize 500 halves to 2000x1500 (scale 2), then to
        // 1000x750 (scale 4), then stops because 750/2 is 375, which is below 500. If the size
        // could not be read, outWidth is -1, and -1/2 in integer division is 0, so the scale stays
        // 1.
        while (true) {

            if (width_tmp / 2 < requiredSize || height_tmp / 2 < requiredSize) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // inSampleSize 4 decodes every fourth pixel in each direction, turning 4000x3000 into
        // about 1000x750.
        o2.inSampleSize = scale;
        // A second stream is opened because the first was read through by the size pass and cannot
        // be rewound.
        InputStream image = c.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(image, null, o2);
        AddPigeon.closeQuietly(image);
        return bitmap;
    }

    /**
     * Accepts a ring number when the character 3 places after its first space is '-'. With no
     * space, the position stays 0, so index 3 is checked. For example, "BAN 17-123456" has its
     * space at 3 and '-' at 6, so it passes. A string too short to reach that index shows the
     * format toast, but a wrong character there returns false with no toast.
     */
    boolean ringChecker(String ringNo) {
        // check for EMPTY
        if (ringNo.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Ring number is EMPTY!\nPlease Enter a Valid Ring Number", Toast.LENGTH_LONG).show();
            return false;
        }
        int len = ringNo.length();
        int space_position = 0;
        boolean proceed = true;

        // Only the first space counts, so "BAN 17-12 X" is judged by the space at index 3.
        for (int i = 0; i < len; i++) {
            if (ringNo.charAt(i) == ' ') {
                space_position = i;
                break;
            }

        }

        // check for right format
        try {
            // An index beyond the end throws StringIndexOutOfBoundsException, which the catch
            // below turns into false.
            if (ringNo.charAt(space_position + 3) == '-') {
                proceed = true;
            } else {
                proceed = false;
            }
        }
        catch (Exception e) {
            // This format message appears only in the out-of-range case, not when the character is
            // simply something other than '-'.
            Toast.makeText(this, "Expected Ring format COUNTRY YEAR-SERIAL\nExample: BAN 17-123456", Toast.LENGTH_SHORT).show();
                proceed = false;

        }
        return proceed;
    }

    /**
     * Writes the updated pigeon under RingNo, and removes the record under past_ring when the ring
     * changed. When a picture was picked, it first uploads the file and stores its download URL.
     * Afterwards it fills in ancestors and closes the dialog.
     */
    private void uploadFileToFirebase(final String RingNo, final Pigeon updated, final ProgressBar PB_progress, final AlertDialog dialog, final String past_ring) {

        if (mImageUri != null) {
            //file selected
            Toast.makeText(getApplicationContext(), "Uploading Image", Toast.LENGTH_SHORT).show();
            // The object name joins the ring and the local file name. For example, ring "BAN
            // 17-123456" and fname "x123.jpg" give "BAN 17-123456_x123.jpg" inside
            // PIGEONS_PICTURE.
            final StorageReference fileRef = mStorageRef.child(RingNo + "_" + fname);
            // A failed upload or download link writes nothing and gives the form back for another
            // try.
            final OnFailureListener uploadFailed = new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Toast.makeText(getApplicationContext(), "UPLOAD FAILED", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "UPLOAD FAILED : " + e);
                    // The buttons and loading bar are found by id in the edit dialog's window,
                    // because only the dialog and the progress bar were passed in.
                    dialog.findViewById(R.id.btn_addPigeonDone).setEnabled(true);
                    dialog.findViewById(R.id.btn_takePigeonPicture).setEnabled(true);
                    dialog.findViewById(R.id.PB_loading).setVisibility(View.INVISIBLE);
                }
            };

            // One failure handler serves both the upload and the URL step, so a failure at either
            // point leaves the database untouched.
            fileRef.putFile(mImageUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                    // The download URL, not the local file path, is what gets stored as the
                    // picture. It can only be requested after the upload has finished.
                    fileRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            Toast.makeText(getApplicationContext(), "SUCCESSFULLY Updated", Toast.LENGTH_LONG).show();
                            String photoLink = uri.toString();

                            Pigeon old = new Pigeon();
                            old.set_ringNo(past_ring);
                            // The old record is removed only after the upload succeeded, so a
                            // failed upload keeps the pigeon under its old ring.
                            if (!past_ring.equals(RingNo)) deletePigeonDirectly(old);

                            updated.setPigeonPicture(photoLink);
                            // Storing under the ring number as key is what deletePigeon and
                            // getPigeonToShow rely on when they look records up by key.
                            mUserDatabase.child(RingNo).setValue(updated);
                            //Pigeon Added to firebase
                            CrossMatchAlgo(updated);
                            dialog.cancel();
                        }
                    }).addOnFailureListener(uploadFailed);

                }
            }).addOnFailureListener(uploadFailed).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    //track progress
                    double progress = (100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                    // Worked example: 250000 of 1000000 bytes gives 100.0 * 250000 / 1000000 = 25.
                    // Using 100.0 avoids integer division, and a total of 0 gives NaN, which the
                    // int cast turns into 0.
                    PB_progress.setProgress((int) progress);
                }
            });
        }
        else {
            //file not selected
            Toast.makeText(getApplicationContext(), "NO IMAGE ADDED!", Toast.LENGTH_SHORT).show();
            // Without a new picture, the record keeps the old picture link that EditPigeon copied
            // into updated.
            Log.i(TAG, "NULL IMAGE : " + updated.toString());

            Pigeon old = new Pigeon();
            old.set_ringNo(past_ring);
            // The removal runs after this write, so only another ring's record may go.
            if (!past_ring.equals(RingNo)) deletePigeonDirectly(old);

            // The whole object replaces whatever was stored under this ring, including ancestor
            // fields that CrossMatchAlgo then writes back in.
            mUserDatabase.child(RingNo).setValue(updated);
            //Pigeon Added to firebase
            CrossMatchAlgo(updated);
            Toast.makeText(getApplicationContext(), "Pigeon updated", Toast.LENGTH_LONG).show();
            dialog.cancel();

        }


    }

    /**
     * Writes bitmap as a JPEG at quality 90 to pigeon_pedigree_pro/x<time>.jpg under external
     * storage, first setting fname. It returns the full path, or null when any exception occurs
     * while writing.
     */
    private String saveBitmapToDevice(Bitmap bitmap, String time) {

        // The folder is on shared external storage, so it sits outside the app's private files.
        String root = Environment.getExternalStorageDirectory().toString();


        File myDir = new File(root + "/pigeon_pedigree_pro");
        // The result of mkdirs is not checked. If the folder is missing, the FileOutputStream
        // below throws and the method returns null.
        myDir.mkdirs();

        String filepath = root + "/pigeon_pedigree_pro/";
        // fname is set before the write, so it changes even when saving then fails.
        fname = "x" + time + ".jpg";
        File file = new File (myDir, fname);
        Log.i(TAG, "" + file);
        // An existing file with the same name is deleted first, so the new JPEG replaces it.
        if (file.exists ()) file.delete ();

        // try-with-resources closes the stream whether compress succeeds or throws.
        try (OutputStream fOut = new FileOutputStream(file)) {

            // Quality 90 on the 0 to 100 JPEG scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();

        } catch (Exception e) {
            e.printStackTrace();
            // A null return tells onActivityResult to keep the original picked URI.
            return null;
        }

        return filepath + fname;
    }

  /**
   * Fills pigeon's grandparent and great-grandparent rings from the database. It reads the
   * father's and mother's records by their _ringNo child, copies their parents, then reads each of
   * those grandparents to copy theirs. After each found record, the whole in-memory pigeon is
   * written under its ring key, so the stored record gains each generation as the answers arrive.
   */
  private void CrossMatchAlgo(final Pigeon pigeon) {
            // Each two-slot array holds a [father, mother] pair. Arrays let the anonymous
            // listeners store values in finals that later, nested callbacks can read.
            final String[] FF_FM = {null, null};
            final String[] MF_MM = {null, null};
            final String[] FFF_FFM = {null, null};
            final String[] FMF_FMM = {null, null};
            final String[] MFF_MFM = {null, null};
            final String[] MMF_MMM = {null, null};

      // Rings from the edit form are strings built from EditText and never null. An unknown parent
      // ring gives an empty snapshot, and then nothing is copied or written for that side.
      if (pigeon.get_father() != null) {
          final Query FF = mUserDatabase.orderByChild("_ringNo").equalTo(pigeon.get_father());
          // Each lookup reads the records once, as they are now, so a later change to an
          // ancestor's record never writes this copy of the pigeon back.
          FF.addListenerForSingleValueEvent(new ValueEventListener() {
              @Override
              public void onDataChange(@NonNull DataSnapshot snapshot) {
                  // If more than one record has this _ringNo, each is copied in turn, so the last
                  // one read decides the grandparents.
                  for (DataSnapshot item : snapshot.getChildren()) {
                      Pigeon p = item.getValue(Pigeon.class);
                      Log.i(TAG, "Pigeon Found ring = " + p.get_ringNo());
                      FF_FM[0] = p.get_father();
                      FF_FM[1] = p.get_mother();

                      pigeon.set_fatherFather(FF_FM[0]);
                      pigeon.set_fatherMother(FF_FM[1]);
                      // All callbacks update the same object, so every write carries all fields
                      // filled so far from both sides. The order in which the father and mother
                      // branches write is not fixed.
                      mUserDatabase.child(pigeon.get_ringNo()).setValue(pigeon);
                      Log.i(TAG, "Q1 FF: " + FF_FM[0] + "\nFM: " + FF_FM[1]);

                  }
                  // The grandparent lookups start inside this callback because only here has FF_FM
                  // been filled from the father's record.
                  if (FF_FM[0] != null) {
                      final Query FFF = mUserDatabase.orderByChild("_ringNo").equalTo(FF_FM[0]);
                      FFF.addListenerForSingleValueEvent(new ValueEventListener() {
                          @Override
                          public void onDataChange(@NonNull DataSnapshot snapshot) {
                              for (DataSnapshot item : snapshot.getChildren()) {
                                  Pigeon p = item.getValue(Pigeon.class);
                                  Log.i(TAG, "Pigeon Found ring = " + p.get_ringNo());
                                  FFF_FFM[0] = p.get_father();
                                  FFF_FFM[1] = p.get_mother();

                                  pigeon.set_fatherFF(FFF_FFM[0]);
                                  pigeon.set_fatherFM(FFF_FFM[1]);
                                  mUserDatabase.child(pigeon.get_ringNo()).setValue(pigeon);
                                  Log.i(TAG, "Q3 FFF: " + FFF_FFM[0] + "\nFFM: " + FFF_FFM[1]);

                              }
                          }

                          @Override
                          public void onCancelled(@NonNull DatabaseError error) {

                          }
                      });
                  }

                  if (FF_FM[1] != null) {
                      final Query FMF = mUserDatabase.orderByChild("_ringNo").equalTo(FF_FM[1]);
                      FMF.addListenerForSingleValueEvent(new ValueEventListener() {
                          @Override
                          public void onDataChange(@NonNull DataSnapshot snapshot) {
                              for (DataSnapshot item : snapshot.getChildren()) {
                                  Pigeon p = item.getValue(Pigeon.class);
                                  Log.i(TAG, "Pigeon Found ring = " + p.get_ringNo());
                                  FMF_FMM[0] = p.get_father();
                                  FMF_FMM[1] = p.get_mother();

                                  pigeon.set_fatherMF(FMF_FMM[0]);
                                  pigeon.set_fatherMM(FMF_FMM[1]);
                                  mUserDatabase.child(pigeon.get_ringNo()).setValue(pigeon);
                                  Log.i(TAG, "Q4 FMF: " + FMF_FMM[0] + "\nFMM: " + FMF_FMM[1]);

                              }
                          }

                          @Override
                          public void onCancelled(@NonNull DatabaseError error) {

                          }
                      });
                  }

              }

              @Override
              public void onCancelled(@NonNull DatabaseError error) {

              }
          });

      }

      // The mother's side repeats the father's steps: the mother's record gives motherFather and
      // motherMother, and each of their records gives motherFF through motherMM.
      if (pigeon.get_mother() != null) {
          final Query MF = mUserDatabase.orderByChild("_ringNo").equalTo(pigeon.get_mother());
          MF.addListenerForSingleValueEvent(new ValueEventListener() {
              @Override
              public void onDataChange(@NonNull DataSnapshot snapshot) {
                  // Writes follow the same rule as the father's side, with the last matching
                  // record deciding the values.
                  for (DataSnapshot item : snapshot.getChildren()) {
                      Pigeon p = item.getValue(Pigeon.class);
                      Log.i(TAG, "Pigeon Found ring = " + p.get_ringNo());
                      MF_MM[0] = p.get_father();
                      MF_MM[1] = p.get_mother();

                      pigeon.set_motherFather(MF_MM[0]);
                      pigeon.set_motherMother(MF_MM[1]);
                      mUserDatabase.child(pigeon.get_ringNo()).setValue(pigeon);
                      Log.i(TAG, "Q2 MF: " + MF_MM[0] + "\nMM: " + MF_MM[1]);

                  }
                  // Started inside this callback, after MF_MM has been filled from the mother's
                  // record.
                  if (MF_MM[0] != null) {
                      final Query MFF = mUserDatabase.orderByChild("_ringNo").equalTo(MF_MM[0]);
                      MFF.addListenerForSingleValueEvent(new ValueEventListener() {
                          @Override
                          public void onDataChange(@NonNull DataSnapshot snapshot) {
                              for (DataSnapshot item : snapshot.getChildren()) {
                                  Pigeon p = item.getValue(Pigeon.class);
                                  Log.i(TAG, "Pigeon Found ring = " + p.get_ringNo());
                                  MFF_MFM[0] = p.get_father();
                                  MFF_MFM[1] = p.get_mother();

                                  pigeon.set_motherFF(MFF_MFM[0]);
                                  pigeon.set_motherFM(MFF_MFM[1]);
                                  mUserDatabase.child(pigeon.get_ringNo()).setValue(pigeon);
                                  Log.i(TAG, "Q5 MFF: " + MFF_MFM[0] + "\nMFM: " + MFF_MFM[1]);

                              }
                          }

                          @Override
                          public void onCancelled(@NonNull DatabaseError error) {

                          }
                      });
                  }

                  if (MF_MM[1] != null) {
                      final Query MMF = mUserDatabase.orderByChild("_ringNo").equalTo(MF_MM[1]);
                      MMF.addListenerForSingleValueEvent(new ValueEventListener() {
                          @Override
                          public void onDataChange(@NonNull DataSnapshot snapshot) {
                              for (DataSnapshot item : snapshot.getChildren()) {
                                  Pigeon p = item.getValue(Pigeon.class);
                                  Log.i(TAG, "Pigeon Found ring = " + p.get_ringNo());
                                  MMF_MMM[0] = p.get_father();
                                  MMF_MMM[1] = p.get_mother();

                                  pigeon.set_motherMF(MMF_MMM[0]);
                                  pigeon.set_motherMM(MMF_MMM[1]);
                                  mUserDatabase.child(pigeon.get_ringNo()).setValue(pigeon);
                                  Log.i(TAG, "Q6 MMF: " + MMF_MMM[0] + "\nMMM: " + MMF_MMM[1]);

                              }
                          }

                          @Override
                          public void onCancelled(@NonNull DatabaseError error) {

                          }
                      });
                  }

              }

              @Override
              public void onCancelled(@NonNull DatabaseError error) {

              }
          });
      }

      if (MF_MM[0] != null) {
          final Query MFF = mUserDatabase.orderByChild("_ringNo").equalTo(MF_MM[0]);
          MFF.addListenerForSingleValueEvent(new ValueEventListener() {
              @Override
              public void onDataChange(@NonNull DataSnapshot snapshot) {
                  for (DataSnapshot item : snapshot.getChildren()) {
                      Pigeon p = item.getValue(Pigeon.class);
                      Log.i(TAG, "Pigeon Found ring = " + p.get_ringNo());
                      MFF_MFM[0] = p.get_father();
                      MFF_MFM[1] = p.get_mother();

                      pigeon.set_motherFF(MFF_MFM[0]);
                      pigeon.set_motherFM(MFF_MFM[1]);
                      mUserDatabase.child(pigeon.get_ringNo()).setValue(pigeon);
                      Log.i(TAG, "Q5 MFF: " + MFF_MFM[0] + "\nMFM: " + MFF_MFM[1]);

                  }
              }

              @Override
              public void onCancelled(@NonNull DatabaseError error) {

              }
          });
      }

      if (MF_MM[1] != null) {
          final Query MMF = mUserDatabase.orderByChild("_ringNo").equalTo(MF_MM[1]);
          MMF.addListenerForSingleValueEvent(new ValueEventListener() {
              @Override
              public void onDataChange(@NonNull DataSnapshot snapshot) {
                  for (DataSnapshot item : snapshot.getChildren()) {
                      Pigeon p = item.getValue(Pigeon.class);
                      Log.i(TAG, "Pigeon Found ring = " + p.get_ringNo());
                      MMF_MMM[0] = p.get_father();
                      MMF_MMM[1] = p.get_mother();

                      pigeon.set_motherMF(MMF_MMM[0]);
                      pigeon.set_motherMM(MMF_MMM[1]);
                      mUserDatabase.child(pigeon.get_ringNo()).setValue(pigeon);
                      Log.i(TAG, "Q6 MMF: " + MMF_MMM[0] + "\nMMM: " + MMF_MMM[1]);

                  }
              }

              @Override
              public void onCancelled(@NonNull DatabaseError error) {

              }
          });
      }

    }

    /**
     * Opens a details dialog for each record whose key equals key, which is a ring number, or
     * shows a toast when none exists. The record is read once, so later changes to it open
     * nothing.
     */
    private void getPigeonToShow(String key) {

        // mDatabase is the PIGEONS node set in onCreate, and records are keyed by ring number, so
        // the tapped ancestor text is used directly as the key.
        Query pigeonQuery = mDatabase.orderByKey().equalTo(key);
        pigeonQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Keys are unique, so at most one details dialog opens, on top of the dialogs
                // already showing.
                for (DataSnapshot item : snapshot.getChildren()) {
                    Pigeon p = item.getValue(Pigeon.class);
                    ShowPigeonDetails(p);
                }

                // An empty result skips the loop, and only this toast appears.
                if (!snapshot.exists()) {
                    Toast.makeText(getApplicationContext(), "Details not found!", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    private void ShowPicture(String picToShow) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
        View dialogLayout = getLayoutInflater().inflate(R.layout.open_picture, null);
        ImageView IV_openPicture = dialogLayout.findViewById(R.id.IV_openPicture);

        Picasso.get().load(picToShow).fit().into(IV_openPicture);
        builder.setView(dialogLayout);
        builder.create().show();
    }

}
