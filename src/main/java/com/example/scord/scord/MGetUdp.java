/*
 * Runs a background thread that owns the UDP link. MUdp's listener records each reply into LMsgIP,
 * keyed by its Data.0.ID field. The main loop sleeps on SNeedRefreshLMsgIP until MServiceUdp sets
 * bNeedRefreshLMsgIP and notifies. It then clears the list and sends a RefreshUDP command carrying
 * the local time. Every list change is reported as Handler message 1, which the service turns into
 * a broadcast for the screen.
 */
package com.example.scord.scord;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

class MGetUdp extends Thread{
    /**
     * The same list object is handed out by MServiceUdp.GetLMsgIP, and every reader and writer
     * locks on it.
     */
    public ArrayList<MMsgIP> LMsgIP = new ArrayList<MMsgIP>();
    /**
     * It starts true so the first pass of the loop sends a request without waiting. Afterwards
     * only the service sets it, under SNeedRefreshLMsgIP.
     */
    boolean bNeedRefreshLMsgIP = true;
    /**
     * This static object is both the lock for the request flag and the wait/notify monitor between
     * the service and this thread.
     */
    public final static Object SNeedRefreshLMsgIP = new Object();
    private Context context;
    MUdp udp;
    Handler H;
    MGetUdp(Context context_, Handler H_){
        context = context_;
        H=H_;
    }
    @Override
    public void run() {
        try {
            Log.v("TAGW","MGetUdp::run() @" + Here.At());
            udp = new MUdp(context, new MUdp.BroadcastListener() {
                @Override
                public void onReceive(String sMsg, String sIP) {
                    String sID = "";
                    // The screen reads the list under the same lock.
                    synchronized (LMsgIP) {
                    try {
                        // A reply without Data.0.ID throws here and is dropped without touching
                        // the list.
                        sID = new JSONObject(sMsg).getJSONObject("Data").getJSONObject("0").getString("ID");
                        int i = 0;
                        while (i < LMsgIP.size()) {
                            if (LMsgIP.get(i).sID.compareTo(sID) == 0) {
                                break;
                            }
                            i++;
                        }
                        // A known ID updates only when the text differs, so repeated identical
                        // replies cause no broadcast. An unknown ID is appended and reported.
                        if (i < LMsgIP.size()) {
                            if ((LMsgIP.get(i).sMsg.compareTo(sMsg) != 0) && (LMsgIP.get(i).sID.compareTo(sID) == 0)) {
                                LMsgIP.get(i).sMsg = sMsg;
                                H.sendEmptyMessage(1);
                            }
                        } else {
                            LMsgIP.add(new MMsgIP(sMsg, sIP));
                            H.sendEmptyMessage(1);
                        }//if (i < LMsgIP.size()) {
                    } catch (JSONException e) {
                    }//try {
                    }//synchronized (LMsgIP) {
                }//public void onReceive(String sMsg, String sIP){
            });
            udp.start();
        }  catch (IOException e) {
            Log.v("TAGW","catch1 @" + Here.At());
            e.printStackTrace();
            // Without a socket no request can be sent, so the thread ends here.
            return;
        }
        // The lock is held for the whole loop. wait() releases it so the service can take it, set
        // the flag and notify.
        synchronized (SNeedRefreshLMsgIP){
            while(true){
                try {
                    // Checking the flag first means a request made while a poll was running is not
                    // lost. A wakeup with the flag still false just loops back to wait.
                    if(!bNeedRefreshLMsgIP) {
                        SNeedRefreshLMsgIP.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // MServiceUdp.onDestroy interrupts the thread: close the socket and end.
                    udp.close();
                    return;
                }
                Log.v("TAGW", "Thread up @" + Here.At());
                if (bNeedRefreshLMsgIP) {
                    // The poll runs with the lock held, so a request arriving meanwhile blocks in
                    // the service until the send finishes.
                    RefreshLMsgIP();
                    bNeedRefreshLMsgIP = false;
                }
            }
        }
    }//public void run() {
    public void RefreshLMsgIP(){
        Log.v("TAGW", "MGetUdp::RefreshLMsgIP @" + Here.At());
        synchronized (LMsgIP) {
            // Clearing before sending means the list refills only from replies to this request.
            LMsgIP.clear();
        }
        try {
            Calendar cal = Calendar.getInstance();

            int Y = cal.get(Calendar.YEAR);
            int Mn = cal.get(Calendar.MONTH)+1;//Уму непостижимо Calendar.JANUARY==0
            int D = cal.get(Calendar.DATE);
            int WD = cal.get(Calendar.DAY_OF_WEEK);//Воскресенье - 1, Понедельник - 2
            int H = cal.get(Calendar.HOUR_OF_DAY);
            int M = cal.get(Calendar.MINUTE);
            int S = cal.get(Calendar.SECOND)+1;
            // The time fields are written as plain unpadded numbers, so minute 5 appears as "M":5.
            String sU = "{\"Command\":\"RefreshUDP\","+
                    "\"VerUdp\":20170822, "+
                    "\"TimeL\":{\"Y\":"+Y+
                    ",\"Mn\":"+Mn+
                    ",\"D\":"+D+
                    ",\"WD\":"+WD+
                    ",\"H\":"+H+
                    ",\"M\":"+M+
                    ",\"S\":"+S+"}}";
            // A send failure is only logged, and the emptied list is still reported below.
            udp.send(sU);
        } catch (IOException e) {

            Log.v("TAGW","catch @" + Here.At());

        }
        // Message 1 here tells the screen the list was just cleared.
        H.sendEmptyMessage(1);
        bNeedRefreshLMsgIP=false;
    }
}//class MGetUdp extends Thread{
