/*
 * Checks the profile editing screen opened by MainActivity's Update button. Saved fields must
 * reach the Backend and show on the hub once it resumes. A picked image must leave a local
 * profile.jpg and be uploaded byte for byte as the profile photo.
 */
package com.lanvelor.myanmardatingsite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

public class ProfileUpdateTest extends AppTest {

    private ProfileUpdateActivity openUpdate(MainActivity main) {
        main.findViewById(R.id.buttonUpdate).performClick();
        return follow(main, ProfileUpdateActivity.class);
    }

    @Test
    public void saveUpdatesTheOwnProfile() throws Exception {
        store("rita", makeUser("rita"));
        // The controller is kept so the same MainActivity can be paused and resumed after saving,
        // which checks that it reloads the profile.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ProfileUpdateActivity activity = openUpdate(controller.get());
        ((EditText) activity.findViewById(R.id.editTextBio)).setText("New bio");
        activity.findViewById(R.id.radioMale).performClick();
        ((EditText) activity.findViewById(R.id.editTextBirthDate)).setText(birthDate(31, 0));
        Spinner places = (Spinner) activity.findViewById(R.id.spinnerPlace);
        waitFor(() -> places.getCount() > 1);
        // Position 4 is taken as it comes and read back by its label, so the test does not depend
        // on which place sits there.
        places.setSelection(4);
        activity.findViewById(R.id.buttonSave).performClick();
        waitFor(activity::isFinishing);

        controller.pause().resume();
        TextView bio = (TextView) controller.get().findViewById(R.id.textViewBio);
        waitFor(() -> bio.getText().toString().equals("New bio"));
        // birthDate(31, 0) makes today the birthday, so the age is exactly 31.
        assertEquals("Male, 31, " + places.getItemAtPosition(4),
                ((TextView) controller.get().findViewById(R.id.textViewDescription)).getText().toString());
    }

    @Test
    public void pickedImageIsUploaded() throws Exception {
        MainActivity main = signIn("sam", makeUser("sam"));
        ProfileUpdateActivity activity = openUpdate(main);
        activity.findViewById(R.id.buttonPhoto).performClick();
        // The photo button must ask for any image with ACTION_GET_CONTENT, expecting a result.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        File picked = File.createTempFile("picked", ".jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5};
        Files.write(picked.toPath(), bytes);
        // Handing back the file Uri as the result starts the local copy and the multipart upload,
        // after which the activity finishes.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(activity::isFinishing);

        assertArrayEquals(bytes, Files.readAllBytes(new File(activity.getApplicationInfo().dataDir, "profile.jpg").toPath()));
        String photo = new JSONObject(post(API + "get_profile_info/sam")).getString("photo");
        try (InputStream in = new URL(photo).openStream()) {
            // The buffer is one byte longer, so a read that returns exactly bytes.length shows
            // that no extra byte was served.
            byte[] served = new byte[bytes.length + 1];
            assertEquals(bytes.length, in.read(served));
            assertArrayEquals(bytes, java.util.Arrays.copyOf(served, bytes.length));
        }
    }
}
