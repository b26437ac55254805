// Stand-in for iText 7's IEventHandler: receives document events.
package com.itextpdf.kernel.events;

public interface IEventHandler {
    void handleEvent(Event event);
}
