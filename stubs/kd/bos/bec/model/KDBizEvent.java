// Stand-in for the host platform's business event.
package kd.bos.bec.model;

public class KDBizEvent {
    private final long eventId;

    public KDBizEvent(long eventId) {
        this.eventId = eventId;
    }

    public long getEventId() { return eventId; }
}
