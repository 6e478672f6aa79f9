/*
 * Callback that fills the list Analytics passes in with any number of events to post.
 */
package org.velrolia.meteor.analytics;

import java.util.List;

public interface EventProvider {
    void createEvents(List<Event> events);
}
