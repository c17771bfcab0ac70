package com.lanvelor.myanmardatingsite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.util.List;

public class ResultProfileAdapter extends ArrayAdapter<ResultProfile> {

    public ResultProfileAdapter(Context context, List<ResultProfile> resultProfileList) {
        super(context, R.layout.row_profile, resultProfileList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_profile, parent, false);
        }
        ResultProfile r = getItem(position);
        TextView textView = (TextView) convertView.findViewById(R.id.textViewUsername);
        textView.setText(r.Username + ", " + Helper.BirthDateToAge(r.BirthDate) + ", " + r.Place);
        Ion.with((ImageView) convertView.findViewById(R.id.imageView))
                .placeholder(R.drawable.ic_launcher)
                .load(r.Photo);
        return convertView;
    }
}
