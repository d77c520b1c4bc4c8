package net.jalnero.xplatform;

/**
 * A web bookmark of the gateway session: its name, its URL, the URL that opens it through the
 * gateway (launch URL) and its description.
 */
public class SessionWebBookmark {

    private final String name;
    private final String url;
    private final String launchUrl;
    private final String description;

    public SessionWebBookmark(String name, String url, String launchUrl, String description) {
        this.name = name;
        this.url = url;
        this.launchUrl = launchUrl;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getURL() {
        return url;
    }

    public String getLaunchURL() {
        return launchUrl;
    }

    public String getDescription() {
        return description;
    }
}
