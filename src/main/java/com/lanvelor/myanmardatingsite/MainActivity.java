/*
 * Home screen that chooses between login and the main app by whether a "simple_token" preference
 * is stored. When logged in, it starts WSService, reports last-seen, loads places into the search
 * spinner and shows the profile fragment. Buttons then switch between fragments and a shared list
 * area. The list is driven by the mode field: load sets the mode, picks the adapter, clears or
 * keeps the backing lists and calls the matching APIHelper request. onItemClick reads the clicked
 * row from whichever source that mode filled, and paging repeats the same mode with more set.
 */
package com.lanvelor.myanmardatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends ActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Modes of the list area. The value stored in mode decides which adapter load installs and how
     * onItemClick reads a clicked row.
     */
    private static final int LATEST = 0;
    private static final int SEARCH = 1;
    private static final int USERNAME = 2;
    private static final int FAVORITES = 3;
    private static final int FAVORITED_ME = 4;
    private static final int NOTIFICATIONS = 5;
    private static final int MESSAGES = 6;

    /**
     * Kept between clicks so buttonShowMore can repeat the last request and onItemClick knows what
     * the rows hold.
     */
    private int mode;
    private String token;
    private EditText usernameEditText;
    private ProgressBar progressBar;
    private ListView listView;
    private Button showMoreButton;
    private Spinner placeSpinner;
    /**
     * These lists back the adapters and are handed to the APIHelper calls. They are final and only
     * ever cleared, never replaced, so the adapters built in onCreate keep seeing them.
     */
    private final List<ResultProfile> resultProfileList = new ArrayList<ResultProfile>();
    private final List<Notification> notificationList = new ArrayList<Notification>();
    private ResultProfileAdapter resultProfileAdapter;
    private NotificationAdapter notificationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        token = sharedPref.getString("simple_token", "");
        // Without a stored token only the login layout is set up and nothing else is initialised.
        // Only the login and signup buttons are wired, so the other onClick cases cannot be
        // reached.
        if (TextUtils.isEmpty(token)) {
            setContentView(R.layout.activity_login);
            listen(R.id.buttonLogin, R.id.buttonSignup);
            usernameEditText = (EditText) findViewById(R.id.editTextUsername);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            return;
        }

        setContentView(R.layout.activity_main);
        // Started only once a token exists. The "melon_token" read on the next line is a separate
        // preference from "simple_token".
        startService(new Intent(this, WSService.class));
        APIHelper.updateLastSeen(this, token, sharedPref.getString("melon_token", ""));

        listen(R.id.buttonProfile, R.id.buttonLatest, R.id.buttonSearch, R.id.buttonFavorites,
                R.id.buttonFavoritedMe, R.id.buttonNotifications, R.id.buttonMessages, R.id.buttonSettings,
                R.id.buttonSearchProfiles, R.id.buttonSearchUsername, R.id.buttonShowMore);
        usernameEditText = (EditText) findViewById(R.id.editTextUsername);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        listView = (ListView) findViewById(R.id.listView);
        showMoreButton = (Button) findViewById(R.id.buttonShowMore);
        placeSpinner = (Spinner) findViewById(R.id.spinnerPlace);
        resultProfileAdapter = new ResultProfileAdapter(this, resultProfileList);
        notificationAdapter = new NotificationAdapter(this, notificationList);

        List<ProfilePlace> profilePlaceList = new ArrayList<ProfilePlace>();
        ProfilePlaceAdapter profilePlaceAdapter = new ProfilePlaceAdapter(this, profilePlaceList);
        placeSpinner.setAdapter(profilePlaceAdapter);
        // The place list starts empty and is handed to getPlaces along with the spinner and its
        // adapter.
        APIHelper.getPlaces(this, token, placeSpinner, profilePlaceAdapter, profilePlaceList, null);

        showFragment(new ShowProfileFragment());
    }

    /**
     * Routes every listed button to this activity's onClick. Each id must exist in the current
     * layout, or findViewById returns null and this throws.
     */
    private void listen(int... ids) {
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonLogin:
            case R.id.buttonSignup:
                // Login and signup share these field reads. Signup also reads an email and calls
                // melonCreateUser instead of loginUser, and the progress bar is shown here and
                // handed to the helper.
                String username = usernameEditText.getText().toString();
                String password = ((EditText) findViewById(R.id.editTextPassword)).getText().toString();
                progressBar.setVisibility(View.VISIBLE);
                if (v.getId() == R.id.buttonLogin) {
                    APIHelper.loginUser(this, progressBar, username, password);
                } else {
                    String email = ((EditText) findViewById(R.id.editTextEmail)).getText().toString();
                    APIHelper.melonCreateUser(this, progressBar, username, password, email);
                }
                break;
            case R.id.buttonProfile:
                showFragment(new ShowProfileFragment());
                break;
            case R.id.buttonSettings:
                showFragment(new SettingsFragment());
                break;
            // Only opens the search form and empties the result list, without making a request;
            // the search itself runs from buttonSearchProfiles.
            case R.id.buttonSearch:
                showList(SEARCH, View.VISIBLE);
                resultProfileList.clear();
                listView.setAdapter(resultProfileAdapter);
                break;
            case R.id.buttonLatest:
                load(LATEST, false);
                break;
            case R.id.buttonSearchProfiles:
                load(SEARCH, false);
                break;
            case R.id.buttonSearchUsername:
                load(USERNAME, false);
                break;
            case R.id.buttonFavorites:
                load(FAVORITES, false);
                break;
            case R.id.buttonFavoritedMe:
                load(FAVORITED_ME, false);
                break;
            case R.id.buttonNotifications:
                load(NOTIFICATIONS, false);
                break;
            case R.id.buttonMessages:
                load(MESSAGES, false);
                break;
            case R.id.buttonShowMore:
                // Repeats the current mode with more set, so load keeps the existing entries
                // instead of clearing them first.
                load(mode, true);
                break;
        }
    }

    /**
     * Hides the list area and swaps a new fragment into the container each time, without adding a
     * back stack entry.
     */
    private void showFragment(Fragment fragment) {
        findViewById(R.id.listLayout).setVisibility(View.GONE);
        findViewById(R.id.fragmentContainer).setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    /**
     * Switching to a list always hides buttonShowMore. In load it is handed only to the LATEST and
     * SEARCH requests.
     */
    private void showList(int newMode, int searchVisibility) {
        mode = newMode;
        findViewById(R.id.fragmentContainer).setVisibility(View.GONE);
        findViewById(R.id.listLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.searchLayout).setVisibility(searchVisibility);
        showMoreButton.setVisibility(View.GONE);
    }

    private void load(int newMode, boolean more) {
        // The search form stays visible only in SEARCH and USERNAME modes. For example,
        // load(FAVORITES, false) hides the form and clears both lists before asking for favorites.
        showList(newMode, newMode == SEARCH || newMode == USERNAME ? View.VISIBLE : View.GONE);
        listView.setOnItemClickListener(this);
        if (!more) {
            resultProfileList.clear();
            notificationList.clear();
        }
        // Notifications use their own adapter and every other mode shares resultProfileAdapter;
        // MESSAGES replaces this adapter further down.
        listView.setAdapter(mode == NOTIFICATIONS ? notificationAdapter : resultProfileAdapter);
        progressBar.setVisibility(View.VISIBLE);
        switch (mode) {
            case LATEST:
                APIHelper.latestProfiles(this, progressBar, listView, resultProfileAdapter, resultProfileList, showMoreButton);
                break;
            case SEARCH:
                HashMap<String, String> map = new HashMap<String, String>();
                // Gender is sent only when a radio button is checked, and female wins if both
                // report checked. If neither is checked, no gender filter is sent.
                if (((RadioButton) findViewById(R.id.radioMale)).isChecked()) {
                    map.put("gender", "m");
                }
                if (((RadioButton) findViewById(R.id.radioFemale)).isChecked()) {
                    map.put("gender", "f");
                }
                ProfilePlace place = (ProfilePlace) placeSpinner.getSelectedItem();
                // A place whose Code is "0" adds no place filter, and neither does an empty
                // spinner.
                if (place != null && !place.Code.equals("0")) {
                    map.put("place", place.Code);
                }
                APIHelper.profileSearch(this, progressBar, map, listView, resultProfileAdapter, resultProfileList, showMoreButton);
                break;
            case USERNAME:
                APIHelper.searchProfileWithUsername(this, usernameEditText.getText().toString(), resultProfileList, resultProfileAdapter, progressBar);
                break;
            case FAVORITES:
                APIHelper.favoriteList(this, token, progressBar, listView, resultProfileAdapter, resultProfileList);
                break;
            case FAVORITED_ME:
                APIHelper.peopleFavoritedMeList(this, token, progressBar, listView, resultProfileAdapter, resultProfileList);
                break;
            case NOTIFICATIONS:
                APIHelper.notificationList(this, token, notificationList, notificationAdapter, progressBar);
                break;
            case MESSAGES:
                // Conversations come from the local database, so the progress bar is hidden at
                // once. The conversations are listed most recently updated first, one row per
                // CONVERSATION_WITH_USER.
                progressBar.setVisibility(View.GONE);
                Cursor cursor = new SimpleSqliteHelper(this).getReadableDatabase().query(
                        SimpleSqliteHelper.TABLE_CONVERSATIONS, null, null, null, null, null,
                        SimpleSqliteHelper.CONVERSATION_UPDATED_AT + " desc");
                listView.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                        new String[]{SimpleSqliteHelper.CONVERSATION_WITH_USER}, new int[]{android.R.id.text1}, 0));
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String username;
        // What a row holds depends on mode. In MESSAGES the item is a cursor row; otherwise
        // position indexes the list that load filled for that mode.
        if (mode == MESSAGES) {
            Cursor cursor = (Cursor) parent.getItemAtPosition(position);
            Intent convoIntent = new Intent(this, ConversationActivity.class);
            convoIntent.putExtra("talking_to", cursor.getString(cursor.getColumnIndex(SimpleSqliteHelper.CONVERSATION_WITH_USER)));
            startActivity(convoIntent);
            return;
        } else if (mode == NOTIFICATIONS) {
            // Only notifications whose ClickType is "profile" open anything, and their ClickValue
            // is used as the username.
            if (!"profile".equals(notificationList.get(position).ClickType)) {
                return;
            }
            username = notificationList.get(position).ClickValue;
        } else {
            username = resultProfileList.get(position).Username;
        }
        // Profile lists and profile notifications both end in ShowProfileActivity with the chosen
        // username.
        Intent intent = new Intent(this, ShowProfileActivity.class);
        intent.putExtra("username", username);
        startActivity(intent);
    }
}
