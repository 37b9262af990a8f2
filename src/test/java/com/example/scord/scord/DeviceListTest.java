/*
 * Runs the list screen against DeviceStandIn under Robolectric and checks both what the list shows
 * and what the service sends. Each test writes device lines to a file, starts DeviceStandIn on
 * MUdp's port before Phone, then polls with Phone.await until requests or rows reach the expected
 * count. DeviceStandIn rereads its file on every answer, so a test can rewrite the file and then
 * press Refresh or call answer() to change what the devices say. The @After method closes the port
 * so the next test can bind it again.
 */
package com.example.scord.scord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The device list, Refresh, a device's update and the automatic refreshes. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    @Rule
    public TemporaryFolder Folder = new TemporaryFolder();
    Path Devices;
    DeviceStandIn StandIn;
    Phone P;

    /**
     * Builds one device's reply line with all tab flags 0 and an empty CloneName; device("1",
     * "Tank", "Lamp") is listed as group "Tank" with child "Lamp".
     */
    static String device(String ID, String AquaName, String Name) {
        return "{\"ID\":\"" + ID + "\",\"AquaName\":\"" + AquaName + "\",\"CloneName\":\"\",\"Name\":\"" + Name
                + "\",\"TabLight\":0,\"TabTimer\":0,\"TabTemperature\":0}";
    }

    /** Starts the stand-in with these devices, then the app, and waits for its first request. */
    void start(String... Lines) throws Exception {
        Devices = Folder.newFile().toPath();
        Files.write(Devices, Arrays.asList(Lines));
        StandIn = new DeviceStandIn(Devices);
        P = new Phone();
        // Line i of the file answers from 127.0.0.(i+2), which is where the addresses in the
        // expected rows come from.
        assertTrue(P.await(() -> StandIn.Requests.size() == 1));
    }

    @After
    public void stopStandIn() {
        if (StandIn != null) {
            StandIn.close();
        }
    }

    @Test
    public void screenStartsWithActionBarListAndRefreshButtonAndStartsTheService() {
        Phone P = new Phone();
        ActivityLEsp Screen = P.Screen.get();
        assertTrue(Screen.getSupportActionBar().isShowing());
        View List = Screen.findViewById(R.id.elvMain);
        assertNotNull(List);
        assertEquals("Refresh", ((Button) ((ViewGroup) List.getParent()).getChildAt(0)).getText().toString());
        assertSame(P.Service, Screen.SrvUdp);
        assertNotNull(P.Service.GetLMsgIP());
    }

    @Test
    public void listShowsDevicesGroupedByAquaName() throws Exception {
        StandIn = new DeviceStandIn(Paths.get("stubs/devices.txt"));
        P = new Phone();
        assertTrue(P.await(() -> P.shown().size() == 6));
        assertEquals(Arrays.asList("Tank 1", "  Feeder (127.0.0.3)", "  Dimmer (127.0.0.5)",
                "Tank 2", "  Lamp (127.0.0.2)", "  Heater (127.0.0.4)"), P.shown());
    }

    @Test
    public void refreshEmptiesTheListAndAsksAgainAtOnce() throws Exception {
        start(device("1", "Tank", "Lamp"), device("2", "Tank", "Heater"));
        assertTrue(P.await(() -> P.shown().size() == 3));
        Files.write(Devices, Arrays.asList(device("3", "Reef", "Pump")));
        View List = P.Screen.get().findViewById(R.id.elvMain);
        ((ViewGroup) List.getParent()).getChildAt(0).performClick();
        assertTrue(P.await(() -> StandIn.Requests.size() == 2 && P.shown().size() == 2));
        assertEquals(Arrays.asList("Reef", "  Pump (127.0.0.2)"), P.shown());
    }

    @Test
    public void changedReplyReplacesItsEntryAndIdenticalRepeatChangesNothing() throws Exception {
        start(device("1", "Tank", "Lamp"), device("2", "Tank", "Heater"));
        assertTrue(P.await(() -> P.shown().size() == 3));
        int Broadcasts = shadowOf(P.App).getBroadcastIntents().size();
        // Swapped lines: Heater repeats its text from another address, Lamp changes its name.
        Files.write(Devices, Arrays.asList(device("2", "Tank", "Heater"), device("1", "Tank", "Lamp 2")));
        // Answers again without a new request, so StandIn.Requests stays at one.
        StandIn.answer();
        assertTrue(P.await(() -> P.shown().contains("  Lamp 2 (127.0.0.2)")));
        assertEquals(Arrays.asList("Tank", "  Lamp 2 (127.0.0.2)", "  Heater (127.0.0.3)"), P.shown());
        // Exactly one new broadcast: one for the changed reply, none for the repeat.
        assertEquals(Broadcasts + 1, shadowOf(P.App).getBroadcastIntents().size());
    }

    /** Sets the active network, announces the change, and waits for the Count-th request. */
    boolean connectivityChangeAsks(NetworkInfo Active, int Count) throws InterruptedException {
        shadowOf((ConnectivityManager) P.App.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(Active);
        P.App.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Each change must add exactly one request; Count is the running total since start.
        return P.await(() -> StandIn.Requests.size() == Count);
    }

    static NetworkInfo connected(int Type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, Type, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void connectivityChangesAndScreenOnRefresh() throws Exception {
        start(device("1", "Tank", "Lamp"));
        assertTrue(connectivityChangeAsks(null, 2));
        assertTrue(connectivityChangeAsks(connected(ConnectivityManager.TYPE_MOBILE), 3));
        WifiInfo Wifi = ShadowWifiInfo.newInstance();
        shadowOf(Wifi).setSSID("Home");
        shadowOf((WifiManager) P.App.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(Wifi);
        assertTrue(connectivityChangeAsks(connected(ConnectivityManager.TYPE_WIFI), 4));
        assertFalse(P.Service.CheckWiFi());
        // Screen-on within 5 s of the last refresh asks nothing; 5001 ms later it asks again.
        P.App.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // A false result costs await its full 250 rounds, about 5 s of real time.
        assertFalse(P.await(() -> StandIn.Requests.size() > 4));
        // Moves the main looper's clock past the 5 s window so the next screen-on counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
        P.App.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(P.await(() -> StandIn.Requests.size() == 5));
    }

    @Test
    public void requestCarriesLocalTimeWithMonthFromOneAndSecondsPlusOne() throws Exception {
        // Reading the clock before and after start lets the test pass if a second ticks over while
        // the request is built.
        Calendar Before = Calendar.getInstance();
        start(device("1", "Tank", "Lamp"));
        Calendar After = Calendar.getInstance();
        JSONObject Request = new JSONObject(StandIn.Requests.get(0));
        assertEquals("RefreshUDP", Request.getString("Command"));
        assertEquals(20170822, Request.getInt("VerUdp"));
        JSONObject T = Request.getJSONObject("TimeL");
        String Sent = T.getInt("Y") + "-" + T.getInt("Mn") + "-" + T.getInt("D") + " " + T.getInt("WD")
                + " " + T.getInt("H") + ":" + T.getInt("M") + ":" + T.getInt("S");
        assertTrue(Sent, Sent.equals(expected(Before)) || Sent.equals(expected(After)));
    }

    static String expected(Calendar C) {
        // Calendar.MONTH counts from 0 and the request from 1, and seconds run one ahead: 59
        // seconds in January gives Mn 1 and S 60, not wrapped to 0.
        return C.get(Calendar.YEAR) + "-" + (C.get(Calendar.MONTH) + 1) + "-" + C.get(Calendar.DATE) + " "
                + C.get(Calendar.DAY_OF_WEEK) + " " + C.get(Calendar.HOUR_OF_DAY) + ":"
                + C.get(Calendar.MINUTE) + ":" + (C.get(Calendar.SECOND) + 1);
    }

    @Test
    public void repliesThatAreNotJsonLackAnIdOrLackAFieldAreLeftOut() throws Exception {
        start("\"broken", "{\"AquaName\":\"Tank\",\"Name\":\"NoId\"}",
                "{\"ID\":\"2\",\"AquaName\":\"Reef\",\"Name\":\"NoTabs\"}", device("1", "Tank", "Lamp"));
        assertTrue(P.await(() -> P.shown().size() == 2));
        assertEquals(Arrays.asList("Tank", "  Lamp (127.0.0.5)"), P.shown());
        // The service holds two replies though only Lamp is listed, so a stored reply can still be
        // left out of the list.
        assertEquals(2, P.Service.GetLMsgIP().size());
    }

    @Test
    public void closingTheScreenUnbindsAndDestroyingTheServiceStopsItsThreads() throws Exception {
        // Threads already running are excluded so only those started by this test are checked.
        Set<Thread> Before = Thread.getAllStackTraces().keySet();
        start(device("1", "Tank", "Lamp"));
        P.Screen.destroy();
        assertTrue(shadowOf(P.App).getBoundServiceConnections().isEmpty());
        P.Service.onDestroy();
        for (Thread T : Thread.getAllStackTraces().keySet()) {
            // The MUdp match catches its anonymous receiver thread, which ends once its socket is
            // closed; DeviceStandIn's own thread is neither kind.
            if (!Before.contains(T) && (T instanceof MGetUdp || T.getClass().getEnclosingClass() == MUdp.class)) {
                T.join(5000);
                assertFalse(T.getClass().getName(), T.isAlive());
            }
        }
    }
}
