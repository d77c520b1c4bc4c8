/*
 * Holds one file's path, the scan root used as its display name, and its detected type, which
 * starts at 0.
 */
package net.jalnero.junos.pulse.android.filetype;

final class ScanTarget {

    final FileScanner owner;
    String path;
    String displayName;
    int type;

    ScanTarget(FileScanner owner, String path) {
        this.owner = owner;
        this.path = path;
        this.displayName = owner.scanRoot;
        this.type = 0;
    }

}
