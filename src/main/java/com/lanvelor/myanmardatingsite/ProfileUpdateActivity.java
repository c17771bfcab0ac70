/*
 * Edits the logged-in user's profile and photo, using the "simple_token" preference. Save collects
 * only the fields the user filled in or checked into a map and hands it, with this activity, to
 * APIHelper.profileUpdate. The photo button opens a picker, and its result is copied to
 * profile.jpg in the app's data directory. That file path is then uploaded with
 * APIHelper.profilePhotoUpdate. The place spinner is filled asynchronously by getPlaces, as on the
 * main screen.
 */
package com.lanvelor.myanmardatingsite;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileUpdateActivity extends ActionBarActivity {

    /**
     * Request code that onActivityResult checks to recognise the picker's result.
     */
    private static final int PICK_IMAGE = 1;
    private String token;
    private ProgressBar progressBar;
    private TextView uploadingTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_update);
        // Read once at creation; both save and upload use this value.
        token = PreferenceManager.getDefaultSharedPreferences(this).getString("simple_token", "");

        final EditText bioEditText = (EditText) findViewById(R.id.editTextBio);
        final RadioButton maleRadioButton = (RadioButton) findViewById(R.id.radioMale);
        final RadioButton femaleRadioButton = (RadioButton) findViewById(R.id.radioFemale);
        final CheckBox lookingForMaleCheckBox = (CheckBox) findViewById(R.id.checkBoxLookingForMale);
        final CheckBox lookingForFemaleCheckBox = (CheckBox) findViewById(R.id.checkBoxLookingForFemale);
        final EditText ageStartEditText = (EditText) findViewById(R.id.editTextAgeStart);
        final EditText ageEndEditText = (EditText) findViewById(R.id.editTextAgeEnd);
        final EditText birthDateEditText = (EditText) findViewById(R.id.editTextBirthDate);
        final Spinner placeSpinner = (Spinner) findViewById(R.id.spinnerPlace);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        uploadingTextView = (TextView) findViewById(R.id.textViewUploading);

        final List<ProfilePlace> profilePlaceList = new ArrayList<ProfilePlace>();
        ProfilePlaceAdapter profilePlaceAdapter = new ProfilePlaceAdapter(this, profilePlaceList);
        placeSpinner.setAdapter(profilePlaceAdapter);
        APIHelper.getPlaces(this, token, placeSpinner, profilePlaceAdapter, profilePlaceList, null);

        Button saveButton = (Button) findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<String, String>();
                // Blank text fields add no key at all, so a save never sends an empty value for
                // them.
                putIfFilled(map, "bio", bioEditText);
                putIfFilled(map, "looking_for_age_start", ageStartEditText);
                putIfFilled(map, "looking_for_age_end", ageEndEditText);
                putIfFilled(map, "birth_date", birthDateEditText);
                // As in MainActivity's search, gender is sent only when a radio button is checked,
                // and female takes precedence if both are.
                if (maleRadioButton.isChecked()) {
                    map.put("gender", "m");
                }
                if (femaleRadioButton.isChecked()) {
                    map.put("gender", "f");
                }
                // Both preferences are sent together or not at all. Checking only the male box
                // sends looking_for_male "1" and looking_for_female "0"; leaving both unchecked
                // sends neither.
                if (lookingForMaleCheckBox.isChecked() || lookingForFemaleCheckBox.isChecked()) {
                    map.put("looking_for_male", lookingForMaleCheckBox.isChecked() ? "1" : "0");
                    map.put("looking_for_female", lookingForFemaleCheckBox.isChecked() ? "1" : "0");
                }
                ProfilePlace place = (ProfilePlace) placeSpinner.getSelectedItem();
                // A Code of "0" and an empty spinner both leave place out of the map.
                if (place != null && !place.Code.equals("0")) {
                    map.put("place", place.Code);
                }
                // The progress bar is shown here and handed to profileUpdate along with the
                // activity.
                progressBar.setVisibility(View.VISIBLE);
                APIHelper.profileUpdate(ProfileUpdateActivity.this, progressBar, token, map, ProfileUpdateActivity.this);
            }
        });

        Button photoButton = (Button) findViewById(R.id.buttonPhoto);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_GET_CONTENT with an image type lets any app that can supply an image
                // answer. The chosen content URI comes back in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
    }

    /**
     * Adds the field's text under key only when the text is non-empty.
     */
    private static void putIfFilled(HashMap<String, String> map, String key, EditText editText) {
        String value = editText.getText().toString();
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled pick and a missing result intent.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null) {
            return;
        }
        // The picked content is copied to a fixed file, replacing any earlier copy, because
        // profilePhotoUpdate is given a path, not a URI.
        String pic_file = getApplicationInfo().dataDir + "/profile.jpg";
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(pic_file);
            byte[] buffer = new byte[8192];
            int n;
            // Copies at most 8192 bytes per pass until read returns -1 at the end of the stream.
            // For example, a 20000-byte image can take writes of 8192, 8192 and 3616 bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            Toast.makeText(this, "Could not read the picture.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The progress bar and the uploading label are both shown and both passed to
        // profilePhotoUpdate.
        progressBar.setVisibility(View.VISIBLE);
        uploadingTextView.setVisibility(View.VISIBLE);
        APIHelper.profilePhotoUpdate(this, uploadingTextView, progressBar, token, pic_file);
    }
}
