/*
 * Builds the start screen in code: it reads the station class names from R.array.station_classes,
 * asks StationNames for a title at each position, and shows those titles in a plain ListView. A
 * tap starts the activity whose class name sits at the same position, so the titles and the
 * classes must stay in the same order.
 */
package com.zalrabex.music90s.radio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the stations by title and opens the one chosen.
 */
public class StationListActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declared final so the click listener below can index it by list position.
        final String[] classes = getResources().getStringArray(R.array.station_classes);
        String[] titles = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            titles[i] = StationNames.getName(this, i);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position n in the list is index n of classes, because the titles were built from
                // the same array in the same order.
                startActivity(new Intent().setClassName(StationListActivity.this, classes[position]));
            }
        });
        setContentView(list);
    }
}
