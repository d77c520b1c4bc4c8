/*
 * Holds one attachment's size, file name, MIME type and URI, all set by the constructor. After
 * construction, only the MIME type and URI have public setters; size and file name can be read but
 * are changed only through private setters.
 */
package net.jalnero.junos.pulse.android.backup.model;

public final class Attachment {
    String uri;
    int size;
    String fileName;
    String mimeType;

    /**
     * The arguments come in the order size, file name, MIME type, URI, which differs from the
     * order the fields are declared in.
     */
    public Attachment(int attachmentSize, String attachmentFileName, String attachmentMimeType, String attachmentUri) {
        size = attachmentSize;
        fileName = attachmentFileName;
        mimeType = attachmentMimeType;
        uri = attachmentUri;
    }

    @SuppressWarnings("unused")
    private void setSize(int size2) {
        size = size2;
    }

    @SuppressWarnings("unused")
    private void setFileName(String fileName2) {
        fileName = fileName2;
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final void setMimeType(String mimeType2) {
        mimeType = mimeType2;
    }

    public final String getUri() {
        return uri;
    }

    public final void setUri(String uri2) {
        uri = uri2;
    }

    public final int getSize() {
        return size;
    }

    public final String getFileName() {
        return fileName;
    }
}
