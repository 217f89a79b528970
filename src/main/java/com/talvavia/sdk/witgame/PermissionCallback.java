package com.talvavia.sdk.witgame;

import com.talvavia.sdk.witgame.common.entity.CRPermission;

/**
 * Receives the results of a permission request made through PermissionActivity.
 */
public interface PermissionCallback {
    void onRequestPermissionsResult(int requestCode, CRPermission[] permissions);
}
