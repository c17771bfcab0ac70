/*
 * Base for the Robolectric tests: a new Backend is started before each test and stopped after it,
 * so no accounts, favorites or messages carry over between tests. Helpers make users by posting to
 * the Backend directly, store the preferences that signing in stores, and follow the intent one
 * activity started. The app's replies reach the UI through the main looper, so checks go through
 * waitFor, which idles that looper until a condition holds.
 */
package com.lanvelor.myanmardatingsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;


import backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Starts the stub servers around each test and drives the app as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String API = "https://api.example:8082/api/1/halbersimple_myanmar/";
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
        backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Idles the main looper until the condition holds, 10 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 1000 rounds with 10 ms sleeps bound the wait. Idling before each check runs whatever the
        // network callbacks posted since the last round.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static String post(String url, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            // params alternate name and value, and only values are URL-encoded: ("a", "x y", "b",
            // "1") gives a=x+y&b=1. An odd count throws ArrayIndexOutOfBoundsException.
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput turns the request into a POST. An error status such as the Backend's 404 or
        // 500 makes getInputStream throw, so a failing endpoint fails the test.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Makes an account and its profile through the stub's endpoints; returns its melon and simple tokens. */
    static String[] makeUser(String username, String... profile) throws Exception {
        // The account is made on the 8081 server, and its token is traded at melon_signin for the
        // API token. That exchange also creates the empty profile that profile_update then fills.
        String melon = new JSONObject(post("https://api.example:8081/api/1/create_user",
                "username", username, "password", "secret", "email", username + "@example.com")).getString("token");
        String simple = new JSONObject(post(API + "melon_signin", "melon_token", melon)).getString("token");
        String[] params = new String[profile.length + 2];
        params[0] = "token";
        params[1] = simple;
        System.arraycopy(profile, 0, params, 2, profile.length);
        post(API + "profile_update", params);
        return new String[]{melon, simple};
    }

    /** The birth date of one who turns the given age the given number of days from today. */
    static String birthDate(int age, int days) {
        Calendar calendar = Calendar.getInstance();
        // The years are taken off first and the days added after. birthDate(30, 1) is tomorrow's
        // date thirty years ago, so that person is still 29 today.
        calendar.add(Calendar.YEAR, -age);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Stores what signing in stores. */
    static void store(String username, String[] tokens) {
        // commit writes at once, so an activity built right after already reads these values.
        preferences().edit().putString("melon_token", tokens[0]).putString("username", username)
                .putString("simple_token", tokens[1]).commit();
    }

    static MainActivity signIn(String username, String[] tokens) {
        store(username, tokens);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the activity that the given one started last, which must be of the given type. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
