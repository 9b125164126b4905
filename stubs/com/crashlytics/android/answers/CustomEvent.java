/*
 * Stand-in for Crashlytics Answers' custom event (analytics, not served here): it holds the
 * event's name for Answers.logCustom.
 */
package com.crashlytics.android.answers;

public class CustomEvent {

    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
