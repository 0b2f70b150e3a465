package com.draravan.cfpapp.activities;

/**
 * Implemented by screens that must redraw titles and drawables when title or color overrides change.
 */
public interface OverrideListenerInterface {
    void updateTitleTextViews();
    void updateDrawablesColors();
}
