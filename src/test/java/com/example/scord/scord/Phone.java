package com.example.scord.scord;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the phone's part under Robolectric: WiFi at loopback (127.0.0.1/255.0.0.0, so the
 * broadcast goes to 127.255.255.255), MServiceUdp built and bound before ActivityLEsp starts, and
 * each started service intent handed to the service.
 */
class Phone {
    final Application App = RuntimeEnvironment.getApplication();
    final MServiceUdp Service;
    final ActivityController<ActivityLEsp> Screen;

    Phone() {
        DhcpInfo Dhcp = new DhcpInfo();
        Dhcp.ipAddress = 0x0100007F;
        Dhcp.netmask = 0x000000FF;
        shadowOf((WifiManager) App.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(Dhcp);
        Service = Robolectric.buildService(MServiceUdp.class).create().get();
        shadowOf(App).setComponentNameAndServiceForBindService(
                new ComponentName(App, MServiceUdp.class), Service.onBind(null));
        Screen = Robolectric.buildActivity(ActivityLEsp.class).setup();
        startServices();
    }

    void startServices() {
        Intent Started;
        while ((Started = shadowOf(App).getNextStartedService()) != null) {
            Service.onStartCommand(Started, 0, 1);
        }
    }

    /** Idles the main looper until Done holds; false if it still fails after 5 s. */
    boolean await(BooleanSupplier Done) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            startServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (Done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** What the list screen shows: each group, then its children indented. */
    List<String> shown() {
        ExpandableListView List = Screen.get().findViewById(R.id.elvMain);
        ListAdapter Rows = List.getAdapter();
        List<String> Lines = new ArrayList<>();
        for (int i = 0; Rows != null && i < Rows.getCount(); i++) {
            boolean Child = ExpandableListView.getPackedPositionType(List.getExpandableListPosition(i))
                    == ExpandableListView.PACKED_POSITION_TYPE_CHILD;
            Lines.add((Child ? "  " : "") + ((TextView) Rows.getView(i, null, List)).getText());
        }
        return Lines;
    }
}
