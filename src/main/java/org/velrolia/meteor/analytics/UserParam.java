/*
 * A key set separate from Param; the Analytics send methods take Param keys only.
 */
package org.velrolia.meteor.analytics;

public enum UserParam {
    uses_widget,
    granted_location
}
