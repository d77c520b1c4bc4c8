/*
 * Holds a schedule entry's timestamp, location, several descriptive strings and a growing list of
 * participants. Only timestamp and location have public setters, and only location has a public
 * getter; summary, status, organizer, category and priority are reached only through private
 * accessors. Participants can be added one at a time or in bulk, but this class offers no way to
 * remove them.
 */
package net.jalnero.junos.pulse.android.backup.model;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public final class Schedule {
    private Long timestamp;
    private String summary;
    private String location;
    private String status;
    private String organizer;
    private String category;
    private String priority;
    /**
     * The field is final and outside readers get only a read-only view, so its contents change
     * only through the two add methods.
     */
    private final List<Participant> participants = new Vector<Participant>();

    @SuppressWarnings("unused")
    private void setSummary(String summary2) {
        summary = summary2;
    }

    @SuppressWarnings("unused")
    private Long getTimestamp() {
        return timestamp;
    }

    @SuppressWarnings("unused")
    private void setOrganizer(String organizer2) {
        organizer = organizer2;
    }

    @SuppressWarnings("unused")
    private String getSummary() {
        return summary;
    }

    @SuppressWarnings("unused")
    private void setStatus(String status2) {
        status = status2;
    }

    @SuppressWarnings("unused")
    private String getOrganizer() {
        return organizer;
    }

    @SuppressWarnings("unused")
    private void setCategory(String category2) {
        category = category2;
    }

    @SuppressWarnings("unused")
    private String getStatus() {
        return status;
    }

    @SuppressWarnings("unused")
    private void setPriority(String priority2) {
        priority = priority2;
    }

    @SuppressWarnings("unused")
    private String getCategory() {
        return category;
    }

    @SuppressWarnings("unused")
    private String getPriority() {
        return priority;
    }

    public final List<Participant> getParticipants() {
        // Returns a read-only view rather than a copy, so later additions show through it, and any
        // attempt to modify it throws UnsupportedOperationException.
        return Collections.unmodifiableList(participants);
    }

    public final void setTimestamp(Long timestamp2) {
        timestamp = timestamp2;
    }

    public final void setLocation(String location2) {
        location = location2;
    }

    public final void addParticipants(Collection participants2) {
        // Appends the collection's elements in its iteration order; a null collection makes addAll
        // throw NullPointerException.
        participants.addAll(participants2);
    }

    public final void addParticipant(Participant participant) {
        participants.add(participant);
    }

    public final String getLocation() {
        return location;
    }
}
