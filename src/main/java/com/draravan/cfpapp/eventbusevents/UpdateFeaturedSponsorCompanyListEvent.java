package com.draravan.cfpapp.eventbusevents;

/**
 * This is a simple class whose job is to tell the application it is time to update the sponsor
 * state of companies.
 */
public class UpdateFeaturedSponsorCompanyListEvent {
}
