/*
 * Gathers a game role's details through chainable setters and turns them into the upload's string
 * parameters; toString prints that same map. Every string field starts empty and the timestamp
 * starts at zero, so unset values go out as "" and "0".
 */
package com.talvavia.sdk.witgame.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * A game role, as uploaded to the platform.
 */
public class RoleData {

    private String cpId = "";
    private String gameId = "";
    private String token = "";
    private String roleId = "";
    private String roleName = "";
    private String level = "";
    private String vip = "";
    private String serverId = "";
    private String serverName = "";
    private String ext = "";
    /**
     * Held as an int and written with String.valueOf under the key timestamp.
     */
    private int timesTamp;
    private String sign = "";

    /**
     * The upload's parameters, in a new map the caller may change.
     */
    public Map<String, String> toParamsMap() {
        // A HashMap gives no fixed order, so a caller that needs the parameters in a set order
        // must order them itself. The keys differ from the field names: for example, roleName goes
        // under rolename and serverId under serverid.
        Map<String, String> map = new HashMap<>();
        map.put("cpid", cpId);
        map.put("gameid", gameId);
        map.put("token", token);
        map.put("roleid", roleId);
        map.put("rolename", roleName);
        map.put("level", level);
        map.put("vip", vip);
        map.put("serverid", serverId);
        map.put("servername", serverName);
        map.put("ext", ext);
        // The setter is setTimesTamp, but the key is timestamp; for example, 1700 becomes "1700".
        map.put("timestamp", String.valueOf(timesTamp));
        map.put("sign", sign);
        return map;
    }

    public RoleData setCpId(String cpId) {
        this.cpId = cpId;
        return this;
    }

    public RoleData setGameId(String gameId) {
        this.gameId = gameId;
        return this;
    }

    public RoleData setToken(String token) {
        this.token = token;
        return this;
    }

    public RoleData setRoleId(String roleId) {
        this.roleId = roleId;
        return this;
    }

    public RoleData setRoleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    public String getLevel() {
        return level;
    }

    public RoleData setLevel(String level) {
        this.level = level;
        return this;
    }

    public RoleData setVip(String vip) {
        this.vip = vip;
        return this;
    }

    public RoleData setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public RoleData setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public String getExt() {
        return ext;
    }

    public RoleData setExt(String ext) {
        this.ext = ext;
        return this;
    }

    public RoleData setTimesTamp(int timesTamp) {
        this.timesTamp = timesTamp;
        return this;
    }

    public RoleData setSign(String sign) {
        this.sign = sign;
        return this;
    }

    @Override
    public String toString() {
        // A fresh map is built on each call, so the printed order carries no meaning.
        return toParamsMap().toString();
    }
}
