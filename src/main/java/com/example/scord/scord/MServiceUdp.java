/*
 * Runs as a started and bindable service that keeps one MGetUdp thread and turns its Handler
 * message 1 into a BrScordName broadcast for ActivityLEsp. It asks the thread for a new poll when
 * started with the RefreshLMsgIP extra, when the screen turns on, and when CheckWiFi sees a
 * network change. Automatic requests are throttled to one per 5 seconds, while manual ones are
 * not. onStartCommand can run many times, so the handler, thread and receivers are each created
 * only on the first call.
 */
package com.example.scord.scord;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

public class MServiceUdp extends Service {

    BroadcastReceiver BrReceiverWiFi;
    BroadcastReceiver BrReceiverScreen;
    /**
     * Holds the uptimeMillis of the last accepted request. It is set at thread start, so a
     * screen-on within 5 s of start is ignored.
     */
    long LastRefreshLMsgIPms = 0;
    private  static final long dTMinRefreshLMsgIPms = 5000;
    Handler H;
    String WiFiSSIDLast = "";
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("TAGW","onCreate Service @" + Here.At());
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("TAGW","onStartCommand");
        if(H == null) {
            // The Handler is created in onStartCommand, which runs on the main thread, so
            // handleMessage sends the broadcast there rather than on the UDP thread.
            H = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        Log.v("TAGW", "@@@@@@GetUdp.LMsgIP was update @" + Here.At());
                        Intent intent = new Intent(ActivityLEsp.BrScordName);
                        intent.putExtra("ListEspChange", true);
                        sendBroadcast(intent);
                    }
                }
            };
        }
        if(GetUdp == null) {

            // The thread's own flag starts true, so it polls as soon as it runs.
            GetUdp = new MGetUdp(getApplicationContext(), H);
            GetUdp.start();
            LastRefreshLMsgIPms=SystemClock.uptimeMillis();
        }
        if(BrReceiverWiFi == null) {
            BrReceiverWiFi = new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent intent) {
                    Log.v("TAGW", intent.getAction() + " @" + Here.At());
                    CheckWiFi();
                }//public void onReceive(Context arg0, Intent intent) {
            };
            IntentFilter FilterWiFi =  new IntentFilter();
            FilterWiFi.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(BrReceiverWiFi, FilterWiFi);
        }
        if(BrReceiverScreen == null) {
            BrReceiverScreen = new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent intent) {
                    try {
                        Log.v("TAGW", "ReciveScreenOn @" + Here.At());
                        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                            CheckWiFi();
                            // The network is checked first. If CheckWiFi forced a refresh,
                            // LastRefreshLMsgIPms was just updated, and this non-manual call falls
                            // inside the 5 s gap and is skipped.
                            RefreshLMsgIP(false);
                        }//if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    } catch (Exception e) {
                        Log.v("TAGW", "!!! catch ACTION_SCREEN_ON");
                    }
                }//public void onReceive(Context arg0, Intent intent) {

            };
            IntentFilter FilterScr = new IntentFilter();
            FilterScr.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(BrReceiverScreen, FilterScr);

        }
        // The intent is null when the system restarts the service, so the extra is read only from
        // a real intent.
        if(intent != null && intent.getBooleanExtra("RefreshLMsgIP", false)){
            RefreshLMsgIP(true);
        }
        return super.onStartCommand(intent, flags, startId);
    }//public int onStartCommand(Intent intent, int flags, int startId) {
    @Override
    public void onDestroy() {
        Log.d("TAGW", "onDestroy servise @" + Here.At());
        unregisterReceiver(BrReceiverWiFi);
        unregisterReceiver(BrReceiverScreen);
        // The interrupt makes the thread's wait() throw, after which it closes its socket and
        // returns.
        GetUdp.interrupt();
        super.onDestroy();
    }
    //Binder, с помощью которого клиент получает экземпляр сервиса.
    MBinder Binder0 = new MBinder();
    void RefreshLMsgIP(boolean bManual) {
        Log.v("TAGW", "MServiceUdp::RefreshLMsgIP @" + Here.At());
        // For example, with the last request at 10000 ms, a call at 13000 gives a 3000 ms gap and
        // is skipped unless manual. A call at 15001 gives 5001 and is accepted. A gap of exactly
        // 5000 is skipped.
        if (SystemClock.uptimeMillis()-LastRefreshLMsgIPms>dTMinRefreshLMsgIPms || bManual) {
            Log.v("TAGW", "RefreshLMsgIP @" + Here.At());
            LastRefreshLMsgIPms = SystemClock.uptimeMillis();
            // notifyAll needs the monitor. Setting the flag inside the same lock lets the waiting
            // loop see it as soon as it wakes.
            synchronized (MGetUdp.SNeedRefreshLMsgIP) {
                GetUdp.bNeedRefreshLMsgIP = true;
                MGetUdp.SNeedRefreshLMsgIP.notifyAll();
            }//synchronized (SNeedRefreshLMsgIP) {
        }//if (SystemClock.uptimeMillis()-LastRefreshLMsgIPms>dTMinRefreshLMsgIPms) {
    }//void RefreshLMsgIP(boolean bManual) {
    private MGetUdp GetUdp;
    ArrayList<MMsgIP> GetLMsgIP() {
        ArrayList<MMsgIP> Res = null;
        if (GetUdp != null) {
            // This returns the thread's live list rather than a copy, so callers must lock on it
            // while reading.
            Res = GetUdp.LMsgIP;
        }
        return Res;
    }
    class MBinder extends Binder {
        MServiceUdp getService() { return MServiceUdp.this; }// Возвращает ссылку на главный класс сервиса
    }
    /**
     * Returns true when it forced a refresh. Losing the connection or leaving WiFi resets
     * WiFiSSIDLast, so rejoining any WiFi counts as a change. Every call made while offline forces
     * a new refresh.
     */
    boolean CheckWiFi(){
        boolean bChange=false;
        ConnectivityManager CM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ActiveNetwork = CM.getActiveNetworkInfo();
        boolean isConnected = ActiveNetwork != null && ActiveNetwork.isConnectedOrConnecting();
        Log.v("TAGW","isConnected: "+ isConnected+" @" + Here.At());
        if(!isConnected){
            WiFiSSIDLast = "";
            bChange = true;
            RefreshLMsgIP(true);
        } else {
            boolean isWiFi = ActiveNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            Log.v("TAGW","isWiFi: "+isWiFi+" @" + Here.At());
            if(!isWiFi){
                WiFiSSIDLast = "";
                bChange = true;
                RefreshLMsgIP(true);
            }else{
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                Log.v("TAGW",wifiInfo.getSSID()+" @" + Here.At());
                // The first WiFi seen after start differs from the initial "" and forces a
                // refresh. The same SSID reported again does nothing.
                if(WiFiSSIDLast.compareTo(wifiInfo.getSSID()) != 0){
                    bChange = true;
                    RefreshLMsgIP(true);
                    WiFiSSIDLast = wifiInfo.getSSID();
                }//if(WiFiSSIDLast.compareTo(wifiInfo.getSSID()) != 0){
            }//isWiFi
        }//isConnected
        return bChange;
    }//boolean CheckWiFi(){
    @Override
    public IBinder onBind(Intent intent) {
        Log.v("TAGW", "MServiceUdp::onBind @" + Here.At());
        // Every bind gets the same MBinder, whose getService hands ActivityLEsp this instance.
        return Binder0;
    }//public IBinder onBind(Intent intent) {
}//MServiceUdp
