package net.jalnero.junos.pulse.android.iam;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;
import java.util.Timer;
import java.util.Vector;

import net.jalnero.junos.pulse.android.util.Base642;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.NotificationHelper;

/**
 * Provides all access to the database table for IAM history: insertion, retrieval, marking as viewed and deletion of
 * messages.
 */
public final class InAppMessageDb {

    /**
     * -1 means unknown. 0 lets countUnviewed return without a query, so anything that adds an
     * unviewed row must raise this value.
     */
    private static volatile int unviewedCount = -1;
    /**
     * Expiry time in milliseconds of the last timer scheduled, so the same expiry is not scheduled
     * twice.
     */
    private static volatile long scheduledExpiry = -1L;

    /**
     * Given a base64 string, this will return the decoded string. Note that it could also return the original string if
     * the decode operation failed for some reason.
     * 
     * @param base64
     *            - the original string
     * 
     * @return The decoded string on success. The original string on failure. null if passed null.
     */
    private static String decodeBase64(String base64) {
        // Empty and null input is returned unchanged. An empty decode result also keeps the
        // original text.
        if (!TextUtils.isEmpty(base64)) {
            try {
                byte[] base64InBytes = Base642.decode(base64);
                if (base64InBytes != null && base64InBytes.length > 0) {
                    // This uses the platform default charset to turn the bytes into a string.
                    base64 = new String(base64InBytes);
                }
            } catch (IllegalArgumentException e) {
                FileLogger.logError2("base64Decode exception: " + e + " for " + base64);
            }
        }

        return base64;
    }

    /**
     * This method parses the extras string received via the push mechanism and returns a structured message object to
     * be acted upon. It will set any missing values to empty strings.
     * 
     * @param extras
     *            - The '|' delimited extras string
     * @param timestamp
     *            - The timestamp of the message in seconds
     * 
     * @return An instance of a structured IAM message, or 'null' if the parsing failed.
     */
    public static InAppMessage parseCommand(String extras, String timestamp) {
        boolean parseError = false;

        String title = null;
        String htmlContent = null;
        String msg = null;
        String link = null;
        String leftButtonLabel = null;
        String leftButtonURL = null;
        String rightButtonLabel = null;
        String rightButtonURL = null;
        int ttl = 0;
        int leftButtontype = 0;
        int rightButtontype = 0;

        /*
         * Accepted formats: ttl|msg, ttl|msg|link, or
         * title|ttl|html|leftType,leftLabel[,leftUrl]|rightType,rightLabel[,rightUrl]
         */
        String[] tmp = extras.split("\\|");
        // Two parts give ttl|msg, for example "30|Hello" has a TTL of 30 minutes.
        if (tmp.length == 2) {
            ttl = parseInt(tmp[0].trim());
            msg = tmp[1].trim();
        } else if (tmp.length == 3) {
            ttl = parseInt(tmp[0].trim());
            msg = tmp[1].trim();
            link = tmp[2].trim();
        } else if (tmp.length >= 4) {
            title = tmp[0].trim();
            ttl = parseInt(tmp[1].trim());
            // html message is base64 encoded
            htmlContent = decodeBase64(tmp[2].trim());

            String[] sep = tmp[3].split(",");
            // A button part with fewer than two fields is ignored. It leaves type 0 and a null
            // label, and is not treated as an error.
            if (sep.length >= 2) {
                leftButtontype = parseInt(sep[0].trim());
                leftButtonLabel = sep[1].trim();
                if (sep.length >= 3) {
                    leftButtonURL = decodeBase64(sep[2].trim());
                }

                // Valid types are 0 to 5. Types 3, 4 and 5 also need a non-empty decoded URL.
                if ((leftButtontype < 0) || (leftButtontype >= 6)) {
                    parseError = true;
                } else if (((leftButtontype == 3) || (leftButtontype == 4) || (leftButtontype == 5))
                        && (TextUtils.isEmpty(leftButtonURL))) {
                    parseError = true;
                }
            }

            if (tmp.length >= 5) {
                String[] sep2 = tmp[4].split(",");
                if (sep2.length >= 2) {
                    rightButtontype = parseInt(sep2[0].trim());
                    rightButtonLabel = sep2[1].trim();
                    if (sep2.length >= 3) {
                        rightButtonURL = decodeBase64(sep2[2].trim());
                    }

                    if ((rightButtontype < 0) || (rightButtontype >= 6)) {
                        parseError = true;
                    } else if (((rightButtontype == 3) || (rightButtontype == 4) || (rightButtontype == 5))
                            && (TextUtils.isEmpty(rightButtonURL))) {
                        parseError = true;
                    }
                }
            } else {
                parseError = true;
            }
        } else {
            parseError = true;
        }

        InAppMessage message;
        if (!parseError) {
            message = new InAppMessage();
        } else {
            FileLogger.logError2("parseIAMCommandWithHTML invalid params=[" + extras + "]" + " length=" + tmp.length);
            return null;
        }

        // A numeric timestamp is required here. Long.valueOf throws NumberFormatException on any
        // other text, and that exception is not caught.
        if (ttl > 0) {
            long currTime = System.currentTimeMillis() / 1000;
            long msgTime = Long.valueOf(timestamp);
            long diff = 0;
            if (currTime > msgTime) {
                diff = currTime - msgTime;
            } else {
                diff = msgTime - currTime;
            }

            // a large clock difference is only logged, the message is still accepted
            if ((diff < 120) && (diff <= (ttl * 60L))) {
                // a good scenario - nothing to do
            } else {
                FileLogger.logError2("currTime=" + currTime + " vs msgTime=" + msgTime + " diff=" + diff);
            }
        }

        // Null parts fall back to the empty defaults because the setters ignore null.
        message.setTtl(ttl).setTitle(title).setMessage(msg).setLink(link).setHtmlContent(htmlContent)
                .setTimestamp(timestamp).setLeftButtonId(leftButtontype).setLeftButtonLabel(leftButtonLabel)
                .setLeftButtonUrl(leftButtonURL).setRightButtonId(rightButtontype)
                .setRightButtonLabel(rightButtonLabel).setRightButtonUrl(rightButtonURL);
        return message;
    }

    /** Remove all messages from the history */
    public final static void clearAll(Context c) {
        synchronized (DbHelper.lock) {
            SQLiteDatabase db = DbHelper.openWritable(c);
            if (db == null) {
                return;
            }
            db.delete("messageHistory", null, null);
            db.close();
        }
        // Skipping the count query is only valid because the table was just emptied.
        unviewedCount = 0;
        NotificationHelper.showInAppMessageNotification(c);
    }

    /** Delete the specific message from the history */
    public final static void deleteById(Context c, int id) {

        synchronized (DbHelper.lock) {
            SQLiteDatabase db = DbHelper.openWritable(c);
            if (db == null) {
                return;
            }
            db.delete("messageHistory", "_id = ?", new String[] { String.valueOf(id) });
            db.close();
        }
        NotificationHelper.showInAppMessageNotification(c);
    }

    /** Remove all messages with an expiry time before the passed timestamp */
    private final static void deleteExpired(Context c, long timestamp) {

        synchronized (DbHelper.lock) {
            SQLiteDatabase db = DbHelper.openWritable(c);
            if (db == null) {
                return;
            }
            // Expiry values are in milliseconds. Rows with TTL 0 hold Long.MAX_VALUE and are never
            // deleted.
            db.delete("messageHistory", "expire <= ?", new String[] { String.valueOf(timestamp) });
            db.close();
        }
        NotificationHelper.showInAppMessageNotification(c);
    }

    /**
     * This is a public method for adding a message to the database. Use this to insert an InAppMessage object from the
     * business logic layer. It forwards the request to the private insert method and then broadcasts the in-app
     * message intent.
     * 
     * @param c
     *            - The context from which this method was called
     * @param iam
     *            - An InAppMessage object populated with valid data
     */
    public final static void addMessage(Context c, InAppMessage iam) {
        // The message is stored before the broadcast, so receivers that query the history already
        // see it.
        insertMessage(c, iam);

        Intent intent = new Intent("net.jalnero.junos.pulse.android.IN_APP_MESSAGE");
        c.sendBroadcast(intent);
    }
    
    /**
     * Empty or non-numeric text gives 0 and is logged, so a bad TTL becomes "never expires".
     */
    private final static int parseInt(String value) {
        int result = 0;
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Integer.valueOf(value);
            } catch (NumberFormatException e) {
                FileLogger.logError2("parseIAMCommand ex=" + e + " str=" + value);
            }
        }
        return result;
    }

    /** Returns a list of current messages ordered newest to oldest */
    public final static List getMessages(Context c) {
        List iamlist = new Vector();

        Cursor cursor;

        // Milliseconds, the same unit as the expire column.
        long currentTime = System.currentTimeMillis();
        int numPruned = 0;

        synchronized (DbHelper.lock) {
            SQLiteDatabase db = DbHelper.openReadable(c);
            if (db == null) {
                return null;
            }

            // "id" holds the send timestamp, so this sorts newest first.
            cursor = db.query("messageHistory", null, null, null, null, null, "id DESC");
            while (cursor.moveToNext()) {
                // Expired rows are skipped here and deleted after the lock is released.
                // deleteExpired takes the same lock again.
                if (currentTime >= cursor.getLong(cursor.getColumnIndex("expire"))) {
                    numPruned++;
                    continue;
                }

                cursor.getInt(cursor.getColumnIndex("viewed"));

                InAppMessage message = new InAppMessage();
                message.setId(cursor.getInt(cursor.getColumnIndex(InAppMessage.KEY_ID)))
                        .setTtl(cursor.getInt(cursor.getColumnIndex("ttl")))
                        .setMessage(cursor.getString(cursor.getColumnIndex(InAppMessage.KEY_MESSAGE)))
                        .setLink(cursor.getString(cursor.getColumnIndex(InAppMessage.KEY_LINK)))
                        .setTimestamp(cursor.getString(cursor.getColumnIndex("id")))
                        .setViewed(cursor.getInt(cursor.getColumnIndex("viewed")) != 0)
                        .setTitle(cursor.getString(cursor.getColumnIndex(InAppMessage.KEY_TITLE)))
                        .setHtmlContent(cursor.getString(cursor.getColumnIndex("html")))
                        .setLeftButtonId(cursor.getInt(cursor.getColumnIndex("lbId")))
                        .setLeftButtonLabel(cursor.getString(cursor.getColumnIndex("lbLabel")))
                        .setLeftButtonUrl(cursor.getString(cursor.getColumnIndex("lbUrl")))
                        .setRightButtonId(cursor.getInt(cursor.getColumnIndex("rbId")))
                        .setRightButtonLabel(cursor.getString(cursor.getColumnIndex("rbLabel")))
                        .setRightButtonUrl(cursor.getString(cursor.getColumnIndex("rbUrl")));
                iamlist.add(message);
            }

            cursor.close();

            db.close();
        }

        // Both paths refresh the notification once, because deleteExpired also calls
        // showInAppMessageNotification.
        if (numPruned > 0) {
            FileLogger.logDebug("Deleting " + numPruned + " expired messages");
            deleteExpired(c, currentTime);
        } else {
            NotificationHelper.showInAppMessageNotification(c);
        }

        return iamlist;
    }

    /**
     * Marks whether we believe this message has been viewed or not. Useful in displaying a count of unviewed messages
     * on a notification for example.
     */
    public final static void markViewed(Context c, InAppMessage message) {
        synchronized (DbHelper.lock) {
            SQLiteDatabase db = DbHelper.openWritable(c);
            if (db == null) {
                return;
            }

            ContentValues cv = new ContentValues();
            cv.put("viewed", 1);
            db.update("messageHistory", cv, "_id = ?", new String[] { String.valueOf(message.getId()) });
            db.close();
        }
        NotificationHelper.showInAppMessageNotification(c);
    }

    /**
     * Returns the count of unviewed, non-expired messages and schedules a refresh for the latest expiry among them
     */
    public final static int countUnviewed(Context c) {
        Cursor cursor;
        int count = 0;
        // This is the short cut kept accurate by clearAll and insertMessage.
        if (unviewedCount == 0) {
            return 0;
        }

        long nextExpiry = -1;
        long currentTime = System.currentTimeMillis();

        synchronized (DbHelper.lock) {
            SQLiteDatabase db = DbHelper.openReadable(c);

            if (db == null) {
                return 0;
            }

            cursor = db.rawQuery("SELECT expire FROM messageHistory WHERE viewed = ? AND expire > ?",
                    new String[] { String.valueOf(0), String.valueOf(currentTime) });
            while (cursor.moveToNext()) {
                long expire = cursor.getLong(0);
                // Long.MAX_VALUE (TTL 0) never expires, so it is left out of the timer. Only the
                // largest finite expiry is kept.
                if ((expire != Long.MAX_VALUE) && (expire > nextExpiry)) {
                    nextExpiry = expire;
                }

                count++;
            }
            cursor.close();
            db.close();
        }
        // A count of 0 makes later calls skip the query until insertMessage raises it again.
        unviewedCount = count;

        if ((nextExpiry != scheduledExpiry) && (nextExpiry > currentTime) && ((nextExpiry - currentTime) > 0)) {
            scheduledExpiry = nextExpiry;
            InAppMessageTimerTask task = new InAppMessageTimerTask(c);
            // A daemon timer, so a pending refresh does not keep the process alive.
            Timer timer = new Timer(true);
            // Example: an expiry of 1,300,000 ms with the current time at 1,000,000 ms fires after
            // 300,000 ms.
            long msToExpire = nextExpiry - currentTime;

            try {
                timer.schedule(task, msToExpire);
            } catch (IllegalArgumentException e) {
                FileLogger.logError2("schedule exception: " + e);
            } catch (IllegalStateException e) {
                FileLogger.logError2("schedule exception: " + e);
            }
        }

        return count;
    }

    /** Directly inserts a message into the history */
    private final static void insertMessage(Context c, InAppMessage iam) {
        if (iam == null) {
            FileLogger.logError2("addMessageToDB called with a null iam");
            return;
        }

        synchronized (DbHelper.lock) {
            SQLiteDatabase db = DbHelper.openWritable(c);
            if (db == null) {
                return;
            }

            long expire;
            if (iam.getTtl() == 0) {
                expire = Long.MAX_VALUE;
            } else {
                // Seconds are converted to milliseconds and the TTL from minutes to milliseconds.
                // For example, a timestamp of 1000 with a TTL of 5 gives 1,000,000 + 300,000 =
                // 1,300,000.
                expire = (Long.valueOf(iam.getTimestamp())) * 1000 + (Long.valueOf(iam.getTtl()) * 60 * 1000);
            }

            ContentValues cv = new ContentValues();
            cv.put("ttl", iam.getTtl());
            cv.put("message", iam.getMessage());
            cv.put("link", iam.getLink());
            // The "id" column holds the timestamp and is the sort key used by getMessages.
            cv.put("id", iam.getTimestamp());
            cv.put("viewed", iam.isViewed() ? 1 : 0);
            cv.put("title", iam.getTitle());
            cv.put("html", iam.getHtmlContent());
            cv.put("expire", expire);
            cv.put("lbId", iam.getLeftButtonId());
            cv.put("lbLabel", iam.getLeftButtonLabel());
            cv.put("lbUrl", iam.getLeftButtonUrl());
            cv.put("rbId", iam.getRightButtonId());
            cv.put("rbLabel", iam.getRightButtonLabel());
            cv.put("rbUrl", iam.getRightButtonUrl());

            db.insert("messageHistory", null, cv);
            db.close();
        }

        // This raises the count from the unknown value (-1) or 0 to at least 1, so the next
        // countUnviewed queries again.
        if (++unviewedCount <= 0) {
            unviewedCount = 1;
        }

        NotificationHelper.showInAppMessageNotification(c);
    }

    /** Returns the count of non-expired messages */
    public final static int countActive(Context context) {
        long now = System.currentTimeMillis();
        int activeCount = 0;
        synchronized (DbHelper.lock) {
            SQLiteDatabase db = DbHelper.openReadable(context);
            if (db == null) {
                return activeCount;
            }

            // TTL-0 rows (Long.MAX_VALUE) are always counted as active.
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM messageHistory WHERE expire > ?", new String[] {String
                    .valueOf(now)});
            if (c.moveToFirst()) {
                activeCount = c.getInt(0);
            }
            c.close();
            db.close();
        }

        return activeCount;
    }

}
