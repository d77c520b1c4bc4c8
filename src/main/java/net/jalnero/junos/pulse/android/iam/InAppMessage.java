/*
 * Holds one in-app message as a mutable value object that InAppMessageDb fills either from a
 * parsed push string or from a database row. Every setter returns the same instance, so calls
 * chain. String setters ignore null, and string fields start as empty strings, so no string getter
 * returns null.
 */
package net.jalnero.junos.pulse.android.iam;

/**
 * This class represents a single in-app message. Getters and setters for each field are implemented; setters can be
 * chained and ignore null strings.
 */
public final class InAppMessage {

    /**
     * Of these keys, InAppMessageDb uses only KEY_ID, KEY_TITLE, KEY_MESSAGE and KEY_LINK as
     * column names. Its other columns have their own names, such as "html", "ttl", "id" and
     * "lbId".
     */
    public final static String KEY_ID = "_id";
    public final static String KEY_TITLE = "title";
    public final static String KEY_MESSAGE = "message";
    public final static String KEY_HTML_CONTENT = "htmlContent";
    public final static String KEY_LINK = "link";
    public final static String KEY_TTL = "TTL";
    public final static String KEY_TIMESTAMP = "timestamp";
    public final static String KEY_LEFT_BUTTON_ID = "leftButtonId";
    public final static String KEY_LEFT_BUTTON_LABEL = "leftButtonLabel";
    public final static String KEY_LEFT_BUTTON_URL = "leftButtonURL";
    public final static String KEY_RIGHT_BUTTON_ID = "rightButtonId";
    public final static String KEY_RIGHT_BUTTON_LABEL = "rightButtonLabel";
    public final static String KEY_RIGHT_BUTTON_URL = "rightButtonURL";

    /**
     * InAppMessageDb.parseCommand accepts button ids 0 through 5 only, so a value of 6 fails
     * parsing. Ids 3, 4 and 5 also need a non-empty URL to pass.
     */
    public final static int TYPE_0 = 0;
    public final static int TYPE_1 = 1;
    public final static int TYPE_2 = 2;
    public final static int TYPE_3 = 3;
    public final static int TYPE_4 = 4;
    public final static int TYPE_5 = 5;
    public final static int TYPE_6 = 6;

    /**
     * Stays -1 until getMessages sets it from the "_id" column. markViewed and deleteById match
     * rows on this value, so a message from parseCommand keeps -1 and matches no row.
     */
    private int id = -1;
    private String title = "";
    private String message = "";
    private String htmlContent = "";
    private String link = "";
    /**
     * Minutes. insertMessage sets the expiry in milliseconds to timestamp*1000 + ttl*60*1000; for
     * example, timestamp 1000 and ttl 5 give 1,300,000. A ttl of 0 stores Long.MAX_VALUE, so the
     * message never expires.
     */
    private int ttl = 0;
    /**
     * Seconds since the epoch, kept as text. It is stored in the "id" column, which getMessages
     * sorts descending. When ttl is non-zero, insertMessage parses it with Long.valueOf, so
     * non-numeric text throws NumberFormatException there.
     */
    private String timestamp = "";

    private int leftButtonId = 0;
    private String leftButtonLabel = "";
    private String leftButtonUrl = "";

    private int rightButtonId = 0;
    private String rightButtonLabel = "";
    private String rightButtonUrl = "";

    /**
     * Stored as 1 or 0. countUnviewed counts only rows with 0 whose expiry is still in the future.
     */
    private boolean viewed = false;

    public final int getId() {
        return id;
    }

    public final InAppMessage setId(int id) {
        this.id = id;
        return this;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * A null argument keeps the current value. This lets parseCommand pass its unset fields, for
     * example the title in the two-part format, and still leave them as "".
     */
    public final InAppMessage setTitle(String title) {
        if (title != null) {
            this.title = title;
        }
        return this;
    }

    public final String getMessage() {
        return message;
    }

    public final InAppMessage setMessage(String message) {
        if (message != null) {
            this.message = message;
        }
        return this;
    }

    public final String getHtmlContent() {
        return htmlContent;
    }

    public final InAppMessage setHtmlContent(String htmlContent) {
        if (htmlContent != null) {
            this.htmlContent = htmlContent;
        }
        return this;
    }

    public final String getLink() {
        return link;
    }

    public final InAppMessage setLink(String link) {
        if (link != null) {
            this.link = link;
        }
        return this;
    }

    public final int getTtl() {
        return ttl;
    }

    public final InAppMessage setTtl(int ttl) {
        this.ttl = ttl;
        return this;
    }

    public final String getTimestamp() {
        return timestamp;
    }

    public final InAppMessage setTimestamp(String timestamp) {
        if (timestamp != null) {
            this.timestamp = timestamp;
        }
        return this;
    }

    public final int getLeftButtonId() {
        return leftButtonId;
    }

    public final InAppMessage setLeftButtonId(int leftButtonId) {
        this.leftButtonId = leftButtonId;
        return this;
    }

    public final String getLeftButtonLabel() {
        return leftButtonLabel;
    }

    public final InAppMessage setLeftButtonLabel(String leftButtonLabel) {
        if (leftButtonLabel != null) {
            this.leftButtonLabel = leftButtonLabel;
        }
        return this;
    }

    public final String getLeftButtonUrl() {
        return leftButtonUrl;
    }

    public final InAppMessage setLeftButtonUrl(String leftButtonUrl) {
        if (leftButtonUrl != null) {
            this.leftButtonUrl = leftButtonUrl;
        }
        return this;
    }

    public final int getRightButtonId() {
        return rightButtonId;
    }

    public final InAppMessage setRightButtonId(int rightButtonId) {
        this.rightButtonId = rightButtonId;
        return this;
    }

    public final String getRightButtonLabel() {
        return rightButtonLabel;
    }

    public final InAppMessage setRightButtonLabel(String rightButtonLabel) {
        if (rightButtonLabel != null) {
            this.rightButtonLabel = rightButtonLabel;
        }
        return this;
    }

    public final String getRightButtonUrl() {
        return rightButtonUrl;
    }

    public final InAppMessage setRightButtonUrl(String rightButtonUrl) {
        if (rightButtonUrl != null) {
            this.rightButtonUrl = rightButtonUrl;
        }
        return this;
    }

    public final boolean isViewed() {
        return viewed;
    }

    /**
     * This changes only this object. markViewed writes 1 to the stored row and ignores this flag.
     */
    public final InAppMessage setViewed(boolean viewed) {
        this.viewed = viewed;
        return this;
    }

}
