/*
 * Collects one order's fields through chainable setters and turns them into the pay page's ordered
 * string map, which toString reuses. Fields default to empty strings and the two ints to zero, so
 * an unset field is still sent, as "" or "0".
 */
package com.talvavia.sdk.witgame.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A game's order, as the pay page receives it.
 */
public class PayParams implements Serializable {

    private String token = "";
    private String model = "";
    private String cpId = "";
    private String gameId = "";
    private String cpOrder = "";
    private String goodsName = "";
    /**
     * The fee is kept as an int and becomes text only in getFee and toMap; for example, fee 600 is
     * sent as "600".
     */
    private int fee;
    private int timestamp;
    private String roleId = "";
    private String serverId = "";
    private String sign = "";
    private String ext = "";

    /**
     * The pay page's query parameters.
     */
    public Map<String, String> toMap() {
        // LinkedHashMap keeps insertion order, so the map iterates from token to sign, with sign
        // coming after ext. The keys differ from the field names: for example, cpOrder goes under
        // cporder and roleId under cp_role_id.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("token", token);
        map.put("model", model);
        map.put("cpid", cpId);
        map.put("gameid", gameId);
        map.put("cporder", cpOrder);
        map.put("goodsname", goodsName);
        // getFee is used here so the amount is written exactly as callers of getFee see it.
        map.put("fee", getFee());
        map.put("timestamp", String.valueOf(timestamp));
        map.put("cp_role_id", roleId);
        map.put("cp_server_id", serverId);
        map.put("ext", ext);
        map.put("sign", sign);
        return map;
    }

    public PayParams setToken(String token) {
        this.token = token;
        return this;
    }

    public PayParams setModel(String model) {
        this.model = model;
        return this;
    }

    public PayParams setCpId(String cpId) {
        this.cpId = cpId;
        return this;
    }

    public PayParams setGameId(String gameId) {
        this.gameId = gameId;
        return this;
    }

    public String getCpOrder() {
        return cpOrder;
    }

    public PayParams setCpOrder(String cpOrder) {
        this.cpOrder = cpOrder;
        return this;
    }

    public PayParams setGoodsName(String goodsName) {
        this.goodsName = goodsName;
        return this;
    }

    public String getFee() {
        return String.valueOf(fee);
    }

    public PayParams setFee(int fee) {
        this.fee = fee;
        return this;
    }

    public PayParams setTimestamp(int timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public PayParams setRoleId(String roleId) {
        this.roleId = roleId;
        return this;
    }

    public PayParams setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public PayParams setSign(String sign) {
        this.sign = sign;
        return this;
    }

    public String getExt() {
        return ext;
    }

    public PayParams setExt(String ext) {
        this.ext = ext;
        return this;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
