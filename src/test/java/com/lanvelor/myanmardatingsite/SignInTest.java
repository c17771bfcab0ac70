/*
 * Drives the sign-up and log-in forms of a signed-out MainActivity against the Backend. A taken
 * username gives an alert and a wrong password gives a toast. A success stores the tokens and the
 * username and opens the signed-in MainActivity.
 */
package com.lanvelor.myanmardatingsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    /**
     * Each call builds a new MainActivity, so the second attempt in a test starts from a fresh
     * form.
     */
    private static MainActivity fill(String username, String password, String email) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText(email);
        return activity;
    }

    @Test
    public void signUpSignsInAndRefusesATakenUsername() throws Exception {
        makeUser("alice");
        fill("alice", "pw", "a@example.com").findViewById(R.id.buttonSignup).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Username Not Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(preferences().contains("simple_token"));

        MainActivity activity = fill("bob", "pw", "b@example.com");
        activity.findViewById(R.id.buttonSignup).performClick();
        waitFor(() -> preferences().contains("simple_token"));
        assertEquals("bob", preferences().getString("username", ""));
        // The stored melon token must be one the Backend issued for this user at create_user.
        assertEquals("bob", backend.melonTokens.get(preferences().getString("melon_token", "")));
        // The restarted MainActivity must show the signed-in buttons.
        assertNotNull(follow(activity, MainActivity.class).findViewById(R.id.buttonProfile));
    }

    @Test
    public void logInSignsInAndRefusesAWrongPassword() throws Exception {
        makeUser("carol");
        fill("carol", "wrong", "").findViewById(R.id.buttonLogin).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error, check your username or password.", ShadowToast.getTextOfLatestToast());

        MainActivity activity = fill("carol", "secret", "");
        activity.findViewById(R.id.buttonLogin).performClick();
        waitFor(() -> preferences().contains("simple_token"));
        // The simple token is looked up in the Backend's map, so it must come from melon_signin
        // for this user.
        assertEquals("carol", backend.simpleTokens.get(preferences().getString("simple_token", "")));
        assertNotNull(follow(activity, MainActivity.class).findViewById(R.id.buttonProfile));
    }

    /**
     * Gives a ShadowAlertDialog for reading the title, since the class has no static import of
     * Shadows.shadowOf.
     */
    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }
}
