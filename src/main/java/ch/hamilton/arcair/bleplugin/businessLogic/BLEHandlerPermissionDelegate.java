/*
 * Single callback, set through BLEHandler.setPermissionDelegate, that receives the permissions to
 * check together with a request code.
 */
package ch.hamilton.arcair.bleplugin.businessLogic;

public interface BLEHandlerPermissionDelegate {
    void bleHandlerPermissionCheckPermission(final String[] permissions, final int requestCode);
}
