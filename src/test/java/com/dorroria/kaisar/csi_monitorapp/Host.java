package com.dorroria.kaisar.csi_monitorapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android plays on a phone: under Robolectric, startService and bindService only
 * record the call, so this creates SocketService and hands its binder on.
 */
class Host {

    //As a user would in Settings
    static void setServerAddress(String address) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.txt_server_address)).setText(address);
        settings.findViewById(R.id.btn_save).performClick();
    }

    //Creates SocketService, hands its binder to each bindService for it, and starts it with the intent MainActivity started
    static MainActivity startApp(String address) {
        setServerAddress(address);
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<SocketService> service = Robolectric.buildService(SocketService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketService.class), service.get().onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        service.withIntent(shadowOf(main).peekNextStartedService()).startCommand(0, 1);
        idle();
        return main;
    }

    //Lets the network threads work and runs what they posted to the main looper
    static void idle() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    //The cards on the screen, laid out, each as "name PIN status"
    static List<String> cards(MainActivity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rview_camera_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RviewCameraListAdapter.CameraViewHolder card = (RviewCameraListAdapter.CameraViewHolder) list.getChildViewHolder(list.getChildAt(i));
            cards.add(card.name_.getText() + " " + card.pin_.getText() + " " + card.status_.getText());
        }
        return cards;
    }
}
