/*
 * Builds and sends one HTTP request to a category service on the server whose address is saved in
 * PreferenceStore, with a message id and a URL as parameters. The constructor builds the base URL
 * from the saved address's scheme, host and port plus a fixed path. It then queues the msgId and
 * url parameters, an Accept header and a Basic Authorization header built from device identifiers.
 * sendRequest turns these into a GET query string or a POST form body and runs the request,
 * blocking until it finishes. Afterwards the status code and body can be read from the getters,
 * which keep their defaults of 0 and null if the request failed.
 */
package net.jalnero.junos.pulse.android.http;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.Base642;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public final class CategoryRequest
{

    // header parameters
    private ArrayList headers;

    // parameters
    private ArrayList params;

    // response parameters
    private String responseBody;
    private int    statusCode;
    private String reasonPhrase;

    private String baseUrl;
    /**
     * Replaces whatever path the saved address had; only its scheme, host and port are kept.
     */
    final String categoryPath = "catservice/categories";

    public CategoryRequest( String url, int msgId, Context context ) throws URISyntaxException
    {

        PreferenceStore.initialize( context );
        Uri ipAdd = Uri.parse(PreferenceStore.getIpAddress());
        URI catServiceUri = URIUtils.createURI(ipAdd.getScheme(), ipAdd.getHost(), ipAdd.getPort(), categoryPath, null, null);
        baseUrl = catServiceUri.toString();
        params = new ArrayList<NameValuePair>();
        headers = new ArrayList<NameValuePair>();
        // Parameters keep the order they are added, so a GET query reads ?msgId=…&url=….
        addParam("msgId", String.valueOf( msgId ));
        addParam("url", url);
        String auth = "Basic ";

        addHeader("Accept", "application/json");

        PreferenceStore.initialize( context );
        String imei = DeviceUtils.getImei( context );
        if (imei == null) {
            // The credentials have an empty user before the colon and a password that lists either
            // the DID or the IMEI together with the stored registration id, for example
            // ":DID=<did>,REGID=<regid>", encoded by Base642.encode.
            auth += Base642.encode((":" + "DID=" + PreferenceStore.getStoredDid() + ",REGID=" + PreferenceStore.getStoredRegistrationId()).getBytes());
        } else {
            auth += Base642.encode((":" + "IMEI=" + imei+ ",REGID=" + PreferenceStore.getStoredRegistrationId()).getBytes());
        }


        addHeader("Authorization", auth);

    }

    // builds the encoded credentials used in the Authorization header
    private static String getAuthToken( Context context )
    {
        // Builds the same credential string as the constructor, but without the "Basic " prefix.
        PreferenceStore.initialize( context );
        String imei = DeviceUtils.getImei( context );
        if (imei == null) {
            return Base642.encode((":" + "DID=" + PreferenceStore.getStoredDid() + ",REGID=" + PreferenceStore.getStoredRegistrationId()).getBytes());
        }
        return Base642.encode((":" + "IMEI=" + imei + ",REGID=" + PreferenceStore.getStoredRegistrationId()).getBytes());
    }

    public final int getStatusCode()
    {
        return statusCode;
    }

    private String getReasonPhrase()
    {
        return reasonPhrase;
    }

    public final String getResponseBody()
    {
        return responseBody;
    }

    public final void sendRequest( HttpMethod method ) throws UnsupportedEncodingException
    {
        HttpRequestBase request = null;
        String url = baseUrl;
        switch( method )
        {
            case GET:
                String combinedParams = "";
                // The first pair goes in directly because combinedParams is still just "?" (length
                // 1), and each later pair gets a leading "&". Only values are URL-encoded, so
                // msgId 5 and url "a b" give ?msgId=5&url=a+b, and a null url makes
                // URLEncoder.encode throw.
                if( ! params.isEmpty() )
                {
                    combinedParams += "?";
                    for( NameValuePair p : (ArrayList<NameValuePair>)params )
                    {
                        String paramString = p.getName() + "=" + URLEncoder.encode( p.getValue(), "UTF-8" );
                        if( combinedParams.length() > 1  )
                        {
                            combinedParams += "&" + paramString;
                        }
                        else
                        {
                            combinedParams += paramString;
                        }
                    }
                }

                HttpGet get = new HttpGet(url + combinedParams);

                for(NameValuePair h : (ArrayList<NameValuePair>)headers)
                {
                    get.addHeader(h.getName(), h.getValue());
                }

                request = get;
                url += combinedParams;

                break;
            case POST:
                HttpPost post = new HttpPost(url);

                for(NameValuePair h : (ArrayList<NameValuePair>)headers)
                {
                    post.addHeader(h.getName(), h.getValue());
                }

                if(!params.isEmpty()){
                    // The same parameters go into a UTF-8 form body instead of the query string,
                    // and the headers are the same ones the GET path uses.
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                }

                request = post;
                break;
        }
        execute(request);
    }

    private void addParam(String name, String value)
    {
        params.add(new BasicNameValuePair(name, value));
    }

    private void addHeader(String name, String value)
    {
        headers.add(new BasicNameValuePair(name, value));

    }

    private void execute(HttpUriRequest request)
    {
        // A new client is created for each request, and the call blocks until the response arrives
        // or an exception is thrown.
        HttpClient client = new DefaultHttpClient();
        HttpResponse httpResponse;

        try {
            httpResponse = client.execute(request);
            // The status code and reason phrase are stored before the body is read, so they are
            // kept even if reading the body fails.
            statusCode = httpResponse.getStatusLine().getStatusCode();
            reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();

            HttpEntity entity = httpResponse.getEntity();

            if (entity != null) {

                InputStream instream = entity.getContent();
                responseBody = readStream(instream);

                // always close the streams
                instream.close();
            }
        }
        catch (ClientProtocolException ce)
        {
            // Failures are printed and not passed on, so after a failed request the caller sees
            // only the fields still at their previous values.
            client.getConnectionManager().shutdown();
            ce.printStackTrace();
        }
        catch (IOException ie)
        {
            client.getConnectionManager().shutdown();
            ie.printStackTrace();
        }

    }

    private static String readStream(InputStream is)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {

            // Each line gets a "\n" appended, so a body with CRLF endings comes back with LF
            // endings and always ends in a newline when it is not empty. InputStreamReader decodes
            // with the platform default charset.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {
                // The stream is closed even when reading fails partway, and the text read up to
                // that point is still returned.
                is.close();
            }
            catch (IOException ie)
            {
                ie.printStackTrace();
            }

        }

        return sb.toString();
    }
}
