// Stand-in for the USDK host, which is not rebuilt here (README, "Stand-ins"): an order as the
// host hands it to the channel plug-in.
package com.zenvoza.usdk.api;

public class PayParams {

    /** The order as the game's server made it for the channel (JSON). */
    private String serverPayData;
    private String ext1;

    public String getServerPayData() {
        return serverPayData;
    }

    public void setServerPayData(String serverPayData) {
        this.serverPayData = serverPayData;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }
}
