package net.jalnero.junos.pulse.android.http;

/**
 * This enumeration holds the HTTP methods supported by CategoryRequest.
 */
public enum HttpMethod
{
   /**
    * GET sends parameters in the URL, POST in a form body.
    */
   GET, POST;
}
