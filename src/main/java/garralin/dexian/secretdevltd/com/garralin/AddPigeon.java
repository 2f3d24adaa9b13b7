/*
 * Collects a pigeon's name, ring numbers, gender, owner answer and an optional picture, and saves
 * them as one record under PIGEONS in Firebase Realtime Database, keyed by the pigeon's ring
 * number. A picked picture is downscaled and copied to device storage by onActivityResult, then
 * uploaded to Firebase Storage; its download URL goes into the record before it is written. After
 * each write, CrossMatchAlgo looks up the parents' records by ring and copies their parents and
 * grandparents into the new record, writing it again each time. The listeners share mutable
 * fields, so a picture must be picked before the done button for it to be used, and resetAll
 * clears that state for the next pigeon.
 */
package garralin.dexian.secretdevltd.com.garralin;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AddPigeon extends AppCompatActivity {

    /**
     * Each ring number is entered as a country field and a serial field; the two-digit year
     * between them comes from the year spinners.
     */
    EditText ET_pigeonName, ET_pigeonRingNumber_country, ET_pigeonRingNumber_serial, ET_fatherRingNumber_country, ET_fatherRingNumber_serial, ET_motherRingNumber_country, ET_motherRingNumber_serial, ET_pigeonDetails;

    Button btn_addPigeonDone,btn_takePigeonPicture;

    String TAG = "ADD_PIGEON";
    /**
     * Milliseconds since the epoch at creation or at the last resetAll; passed into each Pigeon
     * and used by takePicture as the photo file name, for example 123 gives "123.jpg".
     */
    Long pigeonID;

    DatabaseReference mUserDatabase;

    /**
     * Stays null until spiner_whosPigeon reports a selection.
     */
    Boolean myPigeon;

    Spinner spinner_pigeonGender,spiner_whosPigeon,SP_pigeon_year,SP_father_year,SP_mother_year;

    /**
     * pigeonGender holds the text of the chosen gender item; the three year strings hold "00" to
     * "99" as picked in the matching spinner.
     */
    String pigeonGender ,PigeonYear,FatherYear,MotherYear;

    private ProgressBar PB_loading,PB_progress;

    public ImageView IV_pigeonPicture;
    /**
     * Static, so one value is shared by every instance of this activity in the process.
     */
    static Uri capturedImageUri;
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int PICK_IMAGE_REQUEST = 1;

    private StorageReference mStorageRef;
    /**
     * Picked picture: first the chooser's content URI, then the file URI of the local copy once
     * saveBitmapToDevice succeeds. Null means the next save has no picture.
     */
    private Uri mImageUri;

    /**
     * mCurrentPhotoPath holds only the file name that takePicture builds, not a full path.
     */
    String pigeonPicture = "Null",mCurrentPhotoPath;

    /**
     * Name of the most recent local copy, "x<millis>.jpg"; uploadFileToFirebase also uses it as
     * the suffix of the storage object name.
     */
    String fname;
    /**
     * Absolute path of the file that takePicture prepares for the camera.
     */
    String filePathForFirebase;

    /**
     * Both storage permissions are checked together by checkAndRequestPermissions before the
     * chooser opens.
     */
    String appPermissions[] = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this request.
     */
    final int PERMISSION_REQUES_CODE = 101;


    NumberPicker NP_pigeon_year,NP_father_year,NP_mother_year;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pigeon);

        ET_pigeonName = findViewById(R.id.ET_pigeonName);
        ET_pigeonRingNumber_country = findViewById(R.id.ET_pigeonRingNumber_country);
        ET_pigeonRingNumber_serial = findViewById(R.id.ET_pigeonRingNumber_serial);

        ET_fatherRingNumber_country = findViewById(R.id.ET_fatherRingNumber_country);
        ET_fatherRingNumber_serial = findViewById(R.id.ET_fatherRingNumber_serial);

        ET_motherRingNumber_country = findViewById(R.id.ET_motherRingNumber_country);
        ET_motherRingNumber_serial = findViewById(R.id.ET_motherRingNumber_serial);
        ET_pigeonDetails = findViewById(R.id.ET_pigeonDetails);

        IV_pigeonPicture = findViewById(R.id.IV_pigeonPicture);

        btn_takePigeonPicture = findViewById(R.id.btn_takePigeonPicture);

        btn_addPigeonDone = findViewById(R.id.btn_addPigeonDone);

        PB_progress = findViewById(R.id.PB_progress);
        // The upload progress bar is shown from the start; only onProgress and resetAll change its
        // value.
        PB_progress.setVisibility(ProgressBar.VISIBLE);

        PB_loading = findViewById(R.id.PB_loading);
        // Hidden until the done button starts a save; resetAll or an upload failure hides it
        // again.
        PB_loading.setVisibility(ProgressBar.INVISIBLE);

        // resetAll renews it after each pigeon added, so every pigeon gets its own ID.
        pigeonID = System.currentTimeMillis();

        // One adapter over these 100 strings feeds all three year spinners, so a position maps
        // straight to a year.
        final String[] years = new String[100];

        for (int i = 0; i <= 99; i++) {
            // Pads single digits so every year has two characters, for example 7 becomes "07";
            // ringChecker expects the '-' exactly three characters after the space, which holds
            // only for a two-character year.
            if (i < 10) {
                years[i] = "0" + String.valueOf(i);
            }
            else{
                years[i] = String.valueOf(i);
            }

        }

        SP_pigeon_year = findViewById(R.id.SP_pigeon_year);
        // Raw ArrayAdapter over the years array; the same instance is reused for the father and
        // mother spinners below.
        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,years);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SP_pigeon_year.setAdapter(adapter);
        SP_pigeon_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Log.i(TAG, "PIGEON : " + years[position]);

                // PigeonYear is read only when the done button is tapped, so the last selection
                // made before then is the one saved.
                PigeonYear = years[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                // Falls back to "00" when the selection is cleared.
                PigeonYear = "00";

            }
        });

        SP_father_year = findViewById(R.id.SP_father_year);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Same adapter instance as the pigeon year spinner; the repeated setDropDownViewResource
        // call sets the same layout again.
        SP_father_year.setAdapter(adapter);
        SP_father_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Log.i(TAG, "FATHER : " + years[position]);
                // FatherYear feeds fatherRingNumber in the done handler.
                FatherYear = years[position];

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                FatherYear = "00";

            }
        });

        SP_mother_year = findViewById(R.id.SP_mother_year);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SP_mother_year.setAdapter(adapter);
        SP_mother_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Log.i(TAG, "MOTHER : " + years[position]);
                // MotherYear feeds motherRingNumber in the done handler.
                MotherYear = years[position];

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                MotherYear = "00";

            }
        });


        spinner_pigeonGender = findViewById(R.id.spinner_pigeonGender);
        // Gender choices come from the GenderArray string resource, so the saved gender text is
        // whatever that resource holds.
        ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(this,
                R.array.GenderArray, android.R.layout.simple_spinner_item);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_pigeonGender.setAdapter(genderAdapter);


        spiner_whosPigeon = findViewById(R.id.spiner_whosPigeon);
        ArrayAdapter<CharSequence> yesNoAdapter = ArrayAdapter.createFromResource(this,
                R.array.Question, android.R.layout.simple_spinner_item);
        yesNoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiner_whosPigeon.setAdapter(yesNoAdapter);

        spinner_pigeonGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Stores the shown text of the item, not its position.
                pigeonGender = parent.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spiner_whosPigeon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String selectedItem = parent.getSelectedItem().toString();

                // Any item equal to "YES", ignoring case, marks the pigeon as the user's own;
                // every other item sets false.
                if (selectedItem.equalsIgnoreCase("YES")) {
                    myPigeon = true;

                } else {
                    myPigeon = false;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // Records are written under PIGEONS/<ring number> in uploadFileToFirebase, and
        // CrossMatchAlgo queries this same node on the child "_ringNo".
        mUserDatabase = FirebaseDatabase.getInstance().getReference("PIGEONS");
        // Pictures picked through the chooser are uploaded below this PIGEONS_PICTURE folder.
        mStorageRef = FirebaseStorage.getInstance().getReference("PIGEONS_PICTURE");

        btn_addPigeonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // EDIT TEXTS
                String pigeonName = ET_pigeonName.getText().toString().toUpperCase();

                // Builds "COUNTRY YEAR-SERIAL", for example "BELG" + " " + "20" + "-" + "123456"
                // gives "BELG 20-123456", the format ringChecker tests.
                String pigeonRingNumber = ET_pigeonRingNumber_country.getText().toString() + " " + PigeonYear + "-" + ET_pigeonRingNumber_serial.getText().toString();
                String fatherRingNumber = ET_fatherRingNumber_country.getText().toString() + " " + FatherYear + "-" + ET_fatherRingNumber_serial.getText().toString();
                String motherRingNumber = ET_motherRingNumber_country.getText().toString() + " " + MotherYear + "-" + ET_motherRingNumber_serial.getText().toString();


                String pigeonDetails = ET_pigeonDetails.getText().toString();


                // CrossMatchAlgo finds parents with equalTo, an exact string match, so "belg 20-1"
                // and "BELG 20-1" would be different rings; upper-casing every ring keeps records
                // added here comparable.
                pigeonRingNumber = pigeonRingNumber.toUpperCase();
                fatherRingNumber = fatherRingNumber.toUpperCase();
                motherRingNumber = motherRingNumber.toUpperCase();

                // The && chain stops at the first ring that fails, so at most one ring-specific
                // toast appears, followed by the generic one below.
                if (ringChecker(pigeonRingNumber, "Pigeon") && ringChecker(fatherRingNumber, "Father") && ringChecker(motherRingNumber, "Mother")) {

                    // The owner UID comes from shared preferences through getUID.
                    Pigeon pigeon = new Pigeon(pigeonID, pigeonRingNumber, pigeonName, pigeonGender, fatherRingNumber, motherRingNumber, pigeonDetails,getUID());

                    // Both buttons stay disabled while the save runs so a second tap cannot start
                    // another upload; resetAll or the upload failure listener turns them back on.
                    btn_addPigeonDone.setEnabled(false);
                    btn_takePigeonPicture.setEnabled(false);


                    PB_loading.setVisibility(ProgressBar.VISIBLE);
                    // The uppercased pigeon ring is passed as the database key for the record.
                    uploadFileToFirebase(pigeonRingNumber, pigeon);

                }
                else{
                    // Shown whenever any ring fails, including when ringChecker already showed its
                    // own message.
                    Toast.makeText(getApplicationContext(),"Ring Format not valid", Toast.LENGTH_LONG).show();
                }

            }
        });

        btn_takePigeonPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Returns true only when every storage permission is already granted; otherwise
                // the system dialog is raised and the user has to tap again once permission is
                // given.
                if (checkAndRequestPermissions()) {

                    openFileChooser();
                    // carry on the normal flow, as the case of  permissions  granted.
                }else{
                    Toast.makeText(getApplicationContext(),"Storage Permission Needed",Toast.LENGTH_LONG).show();
                }

            }
        });

    }


    /**
     * Collects each permission that is not granted, requests all of them in one call, and returns
     * true only when the list is empty.
     */
    public boolean checkAndRequestPermissions() {
        List<String> permissionsNeeded = new ArrayList<>();
        for (String p : appPermissions) {
            // Runtime permissions exist from API 23; below that the app-level check is used
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int result = getApplicationContext().checkSelfPermission(p);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(p);
                }
            } else {
                // On older versions the write permission's state is checked for every entry in
                // appPermissions.
                int result = PermissionChecker.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(p);
                }
            }
        }
        if (!permissionsNeeded.isEmpty()) {
            // Asynchronous: the answer arrives later in onRequestPermissionsResult, so false is
            // returned at once.
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), PERMISSION_REQUES_CODE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // The result is only logged; the chooser is not opened from here, so a grant takes effect
        // on the next tap of the picture button.
        if (requestCode == PERMISSION_REQUES_CODE) {
            Log.i(TAG, "PERMISSION RESULT");
        }

    }


    /**
     * Clears the text and picture view, forgets the picked picture (mImageUri), takes a new
     * pigeonID for the next pigeon and re-enables the buttons. ET_pigeonDetails and the spinner
     * selections keep their values.
     */
    private void resetAll() {

        // EDIT TEXTS
        ET_pigeonName.setText("");
        ET_fatherRingNumber_country.setText("");
        ET_fatherRingNumber_serial.setText("");

        ET_motherRingNumber_country.setText("");
        ET_motherRingNumber_serial.setText("");

        ET_pigeonRingNumber_country.setText("");
        ET_pigeonRingNumber_serial.setText("");

        // With the view and mImageUri cleared, the next pigeon goes through the no-picture branch
        // of uploadFileToFirebase unless a new picture is picked.
        IV_pigeonPicture.setImageDrawable(null);
        mImageUri = null;
        // A fresh timestamp, so the next Pigeon and photo file name differ from the last ones.
        pigeonID = System.currentTimeMillis();


        btn_addPigeonDone.setEnabled(true);
        btn_takePigeonPicture.setEnabled(true);

        PB_loading.setVisibility(ProgressBar.INVISIBLE);
        // Sets the upload bar back to 0 for the next upload.
        PB_progress.setProgress(0);

    }


    /**
     * Prepares an empty file at GarraLin/<pigeonID>.jpg in external storage and starts a camera
     * app that writes its full-size photo into that file.
     */
    private void takePicture() {

        mCurrentPhotoPath = pigeonID+".jpg";

        // This local File named mCurrentPhotoPath hides the String field; this.mCurrentPhotoPath
        // on the same line reads the name set just above.
        File mCurrentPhotoPath = new File(Environment.getExternalStorageDirectory(), "/GarraLin/" + this.mCurrentPhotoPath);
        File Folder = new File(Environment.getExternalStorageDirectory(), "/GarraLin/" );

        Log.i(TAG, "FILE = " + mCurrentPhotoPath.toString());
        filePathForFirebase = mCurrentPhotoPath.toString();


        // mkdirs also creates any missing parent folders; the file cannot be created until the
        // folder exists.
        if (!Folder.exists()){
            Folder.mkdirs();
        }

        // Whether or not the file existed, the result is a new empty file, so an old photo with
        // the same pigeonID is discarded.
        if (!mCurrentPhotoPath.exists()) {
            try {
                mCurrentPhotoPath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(TAG, "Exception : " + e);
            }

        } else {
            mCurrentPhotoPath.delete();
            try {
                mCurrentPhotoPath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(TAG, "Exception : " + e);
            }

        }

        // Kept in the static field so the target file is still known when the camera result comes
        // back.
        capturedImageUri = Uri.fromFile(mCurrentPhotoPath);

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT asks the camera app to write the full image to this URI instead of
        // returning a small thumbnail.
        i.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);

        // CAMERA_REQUEST_CODE has the same value as PICK_IMAGE_REQUEST, so onActivityResult tells
        // the two results apart only through its checks on the returned data.
        startActivityForResult(i, CAMERA_REQUEST_CODE);

    }

    /**
     * Uploads a local file to the "Pigeon Photos" folder of a separately named storage bucket; the
     * outcome is only logged and nothing is written to the database.
     */
    private void StorePictureToFirebase(String imagePath) {

        FirebaseStorage storage = FirebaseStorage.getInstance("gs://storage-bucket.example");

        StorageReference newStorageRef = storage.getReference();
        Uri file = Uri.fromFile(new File(imagePath));
        // Only the file name is kept, so ".../GarraLin/123.jpg" is stored as "Pigeon
        // Photos/123.jpg".
        StorageReference imageRef = newStorageRef.child("Pigeon Photos/"+file.getLastPathSegment());
        // putFile starts the upload at once; the listeners added below are told how it ends.
        UploadTask uploadTask = imageRef.putFile(file);

        // Register observers to listen for when the upload is done or if it fails
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Handle unsuccessful uploads
                Log.i(TAG, "FILE UPLOAD FAILED " + e);
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Log.i(TAG, "FILE UPLOADED ");

                // The upload session URI identifies the resumable upload, not a download link.
                Log.i(TAG, taskSnapshot.getUploadSessionUri().toString());

            }
        });
    }

    /**
     * Writes a JPEG at one tenth of the source width and height, with quality 50, to distPath.
     */
    public static void ResizeImages(String srcPath, String distPath) throws IOException {
        Bitmap bmpIn = BitmapFactory.decodeFile(srcPath);
        int srcWidth = bmpIn.getWidth();
        int srcHeight = bmpIn.getHeight();
        // Integer division: 4000x3000 becomes 400x300, while a side under 10 pixels becomes 0,
        // which createScaledBitmap rejects with an IllegalArgumentException.
        int dstWidth = srcWidth/10;
        int dstHeight = srcHeight/10;

        Bitmap bmpOut = Bitmap.createScaledBitmap(bmpIn, dstWidth, dstHeight, false);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole JPEG is built in memory first and then written to the file in one call.
        bmpOut.compress(Bitmap.CompressFormat.JPEG, 50, out);

        File file = new File(distPath);
        // createNewFile leaves an existing file in place; the FileOutputStream below then
        // truncates it before writing.
        file.createNewFile();


        FileOutputStream fop = new FileOutputStream(file);
        fop.write(out.toByteArray());
        fop.close();
    }

    /**
     * Re-encodes the image at filePath as a JPEG at quality 100 and returns it Base64 encoded; any
     * source format comes out as JPEG.
     */
    private String getBase64String(String filePath){

        Bitmap bm = BitmapFactory.decodeFile(filePath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
        byte[] byteArrayImage = baos.toByteArray();
        // Base64.DEFAULT inserts line breaks into long output, and decodeBase64AndSetImage decodes
        // with the same flag.
        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

    }

    /**
     * Shows a Base64 image string in the given view, accepting the output of getBase64String with
     * or without a header before a comma.
     */
    private void decodeBase64AndSetImage(String completeImageData, ImageView imageView) {

        // Strip any prefix up to the first comma, such as a data URI header.
        String imageDataBytes = completeImageData.substring(completeImageData.indexOf(",") + 1);

        // With no comma, indexOf returns -1, so the substring above starts at 0 and the whole
        // string is decoded.
        InputStream stream = new ByteArrayInputStream(Base64.decode(imageDataBytes.getBytes(), Base64.DEFAULT));

        // decodeStream returns null for bytes it cannot read as an image, and the view is then
        // cleared.
        Bitmap bitmap = BitmapFactory.decodeStream(stream);

        imageView.setImageBitmap(bitmap);
    }


    /**
     * Accepts a ring only if the character three places after its first space is '-', for example
     * "BELG 20-123456" has its space at index 4 and '-' at index 7.
     */
    boolean ringChecker(String pigeonRingNumber, String pigeonType) {

        // An empty ring gets its own message naming which ring (Pigeon, Father or Mother) is
        // missing.
        if (pigeonRingNumber.isEmpty()) {
            Toast.makeText(getApplicationContext(), pigeonType + " Ring number is EMPTY!\nPlease Enter a Valid Ring Number", Toast.LENGTH_LONG).show();
            return false;
        }

        // Leaves i at the index of the first space, or at the length when there is none.
        int i;
        for (i = 0; i < pigeonRingNumber.length(); i++)
            if (pigeonRingNumber.charAt(i) == ' ')
                break;

        // no space found: check from the start of the ring
        if (i >= pigeonRingNumber.length())
            i = 0;

        // Skips the space and the two year digits to land on where the '-' must be.
        i += 3;

        int status = 0;
        try {

            // charAt throws StringIndexOutOfBoundsException when the ring is too short; the catch
            // below turns that into the format message and a false result.
            if (pigeonRingNumber.charAt(i) == '-') {
                status = 1;
            }

        } catch (Exception ring) {
            Toast.makeText(this, pigeonType + " Expected Ring format COUNTRY YEAR-SERIAL\nExample: BELG 20-123456", Toast.LENGTH_SHORT).show();
            status = 0;
        }

        // A wrong character at that index returns false without a ring-specific message; only the
        // caller's generic toast is shown.
        return status == 1;
    }


    /**
     * Reads the user id stored under "UID" in the private "APP" preferences.
     */
    private String getUID() {
        SharedPreferences sharedPref = getSharedPreferences(
                "APP", Context.MODE_PRIVATE);

        // Returns the literal text "Null" when no UID has been stored.
        return sharedPref.getString("UID","Null");
    }

    /**
     * Fills in the new pigeon's grandparents and great-grandparents from existing records, one
     * asynchronous single read per ancestor. After every match the whole newPigeon object is
     * written again under its ring, so each write carries all fields filled so far, and the
     * callbacks may finish in any order.
     */
    private void CrossMatchAlgo(final Pigeon newPigeon) {

        // Final arrays serve as holders that the anonymous listeners can assign to; index 0 is the
        // sire's ring and index 1 the dam's.
        final String[] FF_FM = new String[2];
        final String[] MF_MM = new String[2];
        final String[] FFF_FFM = new String[2];
        final String[] FMF_FMM = new String[2];
        final String[] MFF_MFM = new String[2];
        final String[] MMF_MMM = new String[2];


        // A null father ring skips the whole paternal side, including its great-grandparents.
        if (newPigeon.get_father() != null) {

            // Each lookup reads the records once, as they are now, so a later change to an
            // ancestor's record never writes this copy of the new pigeon back.
            mUserDatabase.orderByChild("_ringNo").equalTo(newPigeon.get_father()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    // If several records share the ring, each one is applied in turn and the last
                    // one's parents remain.
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                        Pigeon foundPigeon = postSnapshot.getValue(Pigeon.class);

                        Log.i(TAG, "Pigeon Found ring = " + foundPigeon.get_ringNo());

                        FF_FM[0] = foundPigeon.get_father();
                        FF_FM[1] = foundPigeon.get_mother();

                        // The found father's father and mother become the new pigeon's paternal
                        // grandparents.
                        newPigeon.set_fatherFather(FF_FM[0]);
                        newPigeon.set_fatherMother(FF_FM[1]);

                        // Writes to the same key as uploadFileToFirebase, replacing the earlier
                        // record with the updated object.
                        mUserDatabase.child(newPigeon.get_ringNo()).setValue(newPigeon);
                        Log.i(TAG,"Q1 FF: "+ FF_FM[0] + "\nFM: " + FF_FM[1]);

                    }

                    // FF_FM was filled by the loop just above in this same callback, so this check
                    // sees the found values; no match leaves it null and the lookup is skipped.
                    if (FF_FM[0] != null) {

                        // Looks up the paternal grandfather to get the father's side
                        // great-grandparents.
                        mUserDatabase.orderByChild("_ringNo").equalTo(FF_FM[0]).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                                    Pigeon foundPigeon = postSnapshot.getValue(Pigeon.class);

                                    Log.i(TAG, "Pigeon Found ring = " + foundPigeon.get_ringNo());

                                    FFF_FFM[0] = foundPigeon.get_father();
                                    FFF_FFM[1] = foundPigeon.get_mother();


                                    // Fills the grandfather's parents; set_fatherMF and
                                    // set_fatherMM in the next lookup cover the grandmother's
                                    // side.
                                    newPigeon.set_fatherFF(FFF_FFM[0]);
                                    newPigeon.set_fatherFM(FFF_FFM[1]);

                                    mUserDatabase.child(newPigeon.get_ringNo()).setValue(newPigeon);
                                    Log.i(TAG,"Q3 FFF: "+ FFF_FFM[0] + "\nFFM: " + FFF_FFM[1]);
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });

                    }

                    // Looks up the paternal grandmother in the same way.
                    if (FF_FM[1] != null) {

                        mUserDatabase.orderByChild("_ringNo").equalTo(FF_FM[1]).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                                    Pigeon foundPigeon = postSnapshot.getValue(Pigeon.class);

                                    Log.i(TAG, "Pigeon Found ring = " + foundPigeon.get_ringNo());

                                    FMF_FMM[0] = foundPigeon.get_father();
                                    FMF_FMM[1] = foundPigeon.get_mother();

                                    newPigeon.set_fatherMF(FMF_FMM[0]);
                                    newPigeon.set_fatherMM(FMF_FMM[1]);

                                    mUserDatabase.child(newPigeon.get_ringNo()).setValue(newPigeon);
                                    Log.i(TAG,"Q4 FMF: "+ FMF_FMM[0] + "\nFMM: " + FMF_FMM[1]);
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });

                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });


        }

        // Maternal side: the same two-level lookup as the father branch, filling the mother-side
        // fields.
        if (newPigeon.get_mother() != null) {


            mUserDatabase.orderByChild("_ringNo").equalTo(newPigeon.get_mother()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                        Pigeon foundPigeon = postSnapshot.getValue(Pigeon.class);

                        Log.i(TAG, "Pigeon Found ring = " + foundPigeon.get_ringNo());


                        MF_MM[0] = foundPigeon.get_father();
                        MF_MM[1] = foundPigeon.get_mother();

                        // The found mother's parents become the new pigeon's maternal
                        // grandparents.
                        newPigeon.set_motherFather(MF_MM[0]);
                        newPigeon.set_motherMother(MF_MM[1]);

                        mUserDatabase.child(newPigeon.get_ringNo()).setValue(newPigeon);
                        Log.i(TAG,"Q2 MF: "+ MF_MM[0] + "\nMM: " + MF_MM[1]);

                    }

                    // MF_MM was just filled by the loop above, so this lookup only starts when the
                    // mother's record was found and names a father.
                    if (MF_MM[0] != null) {

                        mUserDatabase.orderByChild("_ringNo").equalTo(MF_MM[0]).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                                    Pigeon foundPigeon = postSnapshot.getValue(Pigeon.class);

                                    Log.i(TAG, "Pigeon Found ring = " + foundPigeon.get_ringNo());


                                    MFF_MFM[0] = foundPigeon.get_father();
                                    MFF_MFM[1] = foundPigeon.get_mother();

                                    newPigeon.set_motherFF(MFF_MFM[0]);
                                    newPigeon.set_motherFM(MFF_MFM[1]);

                                    mUserDatabase.child(newPigeon.get_ringNo()).setValue(newPigeon);
                                    Log.i(TAG,"Q5 MFF: "+ MFF_MFM[0] + "\nMFM: " + MFF_MFM[1]);

                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });

                    }

                    // Same for the maternal grandmother, filling set_motherMF and set_motherMM.
                    if (MF_MM[1] != null) {
                        mUserDatabase.orderByChild("_ringNo").equalTo(MF_MM[1]).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                                    Pigeon foundPigeon = postSnapshot.getValue(Pigeon.class);

                                    Log.i(TAG, "Pigeon Found ring = " + foundPigeon.get_ringNo());


                                    MMF_MMM[0] = foundPigeon.get_father();
                                    MMF_MMM[1] = foundPigeon.get_mother();

                                    newPigeon.set_motherMF(MMF_MMM[0]);
                                    newPigeon.set_motherMM(MMF_MMM[1]);

                                    mUserDatabase.child(newPigeon.get_ringNo()).setValue(newPigeon);
                                    Log.i(TAG,"Q6 MMF: "+ MMF_MMM[0] + "\nMMM: " + MMF_MMM[1]);
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });

                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });


        }


        if (MF_MM[0] != null) {

            mUserDatabase.orderByChild("_ringNo").equalTo(MF_MM[0]).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                        Pigeon foundPigeon = postSnapshot.getValue(Pigeon.class);

                        Log.i(TAG, "Pigeon Found ring = " + foundPigeon.get_ringNo());


                        MFF_MFM[0] = foundPigeon.get_father();
                        MFF_MFM[1] = foundPigeon.get_mother();

                        newPigeon.set_motherFF(MFF_MFM[0]);
                        newPigeon.set_motherFM(MFF_MFM[1]);

                        mUserDatabase.child(newPigeon.get_ringNo()).setValue(newPigeon);
                        Log.i(TAG,"Q5 MFF: "+ MFF_MFM[0] + "\nMFM: " + MFF_MFM[1]);

                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });

        }

        if (MF_MM[1] != null) {
            mUserDatabase.orderByChild("_ringNo").equalTo(MF_MM[1]).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                        Pigeon foundPigeon = postSnapshot.getValue(Pigeon.class);

                        Log.i(TAG, "Pigeon Found ring = " + foundPigeon.get_ringNo());


                        MMF_MMM[0] = foundPigeon.get_father();
                        MMF_MMM[1] = foundPigeon.get_mother();

                        newPigeon.set_motherMF(MMF_MMM[0]);
                        newPigeon.set_motherMM(MMF_MMM[1]);

                        mUserDatabase.child(newPigeon.get_ringNo()).setValue(newPigeon);
                        Log.i(TAG,"Q6 MMF: "+ MMF_MMM[0] + "\nMMM: " + MMF_MMM[1]);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });

        }


    }

    /**
     * Asks any app that can return an image for one piece of content; the choice comes back to
     * onActivityResult.
     */
    private void openFileChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on a successful result that carries a content URI; a cancelled pick leaves
        // mImageUri unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK
                && data != null && data.getData() != null) {

            mImageUri = data.getData();

            // If decoding throws FileNotFoundException, or no copy can be saved, mImageUri keeps
            // the picked content URI.
            try {

                // The timestamp names the local copy, for example "x123.jpg" when now is 123.
                Long now = System.currentTimeMillis();

                // decodeUri shrinks the picture so both sides stay near 500 pixels or more before
                // the copy is saved; a null bitmap makes saveBitmapToDevice return null, so the
                // content URI is kept.
                String image_path = saveBitmapToDevice(decodeUri(this.getApplication(), mImageUri, 500), ""+now);
                if (image_path != null) mImageUri = Uri.fromFile(new File(image_path));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // Shows whichever URI was kept, the local file or the original content.
            Picasso.get().load(mImageUri).into(IV_pigeonPicture);
        }

    }



    /**
     * Saves the bitmap as a JPEG at quality 90 in pigeon_pedigree_pro in external storage and
     * returns its full path, or null if creating or writing the file throws.
     */
    private String saveBitmapToDevice(Bitmap image, String pigeonID) {
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/pigeon_pedigree_pro");
        myDir.mkdirs();
        String folderPath = root + "/pigeon_pedigree_pro/";
        // Sets the shared fname field before writing, so it changes even when the write fails.
        fname = "x"+pigeonID+".jpg";
        File fileImage = new File(myDir, fname);

        Log.i(TAG,""+fileImage);
        // Removes an older copy with the same name so the new image fully replaces it.
        if (fileImage.exists ()) fileImage.delete ();
        // try-with-resources closes the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(fileImage)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return folderPath + fname;
    }

    /**
     * Decodes the image at uri with a power-of-two sample size chosen so that both sides stay at
     * least requiredSize; opens the stream twice, first to read only the size.
     */
    public static Bitmap decodeUri(Context c, Uri uri, final int requiredSize)
            throws FileNotFoundException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds only the width and height are read into o; no pixel memory is
        // allocated.
        o.inJustDecodeBounds = true;
        InputStream bounds = c.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(bounds, null, o);
        closeQuietly(bounds);

        // If the size could not be read, both values are -1, the loop ends at once and scale stays
        // 1.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;

        while(true) {
            // Halves while both halves are still at least requiredSize: 4000x3000 with 500 goes to
            // 2000x1500, then 1000x750, and stops because 375 is under 500, giving scale 4.
            if (width_tmp / 2 < requiredSize || height_tmp / 2 < requiredSize) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // The decoder keeps one pixel in every scale along each side, so scale 4 turns 4000x3000
        // into about 1000x750.
        o2.inSampleSize = scale;
        InputStream image = c.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(image, null, o2);
        closeQuietly(image);
        return bitmap;
    }

    /** Closes a stream that was only read: a failure to close it loses nothing. */
    static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Inserts the bitmap into the device's shared image collection with title "Title" and returns
     * the URI string that MediaStore gives back.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Maps the content type the resolver reports to a file extension, for example "image/jpeg"
     * gives "jpg"; returns null when the type is unknown.
     */
    private String getFileExtention(Uri uri) {
        ContentResolver cR = getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getExtensionFromMimeType(cR.getType(uri));
    }

    /**
     * Saves newPigeon under PIGEONS/<PigeonId>; with a picked picture the record is written only
     * after the upload and its download URL succeed, without one it is written at once. Both paths
     * then run CrossMatchAlgo and resetAll.
     */
    private void uploadFileToFirebase(final String PigeonId, final Pigeon newPigeon) {

        if (mImageUri != null) {

            Toast.makeText(getApplicationContext(), "Uploading Image", Toast.LENGTH_SHORT).show();

            // Object name is ring plus local file name, for example "BELG 20-123456_x123.jpg".
            final StorageReference fileReference = mStorageRef.child(PigeonId + "_" + fname);
            // On failure of the upload or of its download URL no record is written and resetAll
            // is not called, so the entered values stay in the form, and the buttons come back
            // for another try.
            final OnFailureListener uploadFailed = new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // Handle unsuccessful uploads
                    Toast.makeText(getApplicationContext(), "UPLOAD FAILED", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "UPLOAD FAILED : " + exception);
                    btn_addPigeonDone.setEnabled(true);
                    btn_takePigeonPicture.setEnabled(true);
                    PB_loading.setVisibility(ProgressBar.INVISIBLE);
                }
            };
            // The success, failure and progress listeners all run on the main thread, so they can
            // touch the views directly.
            fileReference.putFile(mImageUri)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // Get a URL to the uploaded content
                            fileReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    // Called only after both the upload and the URL request
                                    // succeed.
                                    Toast.makeText(getApplicationContext(), "SUCCESSFULLY ADDED", Toast.LENGTH_LONG).show();
                                    String PicUrl = uri.toString();
                                    Log.i(TAG,"DOWNLOAD URL = " + PicUrl);
                                    // The record stores the public download URL, not the storage
                                    // path.
                                    newPigeon.setPigeonPicture(PicUrl);
                                    mUserDatabase.child(PigeonId).setValue(newPigeon);
                                    // CrossMatchAlgo is started after the record write is queued,
                                    // so its later writes replace this one with a fuller copy.
                                    CrossMatchAlgo(newPigeon);
                                    Log.i(TAG,"PIC URL = " + PicUrl);


                                    // resetAll runs before the lookups in CrossMatchAlgo return;
                                    // those callbacks only use newPigeon, not the form fields.
                                    resetAll();
                                }
                            }).addOnFailureListener(uploadFailed);

                        }
                    })
                    .addOnFailureListener(uploadFailed)
                    .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            // Percent of bytes sent, for example 250000 of 1000000 gives 25.0,
                            // shown as 25.
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            PB_progress.setProgress((int) progress);
                        }
                    });


        } else {

            // No picture: the record is written with whatever picture value the Pigeon constructor
            // set.
            mUserDatabase.child(PigeonId).setValue(newPigeon);
            CrossMatchAlgo(newPigeon);

            PB_loading.setVisibility(ProgressBar.INVISIBLE);

            resetAll();

            // The "Pigeon Added" toast appears as soon as the write is queued, without waiting for
            // the database to confirm it.
            Toast.makeText(getApplicationContext(), "Pigeon Added", Toast.LENGTH_SHORT).show();
        }
    }

}
