/*
 * Holds one posted event: its text, its BaxiEventType and the source argument object, which is
 * null for connection events.
 */
package eu.quamera.baxi.paypoint.baxievents;

import java.util.EventObject;

public class BaxiEvent {

    public String message;
    public BaxiEventType type;
    public EventObject eventArgs;

    public BaxiEvent( String message, BaxiEventType type, EventObject eventArgs) {
        this.message = message;
        this.type = type;
        this.eventArgs = eventArgs;
    }


}
