/*
 * Follows a tapped list row to ActivityBrowser and checks what that screen does. One test fills
 * the list through DeviceStandIn and inspects the intent each child tap starts. The others build
 * ActivityBrowser directly from the same extras with openBrowser and inspect its WebView through
 * Robolectric's shadow. Back is checked in three steps, each depending on the URL last loaded.
 */
package com.example.scord.scord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWebView;

/** A tapped device opens ActivityBrowser, which shows its page and handles Back. */
@RunWith(RobolectricTestRunner.class)
public class DevicePageTest {
    /**
     * Lamp's page with its extras as query parameters; the space in "Tank 1" is encoded as %20.
     */
    static final String PAGE = "file:///android_asset/MLight.htm?&AquaName=Tank%201&Name=Lamp&IP=127.0.0.2";

    @Test
    public void tapOpensTheFirstEnabledTab() throws Exception {
        Phone P;
        try (DeviceStandIn StandIn = new DeviceStandIn(Paths.get("stubs/devices.txt"))) {
            P = new Phone();
            assertTrue(P.await(() -> P.shown().size() == 6));
        }
        // Flat rows: Tank 1, Feeder, Dimmer, Tank 2, Lamp, Heater.
        String[][] Expected = {{"1", "127.0.0.3", "Tank 1", "Feeder", "MTimer.htm"},
                {"2", "127.0.0.5", "Tank 1", "Dimmer", "MPWMChanel.htm"},
                {"4", "127.0.0.2", "Tank 2", "Lamp", "MLight.htm"},
                {"5", "127.0.0.4", "Tank 2", "Heater", "MTemperature.htm"}};
        ExpandableListView List = P.Screen.get().findViewById(R.id.elvMain);
        for (String[] E : Expected) {
            int Row = Integer.parseInt(E[0]);
            // Rows 0 and 3 are group headers, so only child positions are tapped;
            // getNextStartedActivity returns the intent this tap started.
            List.performItemClick(List.getAdapter().getView(Row, null, List), Row, Row);
            Intent Started = shadowOf(P.Screen.get()).getNextStartedActivity();
            assertEquals(ActivityBrowser.class.getName(), Started.getComponent().getClassName());
            assertEquals(E[1], Started.getStringExtra("IP"));
            assertEquals(E[2], Started.getStringExtra("AquaName"));
            assertEquals(E[3], Started.getStringExtra("Name"));
            assertEquals(E[4], Started.getStringExtra("Html"));
            // Opening the named asset throws if that page is not packaged with the app.
            P.App.getAssets().open(E[4]).close();
        }
    }

    static ActivityBrowser openBrowser() {
        Intent I = new Intent().putExtra("IP", "127.0.0.2").putExtra("AquaName", "Tank 1")
                .putExtra("Name", "Lamp").putExtra("Html", "MLight.htm");
        // setup() takes the activity through create, start and resume, so the page is loaded on
        // return.
        return Robolectric.buildActivity(ActivityBrowser.class, I).setup().get();
    }

    @Test
    public void browserLoadsThePageInLandscapeWithEncodedQuery() {
        ActivityBrowser Browser = openBrowser();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Browser.getRequestedOrientation());
        assertEquals(PAGE, shadowOf(Browser.webView).getLastLoadedUrl());
    }

    @Test
    public void backReturnsFromRemotePageClosesOnLocalPageElseGoesBack() throws Exception {
        // The remote address that onBackPressed checks for, as its source names it.
        Matcher Remote = Pattern.compile("startsWith\\(\"(http://[^\"]*)\"\\)").matcher(new String(
                Files.readAllBytes(Paths.get("src/main/java/com/example/scord/scord/ActivityBrowser.java"))));
        assertTrue(Remote.find());
        ActivityBrowser Browser = openBrowser();
        ShadowWebView Web = shadowOf(Browser.webView);
        String Timer = PAGE.replace("MLight", "MTimer");
        // False means the WebView loads both local and device pages itself.
        assertFalse(Web.getWebViewClient().shouldOverrideUrlLoading(Browser.webView, Timer));
        assertFalse(Web.getWebViewClient().shouldOverrideUrlLoading(Browser.webView, "http://127.0.0.2/"));
        Browser.webView.loadUrl(Remote.group(1) + "x/");
        Browser.onBackPressed();
        // Back from the remote page loads Timer, the local page last offered to the client, not
        // PAGE.
        assertEquals(Timer, Web.getLastLoadedUrl());
        assertFalse(Browser.isFinishing());

        Browser.webView.loadUrl("http://127.0.0.2/");
        Web.setCanGoBack(true);
        Browser.onBackPressed();
        assertEquals(1, Web.getGoBackInvocations());
        assertFalse(Browser.isFinishing());

        Browser.webView.loadUrl(Timer);
        Browser.onBackPressed();
        // On a local page Back closes the activity.
        assertTrue(Browser.isFinishing());
    }

    @Test
    public void keyboardWorkaroundFitsTheContentToTheVisibleFrame() {
        WebView Web = openBrowser().webView;
        int Full = Web.getRootView().getHeight();
        ShadowDisplay Display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Halving the display halves the visible frame; with Full 800, 400 is hidden, more than
        // the quarter of 200, so the content is set to 400.
        Display.setHeight(Full / 2);
        Web.getViewTreeObserver().dispatchOnGlobalLayout();
        // The WebView is the content child that AndroidBug5497Workaround resizes.
        assertEquals(Full / 2, Web.getLayoutParams().height);
        Display.setHeight(Full);
        // The visible height changed again, so the listener acts; nothing is hidden now and the
        // full height returns.
        Web.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(Full, Web.getLayoutParams().height);
    }
}
