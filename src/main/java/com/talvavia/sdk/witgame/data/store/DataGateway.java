package com.talvavia.sdk.witgame.data.store;

/**
 * Everything the SDK keeps on the device: accounts, cookies, bytes, two float and two int slots
 * (the float window's position) and one flag (the float window's hide tip was shown).
 */
public interface DataGateway extends AccountStore, CookieStore, BytesStore {

    void setPrimaryFloat(float value);

    void setPrimaryInt(int value);

    float getPrimaryFloat(float def);

    int getPrimaryInt(int def);

    void setSecondaryFloat(float value);

    void setSecondaryInt(int value);

    float getSecondaryFloat(float def);

    int getSecondaryInt(int def);

    void setFlag(boolean e);

    boolean isFlag();
}
