/*
 * Parameter keys; name() becomes the key in an event's map and Firebase bundle.
 */
package org.velrolia.meteor.analytics;

public enum Param {
    zoom_level,
    setting_name,
    setting_value,
    done_by,
    permission_result,
    from
}
