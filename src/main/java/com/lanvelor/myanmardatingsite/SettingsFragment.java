/*
 * Builds the settings screen, where each button runs one fixed action. These actions are opening
 * the system notification settings, logging out, deleting the profile, sending feedback, and
 * opening an external viewer. Logout and delete share the same local teardown: they clear the
 * default SharedPreferences, remove the cached profile.jpg, relaunch MainActivity and then record
 * an analytics path. Delete differs only in first handing the stored token to
 * APIHelper.deleteProfile.
 */
package com.lanvelor.myanmardatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.File;

public class SettingsFragment extends Fragment {
    Button notificationSettingsButton;
    Button deleteProfileButton;
    Button sendFeedbackButton;
    ImageButton openMelonChatButton;
    View view;
    /**
     * Default app preferences; they hold the "simple_token" that delete reads, and both logout and
     * delete wipe them entirely.
     */
    private SharedPreferences mSharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        notificationSettingsButton = (Button) view.findViewById(R.id.notificationSettingsButton);
        notificationSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Open the system notification settings screen for this app
                Intent mIntent = new Intent();
                // The target is an explicit activity inside the system settings package, so the
                // call depends on that component existing on the device; nothing here catches a
                // failure to start it.
                mIntent.setClassName("com.android.settings",
                                     "com.android.settings.Settings$AppNotificationSettingsActivity");
                // The "app_package" and "app_uid" extras tell that settings screen which app to
                // show, using this app's own package name and Linux uid.
                mIntent.putExtra("app_package", getActivity().getPackageName());
                mIntent.putExtra("app_uid",
                                 getActivity().getApplicationInfo().uid);

                startActivity(mIntent);
            }
        });


        deleteProfileButton = (Button) view.findViewById(R.id.buttonDeleteProfile);
        sendFeedbackButton = (Button) view.findViewById(R.id.buttonSendFeedback);
        openMelonChatButton = (ImageButton) view.findViewById(R.id.buttonOpenMelonChat);

        // The logout button has the generic id "button" in the layout.
        Button logoutbutton = (Button) view.findViewById(R.id.button);
        logoutbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // commit() writes synchronously, so the preferences are already empty when
                // MainActivity starts a few lines later.
                mSharedPreferences.edit().clear().commit();
                // The cached photo lives directly in the app's data directory. File.delete() just
                // returns false if the file is missing, so logging out with no photo is harmless.
                String pic_file = getActivity().getApplicationInfo().dataDir + "/profile.jpg";
                File profileJpg = new File(pic_file);
                profileJpg.delete();
                Intent i = new Intent(getActivity(), MainActivity.class);
                // CLEAR_TOP together with NEW_TASK brings MainActivity to the front and drops any
                // activities stacked above it, so Back does not return to the logged-in screens.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getActivity().startActivity(i);

                ((AnalyticsApplication) getActivity().getApplication()).sendAnalytics(
                        "/profile/logout");

            }
        });


        deleteProfileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The token must be read before the clear() below, because once the preferences
                // are cleared the lookup would fall back to the empty default.
                final String token = mSharedPreferences.getString("simple_token", "");
                APIHelper.deleteProfile(getContext(), token);
                mSharedPreferences.edit().clear().commit();
                String pic_file = getActivity().getApplicationInfo().dataDir + "/profile.jpg";
                File profileJpg = new File(pic_file);
                profileJpg.delete();
                Intent i = new Intent(getActivity(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getActivity().startActivity(i);

                ((AnalyticsApplication) getActivity().getApplication()).sendAnalytics(
                        "/profile/delete");

            }
        });


        sendFeedbackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent sendToFeedBackIntent = new Intent(getActivity(),
                        SendFeedbackActivity.class);
                startActivity(sendToFeedBackIntent);

            }
        });


        openMelonChatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Any exception from startActivity, such as no app handling this VIEW intent,
                    // is caught and only logged, so the tap never crashes the fragment.
                    intent.setData(Uri.parse("."));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.d("notfound", "not found activity for", e);
                }
            }
        });


        return view;
    }

}
