/*
 * Opens the settings panel of a newly signed-in MainActivity and checks its buttons. Logging out
 * and deleting the profile must clear the stored token and return to the login screen. The other
 * buttons must start the expected activities.
 */
package com.lanvelor.myanmardatingsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.io.File;

public class SettingsTest extends AppTest {

    private MainActivity settings(String username) throws Exception {
        MainActivity activity = signIn(username, makeUser(username));
        activity.findViewById(R.id.buttonSettings).performClick();
        // Runs what the click posted, so the settings buttons are in place before the tests click
        // them.
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void logoutSignsOut() throws Exception {
        MainActivity activity = settings("tom");
        File profileJpg = new File(activity.getApplicationInfo().dataDir, "profile.jpg");
        // The file is created first so the test can see that logging out also deletes the local
        // photo.
        assertTrue(profileJpg.createNewFile());
        activity.findViewById(R.id.button).performClick();
        assertFalse(preferences().contains("simple_token"));
        assertFalse(profileJpg.exists());
        assertNotNull(follow(activity, MainActivity.class).findViewById(R.id.buttonLogin));
    }

    @Test
    public void deleteProfileDropsItAndSignsOut() throws Exception {
        makeUser("other");
        MainActivity activity = settings("uma");
        activity.findViewById(R.id.buttonDeleteProfile).performClick();
        assertFalse(preferences().contains("simple_token"));
        // The token is cleared at once, but the profile goes only when the delete request reaches
        // the Backend, hence the wait.
        waitFor(() -> !backend.profiles.containsKey("uma"));
        // Another user's profile must stay listed; only the deleted user disappears.
        assertTrue(post(API + "latest_profiles").contains("other"));
        assertFalse(post(API + "latest_profiles").contains("uma"));
        assertNotNull(follow(activity, MainActivity.class).findViewById(R.id.buttonLogin));
    }

    @Test
    public void sendFeedbackOpensItsScreen() throws Exception {
        MainActivity activity = settings("vic");
        activity.findViewById(R.id.buttonSendFeedback).performClick();
        assertEquals(SendFeedbackActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationSettingsAndOpenChatStartSystemIntents() throws Exception {
        MainActivity activity = settings("wes");
        activity.findViewById(R.id.notificationSettingsButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent must target the system settings class by name and carry the package as
        // app_package.
        assertEquals("com.android.settings.Settings$AppNotificationSettingsActivity", intent.getComponent().getClassName());
        assertEquals(activity.getPackageName(), intent.getStringExtra("app_package"));

        activity.findViewById(R.id.buttonOpenMelonChat).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
