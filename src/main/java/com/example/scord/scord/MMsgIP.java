package com.example.scord.scord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Разобранные строки для вывода в список
 * т.е. пока что Msg наоборот развалился на составляющие
 */
class MMsgIP {
    /**
     * sID stays "" when the message lacks Data.0.ID. The other fields are filled later by
     * ActivityLEsp.MakeLEsp.
     */
    MMsgIP(String sMsg_, String IP_){
        sMsg = sMsg_;
        sIP = IP_;
        try {
            sID = new JSONObject(sMsg).getJSONObject("Data").getJSONObject("0").getString("ID");
        } catch (JSONException e) {
        }
    }
    String sMsg;
    String sIP;
    String sID = "";
    String AquaName = "";
    String CloneName = "";
    String Name = "";
    int bTabLight = 0;
    int bTabTimer = 0;
    int bTabTemperature = 0;
}//class MMsgIP {
