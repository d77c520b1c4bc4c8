/*
 * Holds a record's fixed name and description plus a code and status; the public constructor
 * delegates to the private one, which starts the code at 0.
 */
package net.jalnero.junos.pulse.android.filetype;

/* A named record with a description, a numeric code and a status ("na" until set). */
public final class TypeRecord {
    private final String name;
    private int code;
    private String description;
    private String status;

    private TypeRecord(String name, String description) {
        this.name = name;
        this.code = 0;
        this.description = description;
        this.status = "na";
    }

    /**
     * The byte argument is never read; it only gives this public constructor a signature distinct
     * from the private two-argument one.
     */
    public TypeRecord(String name, String description, byte ignored) {
        this(name, description);
    }

    private void setCode(int code) {
        this.code = code;
    }

    private void setStatus(String status) {
        this.status = status;
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }

    public final String getStatus() {
        return status;
    }

    public final int getCode() {
        return code;
    }
}
