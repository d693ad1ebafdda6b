/*
 * Keeps a TCP connection to the monitoring server running in the background and turns the server's
 * messages into local broadcasts and notifications. onStartCommand starts a connection thread
 * once. That thread builds a TcpClient with the Wi-Fi MAC address, connects, registers and runs
 * the receive loop, reconnecting after each session and giving up after five failed connects in a
 * row. Each received frame is parsed as JSON and routed by its method field: acks release waiting
 * senders, analytic results raise a notification, and the rest go out as broadcasts to
 * MainActivity, MediaPlayerActivity or EventPlayerActivity. Bound clients reach the service
 * through LocalBinder to send requests, and onDestroy sets the closing flag and closes the socket.
 */
package com.dorroria.kaisar.csi_monitorapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class SocketService extends Service {

    /**
     * volatile because the connection thread writes it and sender threads read it; it stays null
     * until the connection thread has run.
     */
    public volatile TcpClient mTcpClient = null;

    /**
     * Both the event notification and the disconnect notification use this id, so a newer one
     * replaces whichever is shown.
     */
    private final int SERVICE_NOTIFICATION_RUNNING_ID = 90;  //any number
    private NotificationManager mNotificationMangaer;
    /**
     * Counts failed connects in a row; it is reset to 0 after each successful connect.
     */
    private int mNumConnectionAttempt = 0;
    private final int MAX_CONNECTION_ATTEMPT = 5;
    /**
     * Set by onDestroy so the reconnect loop stops and no disconnect notification is posted.
     */
    private boolean isServiceClossing = false;

    private final IBinder myBinder = new LocalBinder();
    @Override
    public IBinder onBind(Intent intent) {
        System.out.println("I am in Ibinder onBind method");
        return myBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("I am in on create");
    }

    public void IsBoundable(){
        Toast.makeText(this,"I bind like butter", Toast.LENGTH_LONG).show();
    }

    /**
     * Blocks the calling thread until the connection thread has created mTcpClient, and
     * TcpClient.sendMessage can block again until the last ack arrives; this is why
     * sendRequestToServer calls it from a new thread.
     */
    public void sendMessageToServer(String message) {
        while (mTcpClient == null);
        mTcpClient.sendMessage(message);
    }

    //Sends {"method": method, "pin": pin} on a thread of its own: sendMessageToServer waits for the connection
    public void sendRequestToServer(String method, String pin) {
        JsonObject dataRequest = new JsonObject();
        dataRequest.addProperty("method", method);
        dataRequest.addProperty("pin", pin);
        final String message = TcpClient.frameMessage(dataRequest);
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendMessageToServer(message);
            }
        }).start();
    }

    /**
     * Unlike the String form, this does not wait for mTcpClient, so the connection thread must
     * already have created the client.
     */
    public void sendMessageToServer(byte[] message) {
        mTcpClient.sendMessage(message);
    }

    /**
     * Passing false makes every later send wait until the server's next ack message sets the flag
     * back to true in messageReceived.
     */
    public void setAckReceivedForTcpClient(boolean value) {
        mTcpClient.setAckReceived(value);
    }

    /**
     * mNotificationMangaer is set only in onStartCommand, so the service must have been started
     * first; cancelAll clears both the event and the disconnect notifications.
     */
    public void cancelNotification() {
        mNotificationMangaer.cancelAll();
    }

    /**
     * onBind returns this, so clients in the same process get the service object itself and call
     * its methods directly.
     */
    public class LocalBinder extends Binder {
        public SocketService getService() {
            System.out.println("I am in Localbinder ");
            return SocketService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Let it continue running until it is stopped.
        System.out.println("I am in on start");
        //mNotificationMangaer is set below on this thread, mTcpClient only later on the connection thread: a quick second start starts no second connection
        if (mNotificationMangaer == null) {
            System.out.println("Starting runnable");
            mNotificationMangaer = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Runnable connect = new connectSocket(getApplicationContext());

            new Thread(connect).start();
        }
        // With START_NOT_STICKY, a service killed by the system is not recreated until
        // startService is called again.
        return START_NOT_STICKY;
    }

    class connectSocket implements Runnable {
        Context mCtx;

        public connectSocket(Context ctx) {
            this.mCtx = ctx;
        }

        @Override
        public void run() {

            // Runs the connect and receive work at background priority so that it yields CPU to
            // the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            WifiManager wifi_manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifi_info = wifi_manager.getConnectionInfo();
            // The MAC address goes into the registration message that identifies this device to
            // the server.
            String mac_address = wifi_info.getMacAddress();

            try {
                mTcpClient = new TcpClient(mac_address, new TcpClient.OnMessageReceived() {
                    @Override
                    /**
                     this method calls when packet is received from
                     the server
                     */
                    public void messageReceived(String message) {

                        // TcpClient.run hands over one whole frame: an http-like head, a blank
                        // line, the JSON object and a final "\r\n".
                        int jsonObjIndex = message.indexOf("\r\n\r\n{");

                        // Skips the four characters of "\r\n\r\n" and drops the trailing two; for
                        // example, a frame ending "\r\n\r\n{"method":"ack"}\r\n" yields
                        // {"method":"ack"}.
                        String jsonString = message.substring(jsonObjIndex+4, message.length()-2);


                        JsonParser parser = new JsonParser();


                        try
                        {
                            JsonObject servermsg = parser.parse(jsonString).getAsJsonObject();

                            // For a string field, toString keeps the JSON quotes, so the value
                            // comes back as "ack" with its quotes still attached.
                            String methodResponse = servermsg.get("method").toString();
                            //get rid of "" around the method name
                            methodResponse = methodResponse.substring(1,methodResponse.length()-1);


                            if(methodResponse.equals("ack")) {
                                // Releases any sender that is waiting in TcpClient.sendMessage.
                                mTcpClient.setAckReceived(true);
                            } else if (methodResponse.equals("analyticresult")) {
                                String eventFileName  = servermsg.get("eventfilename").toString();
                                eventFileName = eventFileName.substring(1,eventFileName.length()-1);
                                Intent notificationIntent = new Intent(getApplicationContext(), EventPlayerActivity.class);
                                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                notificationIntent.putExtra("eventfilename", eventFileName);
                                // The parent stack puts MainActivity under EventPlayerActivity so
                                // that Back returns to it; request code 0 with FLAG_UPDATE_CURRENT
                                // makes each new event overwrite the event file name in the
                                // previous pending intent.
                                PendingIntent intent = TaskStackBuilder.create(getApplicationContext())
                                        .addParentStack(MainActivity.class)
                                        .addNextIntent(notificationIntent)
                                        .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


                                NotificationCompat.Builder mBuilder =
                                        new NotificationCompat.Builder(getApplicationContext())
                                                .setSmallIcon(R.drawable.ic_notification_48px)
                                                .setContentTitle("Remote Monitor")
                                                .setContentIntent(intent)
                                                .setPriority(5)
                                                .setContentText("Human Motoin Detected")
                                                .setAutoCancel(true)
                                                .setDefaults(23);
                                mNotificationMangaer.notify(SERVICE_NOTIFICATION_RUNNING_ID, mBuilder.build());

                                //Send this message to both MainActivity and MediaPlayerActivity. If the current activity do not
                                //use the message, it will be ignored.
                                Intent IntMain = new Intent("com.dorroria.kaisar.csi_monitorapp.MAIN_RECEIVE_JSON");
                                IntMain.putExtra("json", jsonString);
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(IntMain);

                                Intent IntMediaPlayer = new Intent("com.dorroria.kaisar.csi_monitorapp.MEDIA_PLAYER_RECEIVE_JSON");
                                IntMediaPlayer.putExtra("json", jsonString);
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(IntMediaPlayer);
                            }
                            else if (methodResponse.equals("latesteventfilename")) {
                                // Only EventPlayerActivity's action receives the latest event file
                                // name.
                                Intent IntMain = new Intent("com.dorroria.kaisar.csi_monitorapp.EVENT_PLAYER_RECEIVE_JSON");
                                IntMain.putExtra("json", jsonString);
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(IntMain);
                            }
                            else if (methodResponse.equals("cameralist")) {
                                Log.i("Socket Service","CameraList Received");
                                Log.i("Socket Service",jsonString);
                                //Send this message to MainActivity.
                                Intent IntMain = new Intent("com.dorroria.kaisar.csi_monitorapp.MAIN_RECEIVE_JSON");
                                IntMain.putExtra("json", jsonString);
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(IntMain);
                            } else if (methodResponse.equals("webcamassignment")) {
                                Log.i("Socket Service","CameraStatus Received");
                                Log.i("Socket Service",jsonString);
                                //Send this message to MainActivity.
                                Intent IntMain = new Intent("com.dorroria.kaisar.csi_monitorapp.MAIN_RECEIVE_JSON");
                                IntMain.putExtra("json", jsonString);
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(IntMain);
                            }
                            else {
                                //This is the server message. Should send it to apps to overcome limitation of not having persistance
                                // connection from apps
                                //Send this message to MainActivity.
                                Intent IntMain = new Intent("com.dorroria.kaisar.csi_monitorapp.MAIN_RECEIVE_JSON");
                                IntMain.putExtra("json", jsonString);
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(IntMain);
                                //Send this message to MediaPlayerActivity.
                                Intent IntMediaPlayer = new Intent("com.dorroria.kaisar.csi_monitorapp.MEDIA_PLAYER_RECEIVE_JSON");
                                IntMediaPlayer.putExtra("json", jsonString);
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(IntMediaPlayer);
                            }

                        } catch (JsonParseException e){
                            // A body that is not valid JSON is logged and dropped, and the receive
                            // loop goes on to the next frame.
                            Log.e("exception", "exception: " + e);
                        }
                    }
                });
                // Ends after MAX_CONNECTION_ATTEMPT failed connects in a row, or once onDestroy
                // sets the closing flag; a failed connect is retried at once with no pause.
                while(mNumConnectionAttempt < MAX_CONNECTION_ATTEMPT && !isServiceClossing) {
                    Log.d("SocketService", "Trying to connect to server. Attempt: " + mNumConnectionAttempt);
                    mNumConnectionAttempt++;
                    // The address is read from settings on every attempt, so a change there takes
                    // effect on the next try.
                    if(mTcpClient.startConnection(SettingsActivity.getServerAddress(mCtx))) {
                        mNumConnectionAttempt = 0;
                        mTcpClient.sendRegistrationMsg();
                        // Blocks here until the server closes the stream or a read fails.
                        mTcpClient.run();

                        //After connection is closed, close the socket and wait before reconnect
                        mTcpClient.stopConnection();
                        // Waits 30000 ms, that is 30 seconds, before the next connect; the failure
                        // count was already reset to 0 above.
                        Thread.sleep(30000);
                    }
                }
                if(!isServiceClossing) {
                    sendDisconnectNotification();
                }
                // Reached whether the loop ended through failures or through closing, so the
                // service stops in both cases.
                stopSelf();

            } catch (Exception e) {
                // Any exception here, such as an InterruptedException from the sleep, ends this
                // thread without reaching stopSelf.
                Log.e("TCP", "C: Error", e);
            }
        }
    }

    public void sendDisconnectNotification() {
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front instead
        // of creating a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.ic_settings_24px)
                        .setContentTitle("Remote Monitor")
                        .setContentIntent(intent)
                        .setPriority(5)
                        .setContentText("Can't connect to the server. Check network and restart app.")
                        .setAutoCancel(true)
                        .setDefaults(23);
        mNotificationMangaer.notify(SERVICE_NOTIFICATION_RUNNING_ID, mBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the socket is closed, so that after run returns the loop neither reconnects
        // nor posts the disconnect notice.
        isServiceClossing = true;

        try {
            // Closing the socket makes the blocking read in TcpClient.run end or fail, which ends
            // the session; the catch covers a client or ping timer that was never created.
            mTcpClient.stopConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
