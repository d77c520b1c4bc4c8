package net.jalnero.junos.pulse.android.session;

import java.net.HttpURLConnection;

/**
 * 
 * Session Task that fetches the application manager parameters for the current
 * connecting or connected session. Persist the certificate hash value.
 *
 */
public final class AmParamsTask extends SessionTask {

    /*
     * Get AM paremeters for the connect or connected session
     */
    public AmParamsTask(Session ses) {
        super(ses, AM_PARAMS_PATH);
    }

    /*
     * Search response for parameter names identifying cert_md5, then save value
     */
    @Override
    public final void onResponse(int status, byte[] data) {
        // A non-200 status or an empty body marks the session as not VPN-enabled and aborts with
        // reason 2.
        if ((status != HttpURLConnection.HTTP_OK) || (data.length == 0)) {
            session.getSessionParameters().setVPNEnabled(false);
            session.abort(2);
        } else {
            session.getSessionParameters().setVPNEnabled(true);

            // The body is lower-cased, so "param name" and "cert_md5" match in any case, and the
            // saved hash is lower case too.
            String html = new String(data).toLowerCase();
            int startIdx = 0;
            int endIdx = 0;
            String param = null;
            String value = null;
            // Each pass takes one param name and the first value attribute after it; endIdx
            // carries the search position into the next pass.
            do {
                param = null;
                value = null;
                // Parsing parameters
                String paramKey = "param name=\"";
                startIdx = html.indexOf(paramKey, endIdx);
                if (startIdx >= 0) {
                    startIdx += paramKey.length();
                    endIdx = html.indexOf('"', startIdx);
                    if (endIdx > startIdx) {
                        param = html.substring(startIdx, endIdx).trim();
                    }
                }

                // Parsing multi values in property tag
                String valueKey = "value=\"";
                // The search starts at endIdx, so the value found is the first one after the name
                // just read, or after the previous pair if no name was found.
                startIdx = html.indexOf(valueKey, endIdx);
                if (startIdx >= 0) {
                    startIdx += valueKey.length();
                    endIdx = html.indexOf('"', startIdx);
                    // An empty attribute still gives a non-null value, so the loop keeps going
                    // past it.
                    if (endIdx == startIdx) {
                        value = "";
                    } else if (endIdx > startIdx) {
                        value = html.substring(startIdx, endIdx).trim();
                    }
                }

                // Get parameter name and value
                if (param != null && (value != null)) {
                    // parsing parameter values
                    if (param.startsWith("parameter")) {
                        // Example: "a=1;cert_md5=ab12" yields the pair cert_md5 and ab12. Entries
                        // with no '=' or more than one are skipped, and a later cert_md5
                        // overwrites an earlier one.
                        String[] values = value.split(";");
                        // Search for cert_md5
                        for (String val : values) {
                            String tempvalue[] = val.split("=");
                            if (tempvalue != null && (tempvalue.length == 2)
                                    && tempvalue[0].equals("cert_md5")) {
                                session.getSessionParameters().setCertHashStr(tempvalue[1]);
                            }
                        }
                    }
                }
            } while ((endIdx > 0 && (param != null) && (value != null)));
        }
    }

    /*
     * A redirect to index.cgi marks the session as not VPN-enabled; other
     * redirects get the default handling.
     */
    @Override
    protected final void onRedirect(HttpURLConnection conn) {
        boolean vpnEnabled = false;
        String header = conn.getHeaderField("Location");

        if (header.contains("index.cgi")) {
            session.getSessionParameters().setVPNEnabled(vpnEnabled);
        } else {
            // Default handling aborts on welcome.cgi or a missing location
            super.onRedirect(conn);
        }
    }
}
