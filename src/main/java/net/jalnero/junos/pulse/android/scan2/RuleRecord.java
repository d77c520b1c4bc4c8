package net.jalnero.junos.pulse.android.scan2;

/**
 * A file detection: the file (malwareId), the name of the virus found in it (version), the
 * rule's description (expression), and the file's fingerprint (time and size) when it was scanned.
 */
public final class RuleRecord {

    private String malwareId;
    private String version;
    private String expression;
    private long lastModified;
    private long fileLength;
    private boolean reported;

    public String getMalwareId() {
        return malwareId;
    }

    public void setMalwareId(String malwareId) {
        this.malwareId = malwareId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    /** Marks a detection that was recorded before, so it is not reported again. */
    public void markReported() {
        reported = true;
    }
}
