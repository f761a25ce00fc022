/*
 * Declares the answer handler for PermissionManager's requests.
 */
package com.hg.coreframework;

/**
 * The system's answer to PermissionManager.requestPermissionsWithExplanation: one result per
 * permission, true when granted.
 */
public interface IPermissionCallback
{
    /**
     * results[i] answers permissions[i].
     */
    void handle(int requestCode, String[] permissions, boolean[] results);
}
