/*
 * Gathers a game's account and role facts, set one at a time through setters, as optional strings
 * plus one nested JSON extra. getJSONObject turns them into a JSONObject. Fields that were never
 * set stay null, and putOpt skips them, so the object holds only the keys that were given.
 */
package com.melrodor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's account and role data that putAcctData hands to the page.
 */
public class ICC_AcctData {

    private String balance;
    private String created;
    /**
     * The only field that is not a string. It is nested as it is under "extra", so its own keys
     * stay one level down in the output.
     */
    private JSONObject extra;
    private String id;
    private String lv;
    private String partyId;
    private String partyName;
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    private String vip;

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setExtra(JSONObject extra) {
        this.extra = extra;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLv(String lv) {
        this.lv = lv;
    }

    public void setPartyId(String partyId) {
        this.partyId = partyId;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    /**
     * Unset fields are left out.
     */
    public JSONObject getJSONObject() throws JSONException {
        // putOpt skips only null values, so an empty string is still written. For example, an
        // instance whose only call was setServerName("S1") yields {"serverName":"S1"}.
        JSONObject json = new JSONObject();
        json.putOpt("balance", balance);
        json.putOpt("created", created);
        json.putOpt("extra", extra);
        json.putOpt("id", id);
        json.putOpt("lv", lv);
        json.putOpt("partyId", partyId);
        json.putOpt("partyName", partyName);
        json.putOpt("roleId", roleId);
        json.putOpt("roleName", roleName);
        json.putOpt("serverId", serverId);
        json.putOpt("serverName", serverName);
        json.putOpt("vip", vip);
        return json;
    }
}
