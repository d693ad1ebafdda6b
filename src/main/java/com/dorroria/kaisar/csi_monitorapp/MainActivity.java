/*
 * Shows this monitor's cameras as cards and keeps them in step with server messages that arrive as
 * local broadcasts on MAIN_RECEIVE_JSON. onCreate registers the receiver, then starts and binds
 * SocketService, whose instance lands in mService once connected. The receiver dispatches on
 * "method": cameralist replaces the whole list, webcamassignment adds or replaces one camera
 * matched by PIN, and analyticresult records an event file name for EventsActivity. Deleting a
 * card goes through mService, so it needs the binding to be up.
 */
package com.dorroria.kaisar.csi_monitorapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends Activity {
    private static String LOG_TAG = "MainActivity";

    //Motion events received from the server, newest first, for EventsActivity
    static final ArrayList<String> sEventFileNames = new ArrayList<>();

    SocketService mService;
    /**
     * Handed to the adapter in onCreate; the receiver edits it in place and then tells the adapter
     * what changed.
     */
    private final ArrayList<CameraInfo> mCameraList = new ArrayList<>();
    private RviewCameraListAdapter mAdapter;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((SocketService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JsonObject servermsg = new JsonParser().parse(intent.getStringExtra("json")).getAsJsonObject();
            String methodResponse = servermsg.get("method").getAsString();
            Gson gson = new Gson();
            if (methodResponse.equals("cameralist")) {
                mCameraList.clear();
                // Replaces rather than merges, keeping the server's order; an empty array leaves
                // no cards.
                mCameraList.addAll(Arrays.asList(gson.fromJson(servermsg.get("cameras"), CameraInfo[].class)));
                mAdapter.notifyDataSetChanged();
            } else if (methodResponse.equals("webcamassignment")) {
                // Gson maps the whole message onto CameraInfo; the extra "method" key has no field
                // and is ignored.
                CameraInfo camera = gson.fromJson(servermsg, CameraInfo.class);
                int index = indexOfCamera(camera.getPIN());
                // A PIN already shown is replaced at its own index, so its card keeps its place;
                // an unknown PIN is added at the end.
                if (index == -1) {
                    mAdapter.addItem(camera, mCameraList.size());
                } else {
                    mCameraList.set(index, camera);
                    mAdapter.notifyItemChanged(index);
                }
            } else if (methodResponse.equals("analyticresult")) {
                // Inserting at 0 keeps the newest first: door-3 then door-4 give [door-4, door-3].
                sEventFileNames.add(0, servermsg.get("eventfilename").getAsString());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rview_camera_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new RviewCameraListAdapter(mCameraList, this);
        mAdapter.setOnItemClickListener(new RviewCameraListAdapter.MyClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                Log.i(LOG_TAG, "Clicked on card " + position);
            }
        });
        recyclerView.setAdapter(mAdapter);

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("com.dorroria.kaisar.csi_monitorapp.MAIN_RECEIVE_JSON"));
        Intent intent = new Intent(this, SocketService.class);
        // Started as well as bound, so the service keeps running after unbindService in onDestroy.
        startService(intent);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // LocalBroadcastManager has one instance per process, so a receiver left registered would
        // keep a destroyed screen receiving messages.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        unbindService(mConnection);
    }

    public void removeWebcamFromMonitor(String pin) {
        // The card is removed at once, without waiting for the server's answer.
        mService.sendRequestToServer("removewebcam", pin);
        mAdapter.deleteItem(indexOfCamera(pin));
    }

    /**
     * Returns the index of the first camera with that PIN, or -1 when none matches.
     */
    private int indexOfCamera(String pin) {
        for (int i = 0; i < mCameraList.size(); i++) {
            if (mCameraList.get(i).getPIN().equals(pin)) {
                return i;
            }
        }
        return -1;
    }
}
