/*
 * Shows another user's profile, whose username arrives as the "username" intent extra. It also
 * offers actions on that user: viewing the full photo, messaging, adding or removing a favorite,
 * and reporting. Loading the profile and binding the photo and message buttons only happen when
 * the extra is present and non-empty. The favorite and report handlers are wired regardless and
 * use whatever username field holds. The two favorite buttons are driven together:
 * APIHelper.isFavorited receives both, and each click hides itself before calling APIHelper with
 * both again.
 */
package com.lanvelor.myanmardatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ShowProfileActivity extends ActionBarActivity {

    Button addToFavoritesButton;
    Button deleteFromFavoritesButton;
    Button reportUserButton;
    /**
     * Set only from the intent extra, and read later by every click handler, including the
     * favorite and report ones.
     */
    String username;
    private SharedPreferences mSharedPreferences;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);


        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        TextView usernameTextView = (TextView) findViewById(R.id.textViewUsername);
        TextView bioTextView = (TextView) findViewById(R.id.textViewBio);
        TextView descriptionTextView = (TextView) findViewById(R.id.textViewDescription);

        Button bigPictureButton = (Button) findViewById(R.id.buttonBigPicture);
        Button sendMessageButton = (Button) findViewById(R.id.buttonSendMessage);


        addToFavoritesButton = (Button) findViewById(R.id.buttonAddToFavorites);
        deleteFromFavoritesButton = (Button) findViewById(R.id.buttonDeleteFromFavorites);

        reportUserButton= (Button) findViewById(R.id.buttonReportUser);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            username = extras.getString("username");
            // TextUtils.isEmpty treats null and "" the same, so a missing extra and a blank one
            // both skip loading and leave the photo and message buttons without listeners.
            if (!TextUtils.isEmpty(username)) {
                APIHelper.showProfile( ShowProfileActivity.this, username, imageView, usernameTextView, bioTextView, descriptionTextView);
                ((AnalyticsApplication)getApplication()).sendAnalytics("/profile_show/"+username);

                bigPictureButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent bigPictureIntent = new Intent(ShowProfileActivity.this, PhotoViewActivity.class);
                        // The full-size image URL is the profile image base plus the username and
                        // ".jpg"; for username "user1" this ends in
                        // ".../images/profile/user1.jpg".
                        bigPictureIntent.putExtra("image_url", SimpleConstants.SIMPLE_IMAGE_PROFILE_URL+username+".jpg");
                        startActivity(bigPictureIntent);

                    }
                });


                sendMessageButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Intent convoIntent = new Intent(ShowProfileActivity.this, ConversationActivity.class);
                        // ConversationActivity gets the other party's name under "talking_to".
                        convoIntent.putExtra("talking_to", username);
                        startActivity(convoIntent);

                    }
                });

            }
        }

        // Falls back to "" when no token is stored; that empty value is passed to every favorite
        // call.
        final String token = mSharedPreferences.getString("simple_token", "");

        // Receives both buttons so the initial favorite state can be reflected on them.
        APIHelper.isFavorited(ShowProfileActivity.this, token, username, addToFavoritesButton, deleteFromFavoritesButton);



        addToFavoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the tapped button before the request means it cannot be tapped again
                // while the call is in progress. The other button's visibility is left to
                // APIHelper, which gets both.
                addToFavoritesButton.setVisibility(View.GONE);
                APIHelper.addToFavorites(ShowProfileActivity.this, token, username, addToFavoritesButton, deleteFromFavoritesButton);

            }
        });

        deleteFromFavoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteFromFavoritesButton.setVisibility(View.GONE);
                APIHelper.deleteFromFavorites(ShowProfileActivity.this, token, username, addToFavoritesButton, deleteFromFavoritesButton);
            }
        });

        reportUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the send feedback screen prefilled with the reported username
                Intent sendToFeedBackIntent = new Intent(
                        ShowProfileActivity.this, SendFeedbackActivity.class);
                // The username is sent under the generic "text" key.
                sendToFeedBackIntent.putExtra("text", username);
                startActivity(sendToFeedBackIntent);

            }
        });


    }
}
