/*
 * Mutable record of one schedule participant: boxed id and sequence numbers, a required flag, and
 * contact and address strings, each with a plain getter and setter. The email can be set publicly
 * but is read only through a private getter. Nothing is validated, so any string or id may be
 * null, and required stays false until setRequired is called.
 */
package net.jalnero.junos.pulse.android.backup.model;

public final class Participant {
    private boolean required = false;
    /**
     * Boxed Long, so the entity id and the sequence number stay null until set instead of
     * defaulting to 0.
     */
    private Long entityId;
    private Long sequenceNumber;
    private String email;
    private String name;
    private String role;
    private String phone;
    private String fax;
    private String url;
    private String address;
    private String city;
    private String region;
    private String zip;

    @SuppressWarnings("unused")
    private String getEmail() {
        return email;
    }

    public final Long getEntityId() {
        return entityId;
    }

    public final void setEntityId(Long entityId2) {
        entityId = entityId2;
    }

    public final void setEmail(String email2) {
        email = email2;
    }

    public final void setRequired(boolean required2) {
        required = required2;
    }

    public final Long getSequenceNumber() {
        return sequenceNumber;
    }

    public final void setSequenceNumber(Long sequenceNumber2) {
        sequenceNumber = sequenceNumber2;
    }

    public final void setName(String name2) {
        name = name2;
    }

    public final String getName() {
        return name;
    }

    public final void setRole(String role2) {
        role = role2;
    }

    public final String getRole() {
        return role;
    }

    public final void setPhone(String phone2) {
        phone = phone2;
    }

    public final String getPhone() {
        return phone;
    }

    public final void setFax(String fax2) {
        fax = fax2;
    }

    public final String getFax() {
        return fax;
    }

    public final void setUrl(String url2) {
        url = url2;
    }

    public final String getUrl() {
        return url;
    }

    public final void setAddress(String address2) {
        address = address2;
    }

    public final String getAddress() {
        return address;
    }

    public final void setCity(String city2) {
        city = city2;
    }

    public final String getCity() {
        return city;
    }

    public final void setRegion(String region2) {
        region = region2;
    }

    public final String getRegion() {
        return region;
    }

    public final void setZip(String zip2) {
        zip = zip2;
    }

    public final String getZip() {
        return zip;
    }

    public final boolean isRequired() {
        return required;
    }
}
