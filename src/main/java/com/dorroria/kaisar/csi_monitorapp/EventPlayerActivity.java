/*
 * Builds an http URL from the saved server address and an event file name, then plays it in the
 * VideoView. With an "eventfilename" extra it plays at once. Otherwise it keeps the "webcamID"
 * extra, listens for local broadcasts on its own action and binds SocketService; the connection
 * callback sends getlatesteventfilename for that ID, and the eventfilename in the broadcast answer
 * is played. onDestroy undoes the listener and the binding only on that second path.
 */
package com.dorroria.kaisar.csi_monitorapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Plays an event file from the server. Opened with "eventfilename" it plays that event; opened with
 * "webcamID" it asks the server for that webcam's latest event and plays it when the answer arrives.
 */
public class EventPlayerActivity extends Activity {

    private VideoView mVideoView;
    /**
     * Null on the eventfilename path; onDestroy uses it to tell whether there is a receiver and a
     * binding to undo.
     */
    private String mWebcamID;

    /**
     * Plays the eventfilename of any message on its action, without looking at its method or pin.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JsonObject servermsg = new JsonParser().parse(intent.getStringExtra("json")).getAsJsonObject();
            playEvent(servermsg.get("eventfilename").getAsString());
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((SocketService.LocalBinder) service).getService().sendRequestToServer("getlatesteventfilename", mWebcamID);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        mVideoView = (VideoView) findViewById(R.id.video_view);

        String eventFileName = getIntent().getStringExtra("eventfilename");
        if (eventFileName != null) {
            playEvent(eventFileName);
        } else {
            mWebcamID = getIntent().getStringExtra("webcamID");
            // The receiver is registered before bindService, and the request is sent only once the
            // service connects, so it is already listening when the answer is broadcast.
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                    new IntentFilter("com.dorroria.kaisar.csi_monitorapp.EVENT_PLAYER_RECEIVE_JSON"));
            bindService(new Intent(this, SocketService.class), mConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On the eventfilename path nothing was registered or bound, and unbindService on a
        // connection that was never bound throws IllegalArgumentException.
        if (mWebcamID != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            unbindService(mConnection);
        }
    }

    private void playEvent(String eventFileName) {
        mVideoView.setVideoURI(Uri.parse("http://" + SettingsActivity.getServerAddress(this) + "/" + eventFileName));
        mVideoView.start();
    }
}
