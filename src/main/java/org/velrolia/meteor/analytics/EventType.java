/*
 * Event types; each constant's name() is the logged event name and the suffix of its once-marker
 * key.
 */
package org.velrolia.meteor.analytics;

public enum EventType {
    open,
    first_open,
    permission_result_location,
    click_settings,
    click_my_location,
    click_my_location_long,
    open_about,
    click_feedback,
    click_animate,
    click_animate_long,
    click_slider,
    click_logo,
    click_time,
    zoom_clicked,
    open_widget_settings,
    setting_changed,
    widget_add,
    widget_remove

}
