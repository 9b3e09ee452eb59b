/*
 * Holds a parsed DNS lookup reply. The "dns" JSON array is flattened into one comma-separated
 * string, and the "cli" field is kept as the user IP.
 */
package com.download.dns;

import android.text.TextUtils;

import com.framework.models.JsonModel;
import com.framework.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DnsInfo extends JsonModel {

    /**
     * Both values start empty, so the getters return "" rather than null before parsing.
     */
    private String dnsServers = "";
    private String userIp = "";

    protected DnsInfo() {
    }

    public String getDNS(){
        return dnsServers;
    }

    public String getUserIP(){
        return userIp;
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty whatever was parsed.
        return false;
    }

    @Override
    public void parse(JSONObject jsonObject) {
        JSONArray jsonArray = JsonUtils.getJSONArray("dns", jsonObject);
        if(jsonArray!=null){
            for(int i=0;i<jsonArray.length();i++){
                // A comma goes in only before the second and later entries: ["a","b"] becomes
                // "a,b". A second parse call keeps appending to the earlier text.
                if(!TextUtils.isEmpty(dnsServers)){
                    dnsServers +=",";
                }
                dnsServers +=JsonUtils.getString(i,jsonArray);
            }
        }
        userIp = JsonUtils.getString("cli",jsonObject);
    }

    @Override
    public void clear() {

    }
}
