/*
 * Lets the user find pigeons by the start of their ring number and browse their pedigrees, backed
 * by the "PIGEONS" node of Firebase Realtime Database. A search runs a key-range query whose live
 * listener refills the shared pList and sets a new RecycleViewAdapterForPigeons on each update. A
 * tap on a row opens ShowPigeonDetails, a full-screen dialog that fills in parents and ancestors.
 * Tapping an ancestor there runs getPigeonToShow, a one-time exact-key read that opens another
 * dialog for that pigeon. The query and its listener are kept in fields so the next search or
 * onDestroy can detach them.
 */
package garralin.dexian.secretdevltd.com.garralin;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class SearchPigeons extends AppCompatActivity {

    Button btn_pleaseSearch;
    EditText ET_SearchedRingNo;
    RecyclerView RV_searchRecyclerView;
    RecyclerView.LayoutManager mLayoutManager;
    RecyclerView.Adapter mRecycleAdapter;
    ProgressBar PB_loadingLoadin;

    /**
     * One list for the whole activity: getPigeonsFromFirebase clears and refills it in place, and
     * each new adapter holds this same list instead of a copy.
     */
    ArrayList<Pigeon> pList;

    /**
     * Every query in this class runs against the children of "PIGEONS" and orders them by key, so
     * those keys act as ring numbers.
     */
    private DatabaseReference mDatabase;
    String TAG = "XIAN";

    /**
     * Both stay null until the first search; afterwards they always describe the listener that is
     * still attached.
     */
    Query search;
    ValueEventListener searchListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_pigeons);
        btn_pleaseSearch = findViewById(R.id.btn_pleaseSearch);
        ET_SearchedRingNo = findViewById(R.id.ET_SearchedRingNo);
        RV_searchRecyclerView = findViewById(R.id.RV_searchRecyclerView);
        PB_loadingLoadin = findViewById(R.id.PB_loadingLoadin);
        // Hidden until a search starts; it is shown again on each click and hidden on each result
        // or failure.
        PB_loadingLoadin.setVisibility(View.INVISIBLE);

        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RV_searchRecyclerView.setLayoutManager(mLayoutManager);
        pList = new ArrayList<Pigeon>();
        mDatabase = FirebaseDatabase.getInstance().getReference("PIGEONS");

        btn_pleaseSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String searchedRingNo = ET_SearchedRingNo.getText().toString().toUpperCase();
                // Only the latest search fills the list: the one before stops listening.
                if (search != null) search.removeEventListener(searchListener);
                // Prefix search on the ring number keys
                search = mDatabase.orderByKey().startAt(searchedRingNo).endAt(searchedRingNo + "\uf8ff");
                // Stays visible until the first result or a failure, so a search that never gets
                // an answer leaves it showing.
                PB_loadingLoadin.setVisibility(View.VISIBLE);
                // The listener stays registered after the first result, until the next search or
                // the screen's end, so any later change inside the matched range reruns this
                // callback and rebuilds the list and adapter. On cancel the progress bar goes and
                // a toast tells of it.
                searchListener = search.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // Runs on the main thread for each update: the list is rebuilt from the
                        // full snapshot, so a pigeon removed from the range also leaves the list.
                        getPigeonsFromFirebase(dataSnapshot, pList);
                        // A new adapter on each update, not a change notification, makes the
                        // RecyclerView rebind every row against the refilled list.
                        mRecycleAdapter = new RecycleViewAdapterForPigeons(getApplicationContext(), pList);
                        RV_searchRecyclerView.setAdapter(mRecycleAdapter);
                        PB_loadingLoadin.setVisibility(View.GONE);

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        PB_loadingLoadin.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Search failed", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaching here keeps later database changes from calling back into the views of an
        // activity that is gone.
        if (search != null) search.removeEventListener(searchListener);
        super.onDestroy();
    }

    /**
     * Clears first and then adds one Pigeon per child, in the query's key order; an empty snapshot
     * leaves the list empty and logs a size of 0. Each child is mapped by property name, so fields
     * missing from the record keep their class defaults.
     */
    public void getPigeonsFromFirebase(DataSnapshot dataSnapshot, ArrayList<Pigeon> pList) {
        pList.clear();
        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
            Pigeon pigeon = postSnapshot.getValue(Pigeon.class);
            pList.add(pigeon);
        }
        Log.i(TAG, "Pigeon List size " + pList.size());
    }

    /**
     * Drops everything up to the first comma, as in a "data:image/png;base64," header, then
     * decodes the rest as Base64 into a Bitmap. With no comma indexOf gives -1 and substring(0)
     * keeps the whole text; BitmapFactory returns null for bytes it cannot decode.
     */
    private Bitmap decodeBase64Image(String imageString) {
        String image = imageString.substring(imageString.indexOf(",")+1);
        InputStream stream = new ByteArrayInputStream(Base64.decode(image.getBytes(), Base64.DEFAULT));
        return BitmapFactory.decodeStream(stream);
    }

    /**
     * Builds a new dialog for each call, so a tap on an ancestor stacks a second dialog over this
     * one. The views are filled first, then the ancestor taps are wired, and the dialog is shown
     * and resized last.
     */
    private void ShowPigeonDetails(Pigeon pigeon) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SearchPigeons.this);

        View mView = getLayoutInflater().inflate(R.layout.pigeon_details, null);

        //TEXTVIEW's
        final TextView TV_pName = mView.findViewById(R.id.TV_pName);
        final TextView TV_pRingNo = mView.findViewById(R.id.TV_pRingNo);
        final TextView TV_pGender = mView.findViewById(R.id.TV_pGender);
        final TextView TV_pDetails = mView.findViewById(R.id.TV_pDetails);

        final TextView TV_F = mView.findViewById(R.id.TV_F);
        final TextView TV_FF = mView.findViewById(R.id.TV_FF);
        final TextView TV_FM = mView.findViewById(R.id.TV_FM);
        final TextView TV_FFF = mView.findViewById(R.id.TV_FFF);
        final TextView TV_FFM = mView.findViewById(R.id.TV_FFM);
        final TextView TV_FMF = mView.findViewById(R.id.TV_FMF);
        final TextView TV_FMM = mView.findViewById(R.id.TV_FMM);

        final TextView TV_M = mView.findViewById(R.id.TV_M);

        final TextView TV_MF = mView.findViewById(R.id.TV_MF);
        final TextView TV_MM = mView.findViewById(R.id.TV_MM);
        final TextView TV_MFF = mView.findViewById(R.id.TV_MFF);
        final TextView TV_MFM = mView.findViewById(R.id.TV_MFM);
        final TextView TV_MMF = mView.findViewById(R.id.TV_MMF);
        final TextView TV_MMM = mView.findViewById(R.id.TV_MMM);

        //IMAGE VIEW
        final ImageView IV_pigeonPictureSingle = mView.findViewById(R.id.IV_pigeonPictureSingle);

        //BUTTONS
        final Button btn_edit = mView.findViewById(R.id.btn_edit);
        final Button btn_delete = mView.findViewById(R.id.btn_delete);

        // INVISIBLE keeps the space of both buttons in the layout, so the rest of the dialog does
        // not move.
        btn_edit.setVisibility(View.INVISIBLE);
        btn_delete.setVisibility(View.INVISIBLE);

        //SET TEXT VIEWS WITH PIGEON DETAILS
        if(!(pigeon.get_name().equalsIgnoreCase("Null")))
            TV_pName.setText(pigeon.get_name());
        if(!(pigeon.get_ringNo().equalsIgnoreCase("Null")))
            TV_pRingNo.setText(pigeon.get_ringNo());
        if(!(pigeon.get_gender().equalsIgnoreCase("Null")))
            TV_pGender.setText(pigeon.get_gender());
        if(!(pigeon.get_details().equalsIgnoreCase("Null")))
            TV_pDetails.setText(pigeon.get_details());
        if(!(pigeon.get_father().equalsIgnoreCase("Null")))
            TV_F.setText(pigeon.get_father());
        if(!(pigeon.get_fatherFather().equalsIgnoreCase("Null")))
            TV_FF.setText(pigeon.get_fatherFather());
        if(!(pigeon.get_fatherMother().equalsIgnoreCase("Null")))
            TV_FM.setText(pigeon.get_fatherMother());
        if(!(pigeon.get_fatherFF().equalsIgnoreCase("Null")))
            TV_FFF.setText(pigeon.get_fatherFF());
        if(!(pigeon.get_fatherFM().equalsIgnoreCase("Null")))
            TV_FFM.setText(pigeon.get_fatherFM());
        if(!(pigeon.get_fatherMF().equalsIgnoreCase("Null")))
            TV_FMF.setText(pigeon.get_fatherMF());
        if(!(pigeon.get_fatherMM().equalsIgnoreCase("Null")))
            TV_FMM.setText(pigeon.get_fatherMM());

        if(!(pigeon.get_mother().equalsIgnoreCase("Null")))
            TV_M.setText(pigeon.get_mother());
        if(!(pigeon.get_motherFather().equalsIgnoreCase("Null")))
            TV_MF.setText(pigeon.get_motherFather());
        if(!(pigeon.get_motherMother().equalsIgnoreCase("Null")))
            TV_MM.setText(pigeon.get_motherMother());

        if(!(pigeon.get_motherFF().equalsIgnoreCase("Null")))
            TV_MFF.setText(pigeon.get_motherFF());
        if(!(pigeon.get_motherFM().equalsIgnoreCase("Null")))
            TV_MFM.setText(pigeon.get_motherFM());
        if(!(pigeon.get_motherMF().equalsIgnoreCase("Null")))
            TV_MMF.setText(pigeon.get_motherMF());
        if(!(pigeon.get_motherMM().equalsIgnoreCase("Null")))
            TV_MMM.setText(pigeon.get_motherMM());

        // Unlike the text fields this test is case-sensitive; fit() scales the loaded image to the
        // ImageView's measured size.
        if(!pigeon.getPigeonPicture().equals("Null"))
            Picasso.get().load(pigeon.getPigeonPicture()).fit().into(IV_pigeonPictureSingle);

        // A text longer than three characters counts as a real value and is looked up as a key;
        // three or fewer, an empty view included, gives a toast. For example "AB12" (four
        // characters) starts a lookup while "-" does not.
        TV_F.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TV_F.getText().toString().length() > 3) {
                    getPigeonToShow(TV_F.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        TV_FF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TV_FF.getText().toString().length() > 3) {
                    getPigeonToShow(TV_FF.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        TV_FM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TV_FM.getText().toString().length() > 3) {
                    getPigeonToShow(TV_FM.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Same rule as the other ancestor views; only the toast text differs.
        TV_FFF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TV_FFF.getText().toString().length() > 3) {
                    getPigeonToShow(TV_FFF.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), "No Details found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        TV_FFM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TV_FFM.getText().toString().length() > 3) {
                    getPigeonToShow(TV_FFM.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        TV_FMF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TV_FMF.getText().toString().length() > 3) {
                    getPigeonToShow(TV_FMF.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        TV_FMM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TV_FMM.getText().toString().length() > 3) {
                    getPigeonToShow(TV_FMM.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The mother's side follows the same rule: text over three characters is looked up,
        // anything shorter gives a toast.
        TV_M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TV_M.getText().toString().length() > 3) {
                    getPigeonToShow(TV_M.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        TV_MF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TV_MF.getText().toString().length() > 3) {
                    getPigeonToShow(TV_MF.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        TV_MM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TV_MM.getText().toString().length() > 3) {
                    getPigeonToShow(TV_MM.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        TV_MFF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TV_MFF.getText().toString().length() > 3) {
                    getPigeonToShow(TV_MFF.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        TV_MFM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TV_MFM.getText().toString().length() > 3) {
                    getPigeonToShow(TV_MFM.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        TV_MMF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TV_MMF.getText().toString().length() > 3) {
                    getPigeonToShow(TV_MMF.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        TV_MMM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TV_MMM.getText().toString().length() > 3) {
                    getPigeonToShow(TV_MMM.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), "No Pigeon found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The width and height are set on the window after show(); with a 1080 by 2340 pixel
        // display the dialog window is set to 1080 by 2340.
        alertDialog.setView(mView);
        final AlertDialog dialog = alertDialog.create();
        dialog.show();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        dialog.getWindow().setLayout(width, height);
    }

    /**
     * An inner class, so each row's click can call the activity's ShowPigeonDetails. PigeonList is
     * the activity's pList itself, so a refill there changes what this adapter reports.
     */
    public class RecycleViewAdapterForPigeons extends RecyclerView.Adapter<RecycleViewAdapterForPigeons.ViewHolder> {
        Context context;
        ArrayList<Pigeon> PigeonList;
        String TAG = "XIAN";

        public RecycleViewAdapterForPigeons(Context context, ArrayList<Pigeon> pigeonList) {
            this.context = context;
            this.PigeonList = pigeonList;
            Log.i(TAG, "RECYCLE VIEW Constructor");
        }

        @Override
        public RecycleViewAdapterForPigeons.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            // The parent is passed only for layout parameters; false leaves attaching the row to
            // the RecyclerView.
            View Layout = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_pigeon_list_view, viewGroup, false);
            return new ViewHolder(Layout);
        }

        @Override
        public void onBindViewHolder(RecycleViewAdapterForPigeons.ViewHolder viewHolder, final int i) {

            // Name and ring number are set on every bind, so a reused row never shows the previous
            // pigeon's text.
            viewHolder.TV_pigeonName.setText(PigeonList.get(i).get_name());
            viewHolder.TV_pigeonRingNo.setText(PigeonList.get(i).get_ringNo());
            // With a "Null" picture Picasso is not called, and a reused row drops the picture of
            // the pigeon it showed before.
            if(!PigeonList.get(i).getPigeonPicture().equals("Null"))
                Picasso.get().load(PigeonList.get(i).getPigeonPicture()).fit().into(viewHolder.IV_pigeonPicture);
            else {
                Picasso.get().cancelRequest(viewHolder.IV_pigeonPicture);
                viewHolder.IV_pigeonPicture.setImageDrawable(null);
            }

            // A new listener on every bind; it looks the pigeon up by the position given at click
            // time, not by i, and ignores long clicks.
            viewHolder.setClickListener(new ItemClickListener() {
                @Override
                public void onClick(View view, int position, boolean isLongClick) {
                    if (!isLongClick) {
                        ShowPigeonDetails(PigeonList.get(position));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Follows the shared list, so the count changes as soon as getPigeonsFromFirebase
            // refills it.
            return PigeonList.size();
        }

        /**
         * One per row; both plain and long clicks on the whole row go to the single
         * ItemClickListener that onBindViewHolder gives it.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            private ImageView IV_pigeonPicture;
            private TextView TV_pigeonName;
            private TextView TV_pigeonRingNo;
            private ItemClickListener clickListener;

            public ViewHolder(View itemView) {
                super(itemView);

                IV_pigeonPicture = itemView.findViewById(R.id.IV_pigeonPicture);
                TV_pigeonName = itemView.findViewById(R.id.TV_pigeonName);
                TV_pigeonRingNo = itemView.findViewById(R.id.TV_pigeonRingNo);

                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);

            }

            /**
             * Replaced on each bind, so the holder always calls the listener for the pigeon it
             * shows now.
             */
            public void setClickListener(ItemClickListener itemClickListener) {
                this.clickListener = itemClickListener;
            }

            @Override
            public void onClick(View view) {
                // onBindViewHolder runs before the row appears, so clickListener is set by the
                // time a tap arrives.
                clickListener.onClick(view, getPosition(), false);
            }

            @Override
            public boolean onLongClick(View view) {
                clickListener.onClick(view, getPosition(), true);
                // Returning true consumes the long press, so no plain click follows and no dialog
                // opens.
                return true;
            }
        }
    }

    /**
     * Reads the pigeon whose key equals ringNo and opens a dialog for each match; keys are unique,
     * so at most one child comes back. A failed read does nothing, not even a toast.
     */
    private void getPigeonToShow(final String ringNo) {

        // The record is read once, so a later change to it opens no dialog.
        mDatabase.orderByKey().equalTo(ringNo).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    Pigeon pigeon = postSnapshot.getValue(Pigeon.class);
                    ShowPigeonDetails(pigeon);
                }

                // Checked after the loop: with no match the loop adds nothing and only this toast
                // shows.
                if (!dataSnapshot.exists())
                    Toast.makeText(getApplicationContext(), "Details not found!", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });
    }
}
