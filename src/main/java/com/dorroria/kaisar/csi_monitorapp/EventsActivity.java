/*
 * Shows a snapshot of MainActivity.sEventFileNames in a ListView. A tap starts EventPlayerActivity
 * with the name at the tapped position as its "eventfilename" extra.
 */
package com.dorroria.kaisar.csi_monitorapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

//The motion events received from the server, newest first; a tap plays one
public class EventsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);
        // A copy taken once in onCreate. Events that arrive later are added at index 0 of the
        // static list, so they neither show here nor shift the positions that taps map to.
        final ArrayList<String> eventFileNames = new ArrayList<>(MainActivity.sEventFileNames);
        ListView listEvents = (ListView) findViewById(R.id.list_events);
        listEvents.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, eventFileNames));
        listEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(EventsActivity.this, EventPlayerActivity.class);
                intent.putExtra("eventfilename", eventFileNames.get(position));
                startActivity(intent);
            }
        });
    }
}
