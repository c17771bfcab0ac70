/*
 * Draws one row per ResultProfile from row_profile: a text line joining username, age and place,
 * and a photo loaded by Ion. It reads the list passed in, which MainActivity fills and clears.
 */
package com.lanvelor.myanmardatingsite;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class ResultProfileAdapter extends ArrayAdapter<ResultProfile> {

    public ResultProfileAdapter(Context context, List<ResultProfile> resultProfileList) {
        super(context, R.layout.row_profile, resultProfileList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one and inflates row_profile only otherwise,
        // so every field must be set again below.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_profile, parent, false);
        }
        ResultProfile r = getItem(position);
        // Empty parts are skipped: Username u1, a birth date giving 25 and an empty Place produce
        // "u1, 25". An unparseable BirthDate still adds the "" that BirthDateToAge returns, giving
        // "u1, ".
        List<String> descList = new ArrayList<String>();
        descList.add(r.Username);
        if (!TextUtils.isEmpty(r.BirthDate)) {
            descList.add(Helper.BirthDateToAge(r.BirthDate));
        }
        if (!TextUtils.isEmpty(r.Place)) {
            descList.add(r.Place);
        }
        ((TextView) convertView.findViewById(R.id.textViewUsername)).setText(TextUtils.join(", ", descList));
        // Loading into the recycled ImageView shows the placeholder until this row's photo
        // arrives.
        Ion.with((ImageView) convertView.findViewById(R.id.imageView))
                .placeholder(R.drawable.ic_launcher)
                .load(r.Photo);
        return convertView;
    }
}
