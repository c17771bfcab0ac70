/*
 * Opens ShowProfileActivity for another user while a newly made account's token is stored. It
 * checks the profile text, the toggling of the favorite buttons, reporting the user through the
 * feedback screen, and PhotoViewActivity drawing a picture fetched by URL.
 */
package com.lanvelor.myanmardatingsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

public class ShowProfileTest extends AppTest {

    private ShowProfileActivity open(String username) throws Exception {
        // Only the simple token is stored, which is all these screens need here. The viewer is
        // always a new account named me.
        preferences().edit().putString("simple_token", makeUser("me")[1]).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowProfileActivity.class);
        intent.putExtra("username", username);
        return Robolectric.buildActivity(ShowProfileActivity.class, intent).setup().get();
    }

    @Test
    public void showsBioAndDescription() throws Exception {
        // birthDate(25, -1) puts the birthday yesterday, so the age shown is 25. The code NPT
        // appears by its name.
        makeUser("nina", "bio", "Hello", "gender", "f", "birth_date", birthDate(25, -1), "place", "NPT");
        ShowProfileActivity activity = open("nina");
        TextView bio = (TextView) activity.findViewById(R.id.textViewBio);
        waitFor(() -> bio.getText().length() > 0);
        assertEquals("Hello", bio.getText().toString());
        assertEquals("nina", ((TextView) activity.findViewById(R.id.textViewUsername)).getText().toString());
        assertEquals("Female, 25, Naypyidaw",
                ((TextView) activity.findViewById(R.id.textViewDescription)).getText().toString());
    }

    @Test
    public void addAndDeleteFavorite() throws Exception {
        makeUser("omar");
        ShowProfileActivity activity = open("omar");
        View add = activity.findViewById(R.id.buttonAddToFavorites);
        View delete = activity.findViewById(R.id.buttonDeleteFromFavorites);
        // Waiting for the add button to become visible makes sure the favorite state has loaded
        // before the click.
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        waitFor(() -> delete.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, add.getVisibility());
        String token = preferences().getString("simple_token", "");
        // The Backend is queried directly with the token the screen uses, and its JSON must say
        // is_favorited true.
        assertTrue(post(API + "is_favorited", "token", token, "favorited_username", "omar").contains("true"));

        delete.performClick();
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, delete.getVisibility());
        assertTrue(post(API + "is_favorited", "token", token, "favorited_username", "omar").contains("false"));
    }

    @Test
    public void reportUserSendsFeedbackAndEmptyTextStays() throws Exception {
        makeUser("pete");
        ShowProfileActivity profile = open("pete");
        profile.findViewById(R.id.buttonReportUser).performClick();
        SendFeedbackActivity activity = follow(profile, SendFeedbackActivity.class);
        EditText text = (EditText) activity.findViewById(R.id.editTextFeedback);
        // Report user must prefill the feedback text with the reported username.
        assertEquals("pete", text.getText().toString());

        text.setText("");
        activity.findViewById(R.id.buttonSend).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // For empty text the Backend answers success false. The app shows that as this toast and
        // keeps the screen open.
        assertEquals("Connection or other problems(#5)", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        text.setText("pete is rude");
        activity.findViewById(R.id.buttonSend).performClick();
        waitFor(activity::isFinishing);
        // The feedback is filed under the reporting user's name, taken from the token, not under
        // the reported user.
        assertEquals("me", backend.feedback.get(0)[0]);
        assertEquals("pete is rude", backend.feedback.get(0)[1]);
    }

    @Test
    public void photoViewShowsThePictureAtTheUrl() throws Exception {
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 4x4 red PNG is served for this username. The Backend strips .jpg from the photo path
        // and looks the name up in photos.
        backend.photos.put("quinn", png.toByteArray());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class);
        intent.putExtra("image_url", "https://images.example:8082/images/profile/quinn.jpg");
        ImageView imageView = (ImageView) Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get()
                .findViewById(R.id.imageView);
        Bitmap shown = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            // The drawable is drawn into a fresh bitmap and its centre pixel checked. The pixel is
            // red only once the download has been decoded and set.
            imageView.getDrawable().setBounds(0, 0, 4, 4);
            imageView.getDrawable().draw(new Canvas(shown));
            return shown.getPixel(2, 2) == Color.RED;
        });
    }
}
