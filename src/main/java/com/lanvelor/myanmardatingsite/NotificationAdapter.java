/*
 * ArrayAdapter that shows each Notification in a one-line list item through its toString, backed
 * by the list the caller passes in.
 */
package com.lanvelor.myanmardatingsite;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class NotificationAdapter extends ArrayAdapter<Notification> {

    public NotificationAdapter(Context context, List<Notification> notificationList) {
        super(context, android.R.layout.simple_list_item_1, notificationList);
    }
}
