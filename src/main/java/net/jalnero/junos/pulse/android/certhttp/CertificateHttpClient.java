/*
 * Performs one client-certificate HTTPS GET and reports where the server redirects. The
 * constructor stores the URL, cookie and user agent and derives the scheme-and-host base URL. It
 * then builds an in-memory keystore from the given key and chain. The resulting key managers go
 * into VpnAppState, and a TLS context built from them becomes the process-wide HttpsURLConnection
 * default. sendRequest builds an Apache client with redirects off, an optional proxy and an https
 * scheme backed by CertificateSocketFactory over this instance. It then calls fetchRedirect, which
 * returns the Location header and passes Set-Cookie headers to the WebView CookieManager.
 */
package net.jalnero.junos.pulse.android.certhttp;

import android.net.http.SSLUtilities;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse.android.util.NetUtil;
import net.jalnero.junos.pulse.android.util.FileLogger;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class CertificateHttpClient
{
  private static final String LOG_TAG = "CertificateHttpClient";
  private VpnAppState appState;
  private HttpGet httpGet = new HttpGet();
  private ClientConnectionManager connectionManager;
  private String cookie = "";
  private DefaultHttpClient httpClient;
  private String url;
  private String baseUrl;
  private String userAgent;
  private HttpParams params;
  SSLContext sslContext;
  private boolean usePkcs12;
  private SchemeRegistry schemeRegistry;
  KeyManager [] keyManagers;

  public CertificateHttpClient(final String url, final boolean usePkcs12, final PrivateKey privateKey,final Certificate[] chain,final VpnAppState appState,String useragent,String cookie) {
    int pos;

    this.cookie=cookie;
    this.url = url;
    this.usePkcs12 = usePkcs12;
    this.appState = appState;
    // The suffix tags requests from this client within the caller's user agent.
    this.userAgent=useragent+" CertClient";

    pos = url.indexOf("https://");

    String hdrString;
    if (pos >= 0) {
      hdrString = url.substring(pos + 8);
      FileLogger.logDebug(hdrString);
      pos = hdrString.indexOf("/");
      if (pos >= 0) {
        baseUrl = "https://" + hdrString.substring(0,pos);
      } else {
        baseUrl = "https://" + hdrString;
      }

      FileLogger.logDebug(baseUrl);
    }
    
    // Load keystore
    try {
		// The flag picks a BKS or PKCS12 store; loading with a null stream creates an empty
		// in-memory store.
		final KeyStore ks;
		if (!this.usePkcs12) {
			ks = KeyStore.getInstance("BKS");
		} else {
			ks = KeyStore.getInstance("PKCS12");
		}
		ks.load(null, "pulse".toCharArray());

		// The same fixed password protects the key entry and is passed to kmf.init; if they
		// differed, the factory could not recover the key.
		ks.setKeyEntry("junos", privateKey, "pulse".toCharArray(), chain);

		final KeyManagerFactory kmf;
		kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "pulse".toCharArray());
		keyManagers = kmf.getKeyManagers();
		// Stores the key managers in the shared app state for use beyond this client.
		this.appState.setKeyManagers(keyManagers);

		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers, new TrustManager[] {new SSLUtilities.CustomX509TrustManager(true)}, new java.security.SecureRandom());

		// Replaces the default socket factory for every later HttpsURLConnection in the process,
		// not only for this client.
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	} catch (final Exception e) {
		FileLogger.logError2("setSslSocketFactory exception " + e);
    // Wraps the failure and throws it unchecked, so construction fails without a declared checked
    // exception.
    throw CertificateHttpClient.<RuntimeException>rethrow(new Exception(e));
	}
  }
  
  private final String fetchRedirect(String url)
  {
      String s;
      try
      {
    	  s = null;
    	  this.httpGet.setURI(new URI(url));
    	  this.httpGet.setHeader("Cookie",this.cookie);
    	  HttpResponse httpResp = this.httpClient.execute(this.httpGet);
    	  Header[] hdrFromResp = httpResp.getAllHeaders();
    	  for(Header header:hdrFromResp)
    	  {
    		  FileLogger.logDebug(header.getName());
        // Location is matched in any letter case, while Set-Cookie must match exactly.
        if( header.getName().equalsIgnoreCase("location"))
        {
      	  FileLogger.logDebug(header.getValue());
      	  s = header.getValue();
      	  if(!s.contains(this.baseUrl)){
      		  s = this.baseUrl+s;
      		  FileLogger.logDebug(s);
      	  }
        }
        else if (header.getName().equals("Set-Cookie")) {
          if (header.getValue().contains("DSID=") ) {
            FileLogger.logDebug( "DSID Cookie is present.Setting for url: " + url );
          }
          else {
            FileLogger.logDebug("Setting Cookie for url: "+url);
          }
          // Each cookie is stored under the request URL, so WebView requests to that URL carry it.
          CookieManager.getInstance().setCookie(url, header.getValue());
        }
      }
      return s;
    } catch (Throwable t) {
      throw CertificateHttpClient.<RuntimeException>rethrow(t);
    }
  }

  /**
   * Repeats the constructor's keystore and TLS context setup for the given key and chain.
   */
  private void setUpSsl(final PrivateKey privateKey,final Certificate[] chain) {
    try {
    	final KeyStore ks;
    	if (!usePkcs12) {
    		ks = KeyStore.getInstance("BKS");
    	} else {
    		ks = KeyStore.getInstance("PKCS12");
    	}
    	ks.load(null, "pulse".toCharArray());

    	ks.setKeyEntry("junos", privateKey, "pulse".toCharArray(), chain);

    	final KeyManagerFactory kmf;
    	kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    	kmf.init(ks, "pulse".toCharArray());
    	keyManagers = kmf.getKeyManagers();
    	appState.setKeyManagers(keyManagers);

    	sslContext = SSLContext.getInstance("TLS");
    	sslContext.init(keyManagers, new TrustManager[] {new SSLUtilities.CustomX509TrustManager(true)}, new java.security.SecureRandom());

    	HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    } catch (final Exception e) {
    	FileLogger.logError2("setSslSocketFactory exception " + e);
    	throw CertificateHttpClient.<RuntimeException>rethrow(new Exception(e));
    }

  }

  /**
   * Each call builds a new parameter set, connection manager and client before making the single
   * request.
   */
  public final String sendRequest() {
    HttpHost httpHost = null;
    String proxyStr=NetUtil.findProxySetting(this.url);
    String s = null;

      if (!TextUtils.isEmpty(proxyStr)) {
    	  
    	  FileLogger.logDebug("proxyStr = "+proxyStr);   
        String[] proxyhost;
        // The proxy string is split as host:port, e.g. proxy:8080 gives HttpHost proxy on port
        // 8080 over http.
        proxyhost = proxyStr.split(":");
          httpHost = new HttpHost(proxyhost[0],Integer.parseInt(proxyhost[1]),"http");
      }
      
      
      this.params = new BasicHttpParams();
      // Redirects are not followed, so fetchRedirect can read the Location header itself.
      this.params.setParameter("http.protocol.handle-redirects",false);
      this.params.setParameter("http.connection.stalecheck",false);
      // Socket reads give up after 15000 ms.
      this.params.setParameter("http.socket.timeout", 15000);
      this.params.setParameter("http.connection-manager.max-total", 10); // max connections=10
      this.params.setParameter("http.useragent",this.userAgent);

      if (httpHost != null) {
    	  // These protocol settings are applied only when a proxy is in use.
    	  HttpProtocolParams.setVersion(this.params, HttpVersion.HTTP_1_1);
    	  HttpProtocolParams.setContentCharset(this.params, "UTF-8");
    	  HttpProtocolParams.setUseExpectContinue(this.params, true);
      }
      
      // Setting up the schemes
      this.schemeRegistry = new SchemeRegistry();
      // https on port 443 goes through CertificateSocketFactory bound to this instance; plain http
      // uses port 80.
      this.schemeRegistry.register(new Scheme("https", new CertificateSocketFactory(this), 443));
      schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      this.connectionManager = new ThreadSafeClientConnManager(this.params, this.schemeRegistry);

      // Creating the client
      this.httpClient = new DefaultHttpClient(this.connectionManager, this.params);

    	  if (httpHost != null) {
            // Routes every request of this client through the proxy when one was found.
            httpClient.getParams().setParameter("http.route.default-proxy", httpHost);
    	  }

      s = this.fetchRedirect(this.url);
      FileLogger.logDebug("CertClient Completed Http Request.");
      return s;
    
  }

  // Throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased at run time, so the original Throwable, checked or not, propagates
    // unchanged; the return type lets callers write throw rethrow(...).
    throw (T) thrown;
  }
}
