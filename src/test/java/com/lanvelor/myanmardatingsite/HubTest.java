/*
 * Drives the signed-in hub of MainActivity: the own profile, the latest list with paging, search
 * by filters or by part of a name, favorites, and notifications. Profiles are seeded through the
 * Backend before sign-in. Each check flattens the list view into space-separated names once the
 * network reply has arrived.
 */
package com.lanvelor.myanmardatingsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HubTest extends AppTest {

    /**
     * Rows that are ResultProfile compare by Username and any other row by toString, so
     * notification rows compare by their text.
     */
    private static String rows(MainActivity activity) {
        ListView listView = (ListView) activity.findViewById(R.id.listView);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            Object item = listView.getAdapter().getItem(i);
            names.append(item instanceof ResultProfile ? ((ResultProfile) item).Username : item.toString()).append(' ');
        }
        return names.toString().trim();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void ownProfileShowsBioAndDescription() throws Exception {
        // birthDate(30, 1) puts the thirtieth birthday tomorrow, so the description says 29. The
        // place code MDY appears by its name.
        MainActivity activity = signIn("dave", makeUser("dave", "bio", "Likes tea", "gender", "m",
                "birth_date", birthDate(30, 1), "place", "MDY"));
        TextView bio = (TextView) activity.findViewById(R.id.textViewBio);
        waitFor(() -> bio.getText().length() > 0);
        assertEquals("Likes tea", bio.getText().toString());
        assertEquals("Male, 29, Mandalay",
                ((TextView) activity.findViewById(R.id.textViewDescription)).getText().toString());
    }

    @Test
    public void signedInStartsTheServiceAndSendsLastSeenWithPushId() throws Exception {
        MainActivity activity = signIn("erin", makeUser("erin"));
        assertEquals(WSService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The push id must arrive twice: as gcm_reg_id in the API profile, and at 8081 under the
        // account and namespace halbersimple_myanmar. Both must hold the same value.
        waitFor(() -> !backend.profiles.get("erin").get("gcm_reg_id").isEmpty()
                && backend.gcmIds.containsKey("erin/halbersimple_myanmar"));
        assertEquals(backend.profiles.get("erin").get("gcm_reg_id"), backend.gcmIds.get("erin/halbersimple_myanmar"));
    }

    @Test
    public void latestPagesNewestFirstAndARowOpensTheProfile() throws Exception {
        for (String name : new String[]{"u1", "u2", "u3", "u4"}) {
            makeUser(name);
        }
        MainActivity activity = signIn("me", makeUser("me"));
        click(activity, R.id.buttonLatest);
        // The Backend returns three profiles per page, newest first. The signed-in user was made
        // last, so page one is me u4 u3, and Show more appends u2 u1.
        waitFor(() -> rows(activity).equals("me u4 u3"));
        click(activity, R.id.buttonShowMore);
        waitFor(() -> rows(activity).equals("me u4 u3 u2 u1"));

        ListView listView = (ListView) activity.findViewById(R.id.listView);
        // Position 1 is the second row, u4, and clicking it must open that profile by username.
        listView.performItemClick(null, 1, 1);
        assertEquals("u4", shadowOf(activity).getNextStartedActivity().getStringExtra("username"));
    }

    @Test
    public void searchByGenderAndPlaceListsOnlyMatches() throws Exception {
        // Of the female profiles, only the YGN ones may match. Only the first of them has a birth
        // date, which the row label checked at the end needs.
        makeUser("fay", "gender", "f", "place", "YGN", "birth_date", birthDate(22, 0));
        makeUser("gus", "gender", "m", "place", "YGN");
        makeUser("hana", "gender", "f", "place", "BGO");
        makeUser("ivy", "gender", "f", "place", "YGN");
        MainActivity activity = signIn("me", makeUser("me"));
        click(activity, R.id.buttonSearch);
        Spinner places = (Spinner) activity.findViewById(R.id.spinnerPlace);
        // The places spinner fills from get_places in the background. More than one entry means
        // the reply has arrived.
        waitFor(() -> places.getCount() > 1);
        for (int i = 0; i < places.getCount(); i++) {
            if (((ProfilePlace) places.getItemAtPosition(i)).Code.equals("YGN")) {
                places.setSelection(i);
            }
        }
        click(activity, R.id.radioFemale);
        click(activity, R.id.buttonSearchProfiles);
        waitFor(() -> rows(activity).equals("fay ivy"));
        ListView listView = (ListView) activity.findViewById(R.id.listView);
        View row = listView.getAdapter().getView(0, null, listView);
        // getView renders the first row so its label can be read: the name, the age from
        // birthDate(22, 0) and the place name.
        assertEquals("fay, 22, Yangon", ((TextView) row.findViewById(R.id.textViewUsername)).getText().toString());
    }

    @Test
    public void searchByUsernameFindsNamePart() throws Exception {
        makeUser("ann");
        makeUser("joanna");
        makeUser("bob");
        MainActivity activity = signIn("me", makeUser("me"));
        click(activity, R.id.buttonSearch);
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText("AN");
        click(activity, R.id.buttonSearchUsername);
        waitFor(() -> rows(activity).equals("ann joanna"));
    }

    @Test
    public void favoritesFavoritedMeAndNotifications() throws Exception {
        makeUser("kim");
        String[] lee = makeUser("lee");
        String[] me = makeUser("me");
        // These posts go straight to the API. The user favorites one profile and is favorited by
        // another, and only that second post creates a notification addressed to the user.
        post(API + "favorite_add", "token", me[1], "favorited_username", "kim");
        post(API + "favorite_add", "token", lee[1], "favorited_username", "me");
        MainActivity activity = signIn("me", me);

        click(activity, R.id.buttonFavorites);
        waitFor(() -> rows(activity).equals("kim"));
        click(activity, R.id.buttonFavoritedMe);
        waitFor(() -> rows(activity).equals("lee"));
        click(activity, R.id.buttonNotifications);
        waitFor(() -> rows(activity).startsWith("lee added you to favorites"));
        // The favorite the user added gives the user no notification.
        assertFalse(rows(activity).contains("kim"));

        ((ListView) activity.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // Clicking the notification opens the profile named in its click_value.
        assertEquals("lee", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("username"));
    }
}
