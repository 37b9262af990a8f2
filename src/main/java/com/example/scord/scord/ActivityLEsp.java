/*
 * Lists the discovered devices in an ExpandableListView, grouped by AquaName, and opens the
 * matching control page for a tapped device. It binds to and starts MServiceUdp. Once the service
 * connects, and on every BrScordName broadcast with ListEspChange, MakeLEsp takes the service's
 * shared message list. It parses each JSON reply into its MMsgIP entry and rebuilds the whole
 * adapter. The refresh button asks the service for a new network poll that skips the time limit.
 */
package com.example.scord.scord;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLEsp extends AppCompatActivity{
    /**
     * The action string is shared with MServiceUdp, whose handler broadcasts it with
     * ListEspChange=true whenever MGetUdp reports a list change.
     */
    public static final String BrScordName = "ru.scord.develop";
    BroadcastReceiver BrReceiverScord;
    Intent IntentSrv;
    ServiceConnection SrvConn;
    MServiceUdp SrvUdp;
    /**
     * The extra makes the service's onStartCommand call RefreshLMsgIP(true), so the 5-second
     * minimum gap between polls is bypassed.
     */
    public void onClickRefresh(View v) {
        startService(new Intent(this, MServiceUdp.class)
                .putExtra("RefreshLMsgIP", true));
    }
    //-------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("TAGW","onCreate Activite ActivityLEsp @" + Here.At());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_esp);
        elvMain = findViewById(R.id.elvMain);
        elvMain.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                Log.v("TAGW", "itemClick: groupPosition = " + groupPosition +
                        ", childPosition = " + childPosition + ", id = "
                        + id + " @" + Here.At());
                // childData is built with the same group and child order as the adapter, so the
                // two positions address the map behind the tapped row.
                String IP = childData.get(groupPosition).get(childPosition).get("IP");
                String AquaName = childData.get(groupPosition).get(childPosition).get("AquaName");
                String Name = childData.get(groupPosition).get(childPosition).get("Name");
                // The page is chosen by priority: TabLight wins, then TabTimer, then
                // TabTemperature, with this PWM page used when all three are "0". For example,
                // TabLight "0", TabTimer "1" and TabTemperature "1" give MTimer.htm.
                String Html = "MPWMChanel.htm";
                if(childData.get(groupPosition).get(childPosition).get("TabLight").compareTo("0") != 0){
                    Html ="MLight.htm";
                }else if(childData.get(groupPosition).get(childPosition).get("TabTimer").compareTo("0") != 0){
                    Html ="MTimer.htm";
                }else if(childData.get(groupPosition).get(childPosition).get("TabTemperature").compareTo("0") != 0){
                    Html ="MTemperature.htm";
                }
                Log.v("TAGW","IP="+IP +" @" + Here.At());
                Log.v("TAGW","AquaName="+AquaName +" @" + Here.At());
                Log.v("TAGW","Name="+Name +" @" + Here.At());
                Intent intent = new Intent(ActivityLEsp.this, ActivityBrowser.class);
                intent.putExtra("IP", IP);
                intent.putExtra("AquaName", AquaName);
                intent.putExtra("Name", Name);
                intent.putExtra("Html", Html);
                startActivity(intent);
                // Returning false reports the click as not consumed.
                return false;
            }
        });

        //-------------------------------------------------------------------------
        BrReceiverScord = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v("TAGW","LMsgIP changed @" + Here.At());
                // Only broadcasts carrying ListEspChange=true rebuild the list, and any other
                // broadcast on this action is ignored.
                if(intent.getBooleanExtra("ListEspChange", false)){
                    MakeLEsp();
                }

            }
        };

        // The receiver is registered here and removed in onDestroy, so the list follows service
        // changes only while this activity exists.
        registerReceiver(BrReceiverScord, new IntentFilter(BrScordName));

        IntentSrv = new Intent(this, MServiceUdp.class);
        SrvConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder Binder) {
                // The cast holds because MServiceUdp.onBind returns its MBinder. The list is built
                // as soon as the service can be reached, without waiting for a change broadcast.
                SrvUdp = ((MServiceUdp.MBinder) Binder).getService();
                MakeLEsp();
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // Flag 0 means binding alone does not create the service. The startService call that
        // follows creates it, and the connection then completes.
        bindService(IntentSrv, SrvConn, 0);
        startService(IntentSrv);
    }

    /**
     * Блок элементов для хранения в списке
     */
    ArrayList<Map<String, String>> groupData;
    /**
     * Filled and read only inside the click handler and MakeLEsp, which hold groupData as one map
     * per distinct AquaName under key groupName.
     */
    ArrayList<Map<String, String>> childDataItem;
    /**
     * Holds one list per group, in the same order as groupData, each holding one map per device
     * with AquaName, Name, IP, ShowName and the three Tab flags as strings.
     */
    ArrayList<ArrayList<Map<String, String>>> childData;
    /**
     * A scratch map reused while filling both group and child lists.
     */
    Map<String, String> m;
    ExpandableListView elvMain;
    /**
     * Runs on the main thread, from the service connection and from the broadcast receiver. Each
     * call discards the previous lists and adapter and rebuilds them from the service's current
     * message list.
     */
    public void MakeLEsp(){
        ArrayList<MMsgIP> LMsgIP = null;
        // Until the service connects SrvUdp is null, and the method then does nothing.
        if(SrvUdp != null) {
            LMsgIP = SrvUdp.GetLMsgIP();
        }
        if(LMsgIP != null){
            Log.v("TAGW", "+++++++++++++++++++++++++");
            ArrayList<String> LAquaName = new ArrayList<String>();
            // Parsing writes into the shared MMsgIP objects, so it holds the list's own lock,
            // which MGetUdp also takes when adding or updating entries.
            synchronized (LMsgIP) {
                // Each message is parsed on its own. One that lacks a field gets AquaName "", the
                // value of one not yet parsed, so it joins no group, and the rest are still parsed.
                for (int k = 0; k < LMsgIP.size(); k++) {
                    try {
                        Log.v("TAGW", "LMsgIP.sIP=" + LMsgIP.get(k).sIP + " @" + Here.At());
                        Log.v("TAGW", "LMsgIP.sMsg=" + LMsgIP.get(k).sMsg + " @" + Here.At());
                        JSONObject JO = new JSONObject(LMsgIP.get(k).sMsg);
                        // The expected reply shape is
                        // {"Data":{"0":{"AquaName":..,"CloneName":..,"Name":..,"TabLight":n,"TabTimer":n,"TabTemperature":n}}}.
                        // Fields are set one by one, so an exception can leave earlier ones from
                        // this message already set.
                        LMsgIP.get(k).AquaName = JO.getJSONObject("Data").getJSONObject("0").getString("AquaName");
                        LMsgIP.get(k).CloneName = JO.getJSONObject("Data").getJSONObject("0").getString("CloneName");
                        LMsgIP.get(k).Name = JO.getJSONObject("Data").getJSONObject("0").getString("Name");
                        LMsgIP.get(k).bTabLight = JO.getJSONObject("Data").getJSONObject("0").getInt("TabLight");
                        LMsgIP.get(k).bTabTimer = JO.getJSONObject("Data").getJSONObject("0").getInt("TabTimer");
                        LMsgIP.get(k).bTabTemperature = JO.getJSONObject("Data").getJSONObject("0").getInt("TabTemperature");
                        LAquaName.add(LMsgIP.get(k).AquaName);
                        Log.v("TAGW", "-----");
                    } catch (JSONException e) {
                        LMsgIP.get(k).AquaName = "";
                        Log.v("TAGW", "catch @" + Here.At());
                    }
                }
            }//synchronized (LMsgIP) {
            Log.v("TAGW", "-------------------------");
            // сортируем и убираем повторы
            Collections.sort(LAquaName);
            // After sorting, equal names are adjacent. Removing at i and stepping i back compares
            // the same predecessor again. For example, ["A","A","A","B"] loses index 1, then index
            // 1 again, ending as ["A","B"].
            for(int i=1; i<LAquaName.size();i++){
                if(LAquaName.get(i).compareTo(LAquaName.get(i-1)) == 0){
                    LAquaName.remove(i);
                    i--;
                }
            }//for
            for(String s : LAquaName) {
                Log.v("TAGW", s);
            }
            Log.v("TAGW", "-------------------------");
            /**
             * Создаем коллекцию для коллекции групп
             */
            groupData = new ArrayList<>();
            String[] groupFrom;
            int[] groupTo;
            /**
             * Заполняем список групп данными
             */
            for (String group : LAquaName) {
                // заполняем список аттрибутов для каждой группы
                m = new HashMap<String, String>();
                m.put("groupName", group);
                groupData.add(m);
            }
            // список аттрибутов групп для чтения
            groupFrom = new String[]{"groupName"};
            // список ID view-элементов, в которые будет помещены аттрибуты групп
            groupTo = new int[]{android.R.id.text1};
             /**
             * Создаем коллекцию для коллекции дочерних элементов
             */
            // коллекция дочерних элементов
            childData = new ArrayList<>();

            // There is one empty child list per distinct name, so childData index iA belongs to
            // the group at LAquaName index iA.
            for(int i=0; i<LAquaName.size(); i++) {
                        childData.add(new ArrayList<Map<String, String>>());
            }//


            // This is a second pass over the list: each message goes into the first group whose
            // name equals its AquaName. The names are unique after deduplication, so break stops
            // after the only possible match.
            synchronized (LMsgIP) {
                for (int iM = 0; iM < LMsgIP.size(); iM++) {
                    int iA = 0;
                    while (iA < LAquaName.size()) {
                        if (LMsgIP.get(iM).AquaName.compareTo(LAquaName.get(iA)) == 0) {
                            // заполняем список аттрибутов для каждого элемента
                            m = new HashMap<String, String>();
                            m.put("AquaName", LMsgIP.get(iM).AquaName);
                            m.put("Name", LMsgIP.get(iM).Name);
                            m.put("IP", LMsgIP.get(iM).sIP);
                            m.put("ShowName", LMsgIP.get(iM).Name + " (" + LMsgIP.get(iM).sIP + ")");
                            m.put("TabLight", Integer.toString(LMsgIP.get(iM).bTabLight));
                            m.put("TabTimer", Integer.toString(LMsgIP.get(iM).bTabTimer));
                            m.put("TabTemperature", Integer.toString(LMsgIP.get(iM).bTabTemperature));
                            childData.get(iA).add(m);
                            break;
                        }
                        iA++;
                    }
                }
            }//synchronized (LMsgIP){

            // список аттрибутов элементов для чтения
            String childFrom[] = new String[] {"ShowName"};
            // список ID view-элементов, в которые будет помещены аттрибуты
            // элементов
            int childTo[] = new int[] { android.R.id.text1 };
            // Groups show groupName and children show ShowName, each in the single text1 view of
            // the stock one-line layouts.
            SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
                    this, groupData,
                    android.R.layout.simple_expandable_list_item_1, groupFrom,
                    groupTo, childData, android.R.layout.simple_list_item_1,
                    childFrom, childTo);
            elvMain = findViewById(R.id.elvMain);
            elvMain.setAdapter(adapter);
            // Every group is expanded after each rebuild, because a new adapter starts with all
            // groups collapsed.
            for(int i=0; i<LAquaName.size(); i++) {
                elvMain.expandGroup(i);
            }
        }
    }//public void MakeLEsp(){
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Nothing is kept across a configuration change, and the recreated activity binds and
        // builds the list again in onCreate.
        return null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This undoes the registration and binding made in onCreate. The service keeps running
        // afterwards because it was also started with startService.
        unregisterReceiver(BrReceiverScord);
        unbindService(SrvConn);
    }
}
