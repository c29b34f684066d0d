package com.dralalix.lagudjremixpalingviral;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Activity whose content is a DetachingRecyclerView laid out by a ColumnGridLayoutManager, above
 * the LinearLayout R.id.contentAdLayout.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    protected DetachingRecyclerView recyclerView;

    private RecyclerView.Adapter<?> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_activity);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getMinColumnCount()));
        // The view drops its adapter when it is detached, so it gets it back when attached again.
        recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(adapter);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
    }

    protected void setAdapter(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
        recyclerView.setAdapter(adapter);
    }

    /**
     * Starting number of grid columns.
     */
    protected int getMinColumnCount() {
        return 1;
    }

    /**
     * Class names, relative to the package, of the dashboard's entries.
     */
    protected String[] getActivityNames() {
        return getResources().getStringArray(R.array.dashboard_activity_names);
    }
}
