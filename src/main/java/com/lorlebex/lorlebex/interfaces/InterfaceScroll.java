package com.lorlebex.lorlebex.interfaces;

/**
 * Implemented by the activity hosting feed fragments, which hides its status bar while the user
 * scrolls down a feed and shows it again on scrolling up.
 */
public interface InterfaceScroll {
    void onScrollUp();
    void onScrollDown();
}
