/*
 * Array adapter that shows each share target as one line of text holding its name.
 */
package com.sec.pcw.sva.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sec.pcw.sg.model.ShareTarget;

import java.util.List;

final class TargetAdapter extends ArrayAdapter<ShareTarget> {
    final ShareViaAgentActivity activity;
    final LayoutInflater inflater;

    TargetAdapter(final ShareViaAgentActivity activity, Context context,
            List<ShareTarget> targets, LayoutInflater inflater) {
        super (context, android.R.layout.simple_list_item_1, targets);
        this.activity = activity;
        this.inflater = inflater;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list passes one, and otherwise inflates a new
        // simple_list_item_1 row.
        if (convertView == null) {
            convertView = inflater.inflate(
                    android.R.layout.simple_list_item_1, parent, false);
        }
        // The cast works because the root of simple_list_item_1 is itself a TextView.
        TextView textLabel = (TextView) convertView;
        ShareTarget target = getItem(position);
        textLabel.setText(target.name);
        return convertView;
    }
}
