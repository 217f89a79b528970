package com.talvavia.sdk.witgame.data.store;

/**
 * Everything the SDK keeps on the device: accounts, cookies, bytes, two float and two int slots
 * (the float window's position) and one flag (the float window's hide tip was shown).
 */
public interface DataGateway extends AccountStore, CookieStore, BytesStore {

    void saveFloatX(float value);

    void setPrimaryInt(int value);

    float getFloatX(float def);

    int getPrimaryInt(int def);

    void saveFloatY(float value);

    void setSecondaryInt(int value);

    float getFloatY(float def);

    int getSecondaryInt(int def);

    void setHideTipShown(boolean shown);

    boolean isHideTipShown();
}
