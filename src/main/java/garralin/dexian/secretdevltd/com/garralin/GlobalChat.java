/*
 * Shows a shared chat room stored under the GLOBALCHATROOM node of the Firebase Realtime Database
 * and lets the user post to it. onCreate wires the views and calls refreashChat, which attaches a
 * value listener to the newest 300 children. Each change refills mList through
 * getMessageFromFirebase and installs a fresh RecycleViewAdapterForGlobalMessage over it. The send
 * button builds a ChatMessage from the typed text, the name and UID saved in the "APP" preferences
 * and a UTC time label, then writes it under a millisecond key. onDestroy detaches the listener
 * held in chat and chatListener, so both must be set before the screen is destroyed.
 */
package garralin.dexian.secretdevltd.com.garralin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GlobalChat extends AppCompatActivity {

    String TAG="XIAN";

    EditText ET_message;
    Button btn_messageSend;
    RecyclerView RV_messageRecyclerView;
    /**
     * Shared list, refilled in place on each database change and read by whichever adapter is
     * current.
     */
    ArrayList<ChatMessage> mList;
    RecyclerView.Adapter mRecycleAdapter;
    LinearLayoutManager mLayoutManager;
    private DatabaseReference mDatabase;
    private Query chat;
    private ValueEventListener chatListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_chat);
        Log.i(TAG, "********************************************************************************************************** GLOBAL CODE VERSION 007 ");
        ET_message = findViewById(R.id.ET_message);
        btn_messageSend = findViewById(R.id.btn_messageSend);
        RV_messageRecyclerView = findViewById(R.id.RV_messageRecyclerView);
        mLayoutManager= new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        // Stacking from the end keeps the view on the last row, where the newest message lands
        // because the query sorts keys ascending.
        mLayoutManager.setStackFromEnd(true);
        RV_messageRecyclerView.setLayoutManager(mLayoutManager);
        mList = new ArrayList<>();
        //Firbasedatabase
        mDatabase = FirebaseDatabase.getInstance().getReference("GLOBALCHATROOM");
        // Must run after mDatabase is set, since the query is built from it; it also stores chat
        // and chatListener for onDestroy.
        refreashChat();
        //message send
        btn_messageSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg=ET_message.getText().toString();
                // Only the empty string is rejected; text made only of spaces passes and is sent.
                if (!msg.isEmpty()){

                    Date today = new Date();
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    // Formatting in UTC gives the same label on every device whatever its zone.
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String s = formatter.format(today);
                    String currentDate="UTC Time: "+s;

                    // The first argument is a separate System.currentTimeMillis read from the key
                    // below, so the two can differ slightly.
                    ChatMessage message=new ChatMessage(System.currentTimeMillis()+"",msg,getUname(),getUID(),currentDate);
                    // Epoch milliseconds do not depend on the calendar's zone, so this is the
                    // current clock value; as the child key it makes key order follow send time.
                    long unixTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
                    // The value listener in refreashChat sees the new child once it is written
                    // locally.
                    mDatabase.child(unixTime+"").setValue(message);
                    ET_message.setText("");
                    ET_message.setHint("Type here");
                }else {
                    Toast.makeText(getApplicationContext(),"Please write some message",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    @Override
    protected void onDestroy() {
        // Stops database changes from reaching this screen's views; chat is non-null only because
        // onCreate called refreashChat.
        chat.removeEventListener(chatListener);
        super.onDestroy();
    }
    ////////////////////////////////////////////////////////////////////////////////////////// FIREBASE
    private void refreashChat() {
        // Fires once with the current data and again on every change until the screen is
        // destroyed, each time with the whole newest-300 window rather than a delta.
        chat = mDatabase.orderByKey().limitToLast(300);
        // addValueEventListener returns the listener it was given, kept here for removal.
        chatListener = chat.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                getMessageFromFirebase(dataSnapshot,mList);
                // A new adapter per change makes the RecyclerView rebind every row from the
                // refilled list.
                mRecycleAdapter=new RecycleViewAdapterForGlobalMessage(getApplicationContext(),mList);
                RV_messageRecyclerView.setAdapter(mRecycleAdapter);
            }
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }
    public void getMessageFromFirebase(DataSnapshot dataSnapshot,ArrayList<ChatMessage> mList) {
        // Clearing first makes the list mirror the snapshot: with 350 stored messages only the
        // newest 300 arrive, so mList ends with 300 items in ascending key order.
        mList.clear();
        for (DataSnapshot dsp : dataSnapshot.getChildren()) {
            // Each child is mapped onto a ChatMessage, keeping the snapshot's key order.
            mList.add(dsp.getValue(ChatMessage.class));
        }
        Log.i(TAG,"ChatMessage List size "+mList.size());
    }
    //////////////////////////////////////////////////////////////////////////////////// ALL SHARED PREFERENCE
    private String getUname(){
        // "No Name" is used when no name was saved.
        SharedPreferences loginData = getSharedPreferences("APP", MODE_PRIVATE);
        return loginData.getString("UNAME", "No Name");
    }
    /**
     * Falls back to the text "Null", not a null reference, when no UID is stored.
     */
    private String getUID(){
        SharedPreferences loginData = getSharedPreferences("APP", MODE_PRIVATE);
        return loginData.getString("UID","Null");
    }
     //////////////////////////////////////////////////////////////////////////////////// REcycle View

    public  class RecycleViewAdapterForGlobalMessage extends RecyclerView.Adapter<RecycleViewAdapterForGlobalMessage.ViewHolder>{
        Context context;
        ArrayList<ChatMessage> messageList;
        String TAG="XIAN";


        /**
         * Keeps the list by reference, so later clear and add calls on mList change what
         * getItemCount reports.
         */
        public RecycleViewAdapterForGlobalMessage (Context context, ArrayList<ChatMessage> messageList){
            this.context=context;
            this.messageList=messageList;


        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // With attachToRoot false the RecyclerView adds the row itself; the parent only
            // supplies layout params.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_message, parent, false);
            return new RecycleViewAdapterForGlobalMessage.ViewHolder(view);
        }
        @Override
        public void onBindViewHolder(@NonNull RecycleViewAdapterForGlobalMessage.ViewHolder holder, int position) {
            holder.TV_sender.setText(messageList.get(position).getSender());
            holder.TV_message.setText(messageList.get(position).getMessage());
            holder.TV_messageDate.setText(messageList.get(position).getDate());

            // Each bind sets a listener, so any clicked holder has one; this one ignores plain and
            // long presses.
            holder.setClickListener(new ItemClickListener() {
                @Override
                public void onClick(View view, int position, boolean isLongClick) {
                }
            });
        }

        @Override
        public int getItemCount() {
            return messageList.size();
        }

        /**
         * Caches the three text views once per inflated row and forwards both press kinds to the
         * listener set at bind time.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            private TextView TV_sender,TV_message,TV_messageDate;
            private ItemClickListener clickListener;
            public ViewHolder(View itemView) {
                super(itemView);
                TV_sender = itemView.findViewById(R.id.TV_sender);
                TV_message = itemView.findViewById(R.id.TV_message);
                TV_messageDate = itemView.findViewById(R.id.TV_messageDate);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }
            public void setClickListener(ItemClickListener itemClickListener) {
                this.clickListener = itemClickListener;
            }
            @Override
            public void onClick(View view) {
                clickListener.onClick(view, getPosition(), false);
            }
            @Override
            public boolean onLongClick(View v) {
                clickListener.onClick(v, getPosition(), true);
                // Returning true consumes the long press, so no plain click follows it.
                return true;
            }

        }
    }
}
