/*
 * Carries one permission's name, status and message as a Parcelable. The status starts as denied
 * and the message as empty until the chained setters change them.
 */
package com.talvavia.sdk.witgame.common.entity;

import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One permission, its status (PackageManager's PERMISSION_GRANTED or a denial, 3 when the name is
 * unknown) and a message about it.
 */
public class CRPermission implements Parcelable {

    private final String name;
    private int status = PackageManager.PERMISSION_DENIED;
    private String message = "";

    public CRPermission(String name) {
        this.name = name;
    }

    /**
     * Reads name, status and message in the order writeToParcel writes them; changing either side
     * alone would shift every later field.
     */
    protected CRPermission(Parcel in) {
        name = in.readString();
        status = in.readInt();
        message = in.readString();
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns this, so status and message can be set in one chain.
     */
    public CRPermission setStatus(int status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public CRPermission setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(status);
        dest.writeString(message);
    }

    /**
     * Required by Parcelable to rebuild single instances and arrays of them from a Parcel.
     */
    public static final Creator<CRPermission> CREATOR = new Creator<CRPermission>() {
        @Override
        public CRPermission createFromParcel(Parcel in) {
            return new CRPermission(in);
        }

        @Override
        public CRPermission[] newArray(int size) {
            return new CRPermission[size];
        }
    };

    @Override
    public String toString() {
        return "CRPermission{name='" + name + "', status=" + status + ", message='" + message + "'}";
    }
}
