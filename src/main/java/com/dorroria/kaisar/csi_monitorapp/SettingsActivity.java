/*
 * Edits and stores the server address under one key in the app's default shared preferences. Its
 * static reader is what other screens use to build server URLs.
 */
package com.dorroria.kaisar.csi_monitorapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

public class SettingsActivity extends Activity {

    private static final String KEY_SERVER_ADDRESS = "server_address";

    //The address of the monitoring server; TcpClient.SERVER_IP until the user saves another one
    public static String getServerAddress(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SERVER_ADDRESS, TcpClient.SERVER_IP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final EditText serverAddress = (EditText) findViewById(R.id.txt_server_address);
        // The field is prefilled with the stored value or the default, so saving without edits
        // keeps it.
        serverAddress.setText(getServerAddress(this));

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so getServerAddress sees the new value right after finish. The text
                // is stored exactly as typed.
                PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit()
                        .putString(KEY_SERVER_ADDRESS, serverAddress.getText().toString())
                        .apply();
                finish();
            }
        });
    }
}
