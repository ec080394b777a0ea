/*
 * Spinner adapter for profile names, with separate looks for the closed spinner and its dropdown.
 * The closed view reuses convertView and shortens names longer than 20 characters. Each dropdown
 * row is inflated anew, and the fifth row comes from its own layout. Both backgrounds follow the
 * night-mode flags passed to refreshOnModeChange, which also asks the spinner to redraw.
 */
package com.elnelor.mobile.ccpanel;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ProfileSpinnerAdapter extends ArrayAdapter<String> {

    /**
     * Holds a UI_MODE_NIGHT_* value; until refreshOnModeChange runs it is 0 (undefined), which
     * matches neither case, so layouts keep their own background.
     */
    private int nightModeFlags;

    ProfileSpinnerAdapter(Context context, ArrayList<String> names) {
        // Resource id 0 is passed because both view methods inflate their own layouts instead of
        // using ArrayAdapter's.
        super(context, 0, names);
    }

    void refreshOnModeChange(int modeFlags) {
        nightModeFlags = modeFlags;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initViewSelectedItem(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView,  ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    private View initView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.profile_spinner_text_view, parent, false);
        }

        // Position 4, the fifth name, gets a different layout; every other row uses the standard
        // one.
        if(position == 4) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.profile_spinner_text_view_genic, parent, false);
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.profile_spinner_text_view, parent, false);
        }

        LinearLayout ll = view.findViewById(R.id.profileSpinnerLL);
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                // Night mode is active, we're in dark mode
                ll.setBackgroundColor(getContext().getResources().getColor(R.color.spinner_background_color_dark_mode));
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                // Night mode is not active, we're in day time mode
                ll.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                break;
        }

        TextView textView = view.findViewById(R.id.profile_text);

        String item = getItem(position);
        if (item != null) {
            textView.setText(item);
        }
        return view;
    }

    private View initViewSelectedItem(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.profile_spinner_text_view_selected, parent, false);
        } else {
            view = convertView;
        }

        LinearLayout ll = view.findViewById(R.id.profileSpinnerLL);
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                // Night mode is active, we're in dark mode
                ll.setBackgroundColor(getContext().getResources().getColor(R.color.spinner_background_color_dark_mode));
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                // Night mode is not active, we're in day time mode
                ll.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                break;
        }

        TextView textView = view.findViewById(R.id.profile_text);

        String item = getItem(position);
        if (item != null) {
            // Only the closed spinner truncates; dropdown rows show the full name.
            textView.setText(truncateProfileName(item));
        }
        return view;
    }

    private String truncateProfileName(String str) {
        String newString = str;

        // Names of 20 characters or fewer pass through; a 25-character name becomes its first 20
        // plus an ellipsis, 23 characters in all.
        if(str.length() > 20) {
            newString = str.substring(0,20) + "...";
        }

        return newString;
    }
}
