// Stand-in for iText 7's Event: an event with a type name.
package com.itextpdf.kernel.events;

public class Event {
    protected final String type;

    public Event(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
