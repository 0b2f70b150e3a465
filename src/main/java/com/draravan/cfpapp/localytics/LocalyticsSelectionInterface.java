/*
 * Declares one no-argument method, logLocalyticsEvents, for implementing classes to provide.
 */
package com.draravan.cfpapp.localytics;

public interface LocalyticsSelectionInterface {

    void logLocalyticsEvents();
}
