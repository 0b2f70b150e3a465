package com.draravan.cfpapp.eventbusevents;

/**
 * Creates an event that is propagated whenever the active fair accessors are updated.
 */
public class ActiveFairAccessorUpdateEvent {
}
