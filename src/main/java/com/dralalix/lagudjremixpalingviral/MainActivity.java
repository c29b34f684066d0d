/*
 * Lists the dashboard labels in a RecyclerView; tapping a row passes its position to openEntry,
 * which picks the activity name at the same index and either runs one of two store-page helpers or
 * starts the activity of that name in this package.
 */
package com.dralalix.lagudjremixpalingviral;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: the dashboard's entries, each opening a player screen or a store page.
 */
public class MainActivity extends DashboardActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The labels come from dashboard_labels while openEntry indexes getActivityNames(), so
        // both arrays must hold the same entries in the same order.
        setAdapter(new EntryAdapter(getResources().getStringArray(R.array.dashboard_labels)));
    }

    @Override
    protected int getMinColumnCount() {
        return 2;
    }

    @Override
    protected boolean isContentAdEnabled() {
        return true;
    }

    @Override
    protected boolean isActionBarHidden() {
        return false;
    }

    /**
     * Two names are matched exactly and run their own helper; any other name is treated as a
     * simple class name, so a name such as Audioplayer_1582621051_0da3d4e1bd starts the class of
     * that name in this package.
     */
    void openEntry(int position) {
        String name = getActivityNames()[position];
        if (name.equals("Googleplay_1582621465_5bc1998a98")) {
            new Googleplay_1582621465_5bc1998a98().runIntent(this);
        } else if (name.equals("Googleplay_1585120824_889ca75539")) {
            new Googleplay_1585120824_889ca75539().runIntent(this);
        } else {
            // setClassName needs the full class name, built here as the package name, a dot and
            // the entry's name.
            startActivity(new Intent().setClassName(this, getPackageName() + '.' + name));
        }
    }

    final class EntryAdapter extends RecyclerView.Adapter<EntryHolder> {

        private final String[] labels;

        EntryAdapter(String[] labels) {
            this.labels = labels;
        }

        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EntryHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dashboard_item, parent, false));
        }

        @Override
        public void onBindViewHolder(EntryHolder holder, int position) {
            holder.label.setText(labels[position]);
        }

        @Override
        public int getItemCount() {
            return labels.length;
        }
    }

    final class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView label;

        EntryHolder(View view) {
            super(view);
            label = view.findViewById(R.id.label);
            // The holder is itself the click listener, so a tap anywhere on the row opens its
            // entry.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current index in the adapter, which openEntry
            // uses for both arrays.
            openEntry(getAdapterPosition());
        }
    }
}
