package ca.dalvenia.teleporte.service.interfaces;

import ca.dalvenia.teleporte.service.WorkSession;

/**
 * A common interface to represent a custom work session event.
 */
public interface WorkSessionEvent
{
    public String getEventMembershipId();
    /**
     * Adds this event's details onto the given work session.
     */
    public void decorate(WorkSession session);
}
