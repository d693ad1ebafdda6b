/*
 * Drives the app under Robolectric against MonitorServer on the loopback address, with Host
 * standing in for Android's service start and binding. Before each test the server starts with the
 * Door camera assigned. Tests act on the screens, push server commands and poll with Host.await
 * until cards, requests, notifications or video URIs reach the expected state. After each test the
 * service and the main screen are destroyed by hand and the server is closed, which frees the port
 * and the process-wide broadcast receivers for the next test.
 */
package com.dorroria.kaisar.csi_monitorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.VideoView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.MonitorServer;

@RunWith(RobolectricTestRunner.class)
public class MonitorAppTest {
    /**
     * Door's ffserverstream; live view must pass it on unchanged.
     */
    private static final String DOOR_STREAM = "http://127.0.0.1:8090/door.webm";

    private MonitorServer server;
    private MainActivity main;

    @Before
    public void startServer() throws Exception {
        server = new MonitorServer();
        // Assigned before the app starts, so the cameralist that answers registration already
        // holds Door.
        server.command("assign Door 1111 online " + DOOR_STREAM);
    }

    @After
    public void stop() throws Exception {
        if (main != null) {
            // Host built the service outside any lifecycle, so nothing else destroys it.
            main.mService.onDestroy();
            //LocalBroadcastManager outlives the test: no old screen may take the next test's messages
            main.onDestroy();
        }
        // Frees port 8888 and closes the open connections, which ends the server's reading
        // threads.
        server.close();
    }

    /**
     * Waits for the first cameralist, so each test starts from one Door card.
     */
    private void startApp() {
        main = Host.startApp("127.0.0.1");
        Host.await(() -> Host.cards(main).equals(Collections.singletonList("Door 1111 online")));
    }

    //Clicks a button on the first card and gives the intent it started
    private Intent clickOnCard(int buttonId) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rview_camera_list);
        // Child 0 exists only after a layout, which startApp's await has done through Host.cards.
        list.getChildAt(0).findViewById(buttonId).performClick();
        // getNextStartedActivity takes the intent off the recorded queue, so each click yields its
        // own intent.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String videoUri(android.app.Activity player) {
        return shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void startStartsAndBindsTheSocketService() {
        main = Host.startApp("127.0.0.1");
        // Host only peeked at the started service intent, so it is still there to take.
        assertEquals(SocketService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        // Set because Host registered SocketService's binder for bindService.
        assertNotNull(main.mService);
        assertTrue(main.findViewById(R.id.rview_camera_list).isShown());
    }

    @Test
    public void registersAsMonitorAndTakesTheAck() {
        startApp();
        JsonObject register = server.requests.get(0);
        assertEquals("register", register.get("method").getAsString());
        assertEquals("monitor", register.get("apptype").getAsString());

        // Cleared first, so the await can pass only because of the ack pushed below.
        main.mService.setAckReceivedForTcpClient(false);
        JsonObject ack = new JsonObject();
        ack.addProperty("method", "ack");
        server.push(ack);
        Host.await(() -> main.mService.mTcpClient.getAckReceived());
    }

    @Test
    public void cameraListGivesACardPerCamera() {
        // Both cameras come in one cameralist, in the order assigned, which gives two cards in
        // that order.
        server.command("assign Yard 2222 offline http://127.0.0.1:8090/yard.webm");
        main = Host.startApp("127.0.0.1");
        Host.await(() -> Host.cards(main).equals(Arrays.asList("Door 1111 online", "Yard 2222 offline")));
    }

    @Test
    public void assignmentAddsANewPinAndUpdatesAKnownOne() {
        startApp();
        server.command("assign Yard 2222 online http://127.0.0.1:8090/yard.webm");
        // Yard's PIN is new, so its card is added after Door.
        Host.await(() -> Host.cards(main).equals(Arrays.asList("Door 1111 online", "Yard 2222 online")));
        server.command("status 1111 offline");
        // The status command sends a webcamassignment for 1111, which replaces Door's card in
        // place at index 0.
        Host.await(() -> Host.cards(main).equals(Arrays.asList("Door 1111 offline", "Yard 2222 online")));
    }

    @Test
    public void motionNotifiesOpensTheEventAndKeepsIt() {
        startApp();
        server.command("motion 1111 door-1.mp4");
        Host.await(() -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals("Human Motoin Detected", shadowOf(notification).getContentText());
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // The last of the saved intents is the screen the notification opens.
        Intent open = intents[intents.length - 1];
        assertEquals(EventPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("door-1.mp4", open.getStringExtra("eventfilename"));
        // The same analyticresult reaches MainActivity's receiver, which puts the name at index 0.
        Host.await(() -> MainActivity.sEventFileNames.indexOf("door-1.mp4") == 0);
    }

    @Test
    public void liveViewPlaysTheCameraStream() {
        startApp();
        Intent intent = clickOnCard(R.id.btn_live_view);
        assertEquals(DOOR_STREAM, intent.getStringExtra("feed"));
        assertEquals(DOOR_STREAM, videoUri(Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get()));
    }

    @Test
    public void lastEventAsksTheServerAndPlaysItsAnswer() {
        startApp();
        server.command("motion 1111 door-2.mp4");
        // Clicked before the player exists, so the player gets the latest event only through its
        // own request.
        Intent intent = clickOnCard(R.id.btn_play_last_event);
        assertEquals("1111", intent.getStringExtra("webcamID"));
        EventPlayerActivity player = Robolectric.buildActivity(EventPlayerActivity.class, intent).setup().get();
        // The answer comes back as a broadcast through the service; the URL is built from the
        // address startApp saved.
        Host.await(() -> "http://127.0.0.1/door-2.mp4".equals(videoUri(player)));
    }

    @Test
    public void eventsListNewestFirstAndPlayTheTappedOne() {
        startApp();
        server.command("motion 1111 door-3.mp4");
        server.command("motion 1111 door-4.mp4");
        // EventsActivity copies the list in onCreate, so both events must have arrived before it
        // opens.
        Host.await(() -> MainActivity.sEventFileNames.indexOf("door-4.mp4") == 0);
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class, clickOnCard(R.id.btn_notification)).setup().get();
        ListView list = (ListView) events.findViewById(R.id.list_events);
        assertEquals("door-4.mp4", list.getItemAtPosition(0));
        assertEquals("door-3.mp4", list.getItemAtPosition(1));

        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(events).getNextStartedActivity();
        assertEquals("door-3.mp4", intent.getStringExtra("eventfilename"));
        assertEquals("http://127.0.0.1/door-3.mp4", videoUri(Robolectric.buildActivity(EventPlayerActivity.class, intent).setup().get()));
    }

    @Test
    public void settingsHoldTheAddressThatTheConnectionUses() {
        SettingsActivity first = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Robolectric gives each test fresh preferences, so before startApp saves an address the
        // field shows the default.
        assertEquals(TcpClient.SERVER_IP, ((EditText) first.findViewById(R.id.txt_server_address)).getText().toString());
        startApp();
        Intent intent = clickOnCard(R.id.btn_setting);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals("127.0.0.1", ((EditText) settings.findViewById(R.id.txt_server_address)).getText().toString());
    }

    @Test
    public void deleteRemovesTheWebcamAtTheServerAndTheCard() {
        startApp();
        clickOnCard(R.id.btn_delete);
        Host.await(() -> Host.cards(main).isEmpty());
        Host.await(() -> server.requests.size() == 2);
        // The exact string also fixes the key order, method then pin; request 0 is register.
        assertEquals("{\"method\":\"removewebcam\",\"pin\":\"1111\"}", server.requests.get(1).toString());
    }

    @Test
    public void tappingACardCallsTheListener() {
        startApp();
        ((RecyclerView) main.findViewById(R.id.rview_camera_list)).getChildAt(0).performClick();
        // The tap is on the card itself, not on a button, so it reaches MainActivity's listener,
        // which logs the position under the tag MainActivity.
        assertEquals("Clicked on card 0", ShadowLog.getLogsForTag("MainActivity").get(0).msg);
    }

    @Test
    public void unreachableServerNotifiesAndStops() throws Exception {
        // With the server closed, nothing listens on the port when the service tries to connect.
        server.close();
        Host.setServerAddress("127.0.0.1");
        // Built directly, without MainActivity, so no screen is bound or receiving.
        SocketService service = Robolectric.buildService(SocketService.class).create().startCommand(0, 1).get();
        Host.await(() -> shadowOf(service).isStoppedBySelf());
        Notification notification = notifications().get(0);
        assertEquals("Can't connect to the server. Check network and restart app.", shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void everyServerMessageIsHandedOnOnceWhole() throws Exception {
        // Frees the port so a plain ServerSocket can play the server and write raw bytes.
        server.close();
        JsonObject ack = new JsonObject();
        ack.addProperty("method", "ack");
        JsonObject cameraList = new JsonObject();
        cameraList.addProperty("method", "cameralist");
        String ackMessage = TcpClient.frameMessage(ack);
        String listMessage = TcpClient.frameMessage(cameraList);
        List<String> received = new CopyOnWriteArrayList<>();
        try (ServerSocket plainServer = new ServerSocket(TcpClient.SERVER_PORT, 1, InetAddress.getLoopbackAddress())) {
            // Each whole message goes to the callback. It lands in a list that the reading thread
            // may append to while the test reads it.
            TcpClient client = new TcpClient("mac", received::add);
            assertTrue(client.startConnection("127.0.0.1"));
            new Thread(client::run).start();
            try (Socket connection = plainServer.accept()) {
                OutputStream out = connection.getOutputStream();
                //two messages in one write
                out.write((ackMessage + listMessage).getBytes());
                out.flush();
                Host.await(() -> received.size() == 2);
                //one message in two writes, cut inside "\r\n\r\n{"
                int cut = listMessage.indexOf("\r\n\r\n{") + 2;
                out.write(listMessage.substring(0, cut).getBytes());
                out.flush();
                // Gives the client time to read the first part alone before the rest is written.
                Thread.sleep(200);
                out.write(listMessage.substring(cut).getBytes());
                out.flush();
                Host.await(() -> received.size() == 3);
            }
            client.stopConnection();
        }
        // Each callback got exactly one framed message, equal to what frameMessage built, in the
        // order written.
        assertEquals(Arrays.asList(ackMessage, listMessage, listMessage), received);
    }
}
