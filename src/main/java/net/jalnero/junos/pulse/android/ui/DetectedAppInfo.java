package net.jalnero.junos.pulse.android.ui;

import android.graphics.drawable.Drawable;

/**
 * One row of the detections and allowed lists: the app's icon and label, its package (or the
 * file's path), the detection text and type, and the reminder set for it (-1 for none).
 */
final class DetectedAppInfo {
    final Drawable icon;
    final String name;
    final String packageName;
    final String description;
    final int detectionType;
    final long reminder;

    DetectedAppInfo(Drawable icon, String name, String packageName, String description,
            int detectionType, long reminder) {
        this.icon = icon;
        this.name = name;
        this.packageName = packageName;
        this.description = description;
        this.detectionType = detectionType;
        this.reminder = reminder;
    }
}
