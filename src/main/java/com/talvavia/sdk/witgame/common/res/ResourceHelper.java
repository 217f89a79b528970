package com.talvavia.sdk.witgame.common.res;

import android.content.Context;

/**
 * Finds the SDK's resources by name in the app's package, whatever their type.
 */
public class ResourceHelper {

    private static final String[] TYPES = {"layout", "id", "string", "drawable", "color", "array", "style", "dimen"};

    private final Context context;

    public ResourceHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The id of the first resource of that name, or 0 when there is none.
     */
    public int getId(String name) {
        for (String type : TYPES) {
            int id = context.getResources().getIdentifier(name, type, context.getPackageName());
            if (id != 0) {
                return id;
            }
        }
        return 0;
    }
}
