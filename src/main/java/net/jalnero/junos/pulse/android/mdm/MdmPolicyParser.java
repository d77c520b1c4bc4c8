package net.jalnero.junos.pulse.android.mdm;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.mdm.exchange.EasProfile;
import net.jalnero.junos.pulse.android.mdm.exchange.EasProfileStore;
import net.jalnero.junos.pulse.android.mdm.restrictions.DeviceRestrictions;
import net.jalnero.junos.pulse.android.mdm.vpn.VpnPolicyManager;
import net.jalnero.junos.pulse.android.mdm.wifi.WifiPolicyListener;
import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.CryptoUtils;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Two-stage parser: the SAX pass collects and decrypts the text of the mdmProfile element, then
 * the decrypted XML is read with DOM and XPath.
 */
public final class MdmPolicyParser extends DefaultHandler
{
    private static final String TAG = "MdmPolicyParser";

    private String policyXml;
    WifiPolicyListener listener;
    boolean collecting = false;

    /**
     * Reset at every start tag, so it holds only the text seen since the most recent element
     * began.
     */
    StringBuffer text = null;
    Credential currentCredential = null;

    /**
     * Sets a listener for notifications of policy events.
     * 
     * @param wifiPolicyListener
     *            The wifi policy listener.
     */
    public void setListener(WifiPolicyListener wifiPolicyListener)
    {
        this.listener = wifiPolicyListener;
    }

    /**
     * Returns null when the XML cannot be parsed; the error is only logged.
     */
    static private Document parseXml(String xml)
    {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Setting these features is best effort; a parser that rejects them is still used.
        try
        {
            // Do not resolve external entities.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (Exception e)
        {
            // Features not supported by this parser.
        }
        try
        {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xml));

            doc = db.parse(is);
        }
        catch (ParserConfigurationException e)
        {
            AppLog.logError2("parser configuration error: " + e.toString());
        }
        catch (SAXException e)
        {
            AppLog.logDebug("sax error parsing policy: " + e.toString());
        }
        catch (IOException e)
        {
            AppLog.logDebug("IO error parsing policy: " + e.toString());
        }

        return (doc);
    }

    /**
     * Collects the first text node of every matching descendant; elements with no child are
     * skipped.
     */
    private static Vector getChildValues(Element elem, String tagName)
    {
        Vector v = new Vector();
        NodeList nodes = elem.getElementsByTagName(tagName);

        for (int i = 0; i < nodes.getLength(); i++)
        {
            Element childElem = (Element) nodes.item(i);
            if (childElem != null)
            {
                Node firstChild = childElem.getFirstChild();
                if (firstChild != null)
                {
                    v.add(firstChild.getNodeValue());
                }
            }
        }

        return v;
    }

    private static String getFirstChildValue(Element elem, String tagName)
    {
        // Get the first matching child value or null.
        Vector v = getChildValues(elem, tagName);
        // Returns null when the tag is missing or empty, so callers must allow for null.
        return (v.isEmpty()) ? null : (String) v.firstElement();
    }

    /**
     * Parse the encrypted mdmProfile policy, decrypt it and apply the
     * profile identifiers, credentials, wifi configurations, vpn profiles,
     * restrictions and EAS accounts it contains.
     * 
     * @param context
     *            The context for this application.
     * 
     * @param mdmPolicy
     *            The policy to parse.
     * 
     * @return true on success, false on failure.
     */
    public boolean parsePolicy(Context context, String mdmPolicy)
    {
        // Only the outer SAX stage sets this to false; failures in each section below are logged
        // and the remaining sections still run.
        boolean result = true;

        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(false);
            spf.setValidating(false);
            try
            {
                // Do not resolve external entities.
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception e)
            {
                // Features not supported by this parser.
            }

            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            xr.setContentHandler(this);

            // Converts with the platform default charset.
            ByteArrayInputStream bais = new ByteArrayInputStream(
                    mdmPolicy.getBytes());
            InputSource is = new InputSource(bais);

            xr.parse(is);

            // policyXml stays null when the stream has no mdmProfile element, and then nothing
            // below is applied.
            if (policyXml != null)
            {
                Document doc = parseXml(policyXml);
                XPathFactory factory = XPathFactory.newInstance();
                XPath xpath = factory.newXPath();

                try
                {
                    Element pe = (Element) xpath.evaluate("/mdmProfile", doc,
                            XPathConstants.NODE);
                    if ( pe != null )
                    {
                        // A missing or non-numeric version attribute throws here, so the uuid and
                        // name are not stored either.
                        PreferenceStore.setMdmProfileVersion(
                                    Integer.valueOf(pe.getAttribute("version"))
                                    .intValue());
                        PreferenceStore.setMdmProfileUuid(pe.getAttribute("uuid"));
                        PreferenceStore.setMdmProfileName(pe.getAttribute("name"));
                    } 
                }
                catch (Exception e)
                {
                    AppLog.logErrorWithThrowable("Exception while parsing the wifi policy identifiers", e);
                }

                // Get the collections of credentials.
                HashMap credentialHashMap = new HashMap();
                try
                {
                NodeList elements = (NodeList) xpath.evaluate(
                        "/mdmProfile/credentials/credential", doc,
                        XPathConstants.NODESET);
                for (int i = 0; i < elements.getLength(); i++)
                {
                    Element e = (Element) elements.item(i);
                    Credential cred = new Credential();
                    cred.name = e.getAttribute("name");
                    cred.username = getFirstChildValue(e, "username");
                    cred.realm = getFirstChildValue(e, "realm");
                    cred.role = getFirstChildValue(e, "role");
                    cred.password = getFirstChildValue(e, "password");
                    
                    AppLog.logDebug("Parsed MDM policy credential: " + cred.name);
                    // Credentials are keyed by name, so a later credential with the same name
                    // replaces an earlier one.
                    credentialHashMap.put(cred.name, cred);
                }
                }
                catch (Exception e)
                {
                    AppLog.logErrorWithThrowable("Exception while parsing the MDM policy credentials", e);
                }

                // Construct the entire wifiNetworkConfigs section, which will
                // be used locally for extracting per-SSID profiles.
                try
                {
                    // Pull out just the 'wifiNetworkConfigs' section
                    Pattern p = Pattern.compile("(<wifiNetworkConfigs.*</wifiNetworkConfigs>)", Pattern.DOTALL);
                    Matcher m = p.matcher(policyXml);
                    if (m.find())
                    {
                        String pWifiCfgXml = m.group();
                        if (listener != null)
                        {
                            listener.onPolicyUpdate(pWifiCfgXml,
                                    credentialHashMap);
                        }
                    }
                    else
                    {
                        // When no section is found, the listener receives null values to clear its
                        // policy.
                        listener.onPolicyUpdate(null, null);
                    }
                }
                catch (Exception e)
                {
                    AppLog.logErrorWithThrowable("Exception while parsing the MDM wifi policy", e);
                }

                // Get the list of profiles
                List vpnProfile = new Vector();
                try
                {
                    NodeList elements = (NodeList) xpath.evaluate(
                            "/mdmProfile/vpnProfiles/vpnProfile", doc, XPathConstants.NODESET);
                    
                    // initialize intranet url wrappers
                    String httpsUrlPrefix = context.getString(R.string.intranet_https);
                    String httpUrlPrefix = context.getString(R.string.intranet_http);
                    
                    for (int i = 0; i < elements.getLength(); i++)
                    {
                        Element e = (Element) elements.item(i);
                        VpnProfile profile = new VpnProfile();
                        profile.setFlag1();
                        profile.setUuid(e.getAttribute("uuid"));
                        profile.setDisplayName(e.getAttribute("name") + " " + context.getString(R.string.profile_mdm_suffix));
                        
                        // Make sure the url has 'https'
                        String url = getFirstChildValue(e, "url");
                        // Any url that does not start with the https prefix is rewritten so it
                        // does; an http prefix is removed first.
                        if (!url.toLowerCase().startsWith(httpsUrlPrefix))
                        {
                            // Removes possible incorrect 'http:' from url
                            if (url.toLowerCase().startsWith(httpUrlPrefix))
                            {
                                url = url.substring(url.toLowerCase().indexOf(httpUrlPrefix) + httpUrlPrefix.length());
                            }
                            
                            // add https:
                            url = httpsUrlPrefix + url;
                        }
                        profile.setUrl(url);
                        
                        // A credential reference that is not in the map keeps the profile but
                        // leaves its username, realm and role unset.
                        String profileCredName = getFirstChildValue(e, "credential");
                        if (!TextUtils.isEmpty(profileCredName))
                        {
                            // Populate profile with credential info
                            if ( credentialHashMap.containsKey(profileCredName))
                            {
                                Credential profileCred = (Credential) credentialHashMap
                                        .get(profileCredName);
                                
                                profile.setUsername(profileCred.username);
                                profile.setRealm(profileCred.realm);
                                profile.setRole(profileCred.role);
                            } 
                            else
                            {
                                AppLog.logWarn("unable to locate credentials for vpn profile: " + profile.getDisplayName());
                            }
                        }
                        
                        AppLog.logDebug("Parsed MDM vpn profile: " + profile.getDisplayName());
                        vpnProfile.add(profile);
                    }
                    
                    // The database is synced before the new profile list is passed to the policy
                    // manager.
                    JunosDbAdapter dbAdapter = new JunosDbAdapter(context);
                    dbAdapter.open();
                    dbAdapter.syncProfilesToApp();
                    dbAdapter.close();
                    
                    VpnPolicyManager mgr = new VpnPolicyManager();
                    mgr.updateProfiles(vpnProfile);
                }
                catch (Exception e)
                {
                    AppLog.logErrorWithThrowable("Exception while parsing the MDM vpn profiles", e);
                }

                // Parse the restrictions structure and enforce on the device.
                try
                {
                    NodeList elements = (NodeList) xpath.evaluate(
                            "/mdmProfile/restrictions", doc,
                            XPathConstants.NODESET);
                    DeviceRestrictions restrictions = new DeviceRestrictions();

                    // A restriction is disallowed only when its value is "false", ignoring case; a
                    // missing or other value leaves it as it is.
                    for (int i = 0; i < elements.getLength(); i++)
                    {
                        Element e = (Element) elements.item(i);
                        String restriction = null;

                        // Iterate through all the items in the list and set the
                        // restriction values.
                        restriction = getFirstChildValue(e, "allowCamera");
                        if ( restriction != null )
                        {
                            if ( restriction.compareToIgnoreCase("false") == 0 )
                            {
                                restrictions.disallowCamera();
                            }
                        }
                        restriction = getFirstChildValue(e, "allowWifi");
                        if ( restriction != null )
                        {
                            if ( restriction.compareToIgnoreCase("false") == 0 )
                            {
                                restrictions.disallowWifi();
                            }
                        }
                        restriction = getFirstChildValue(e, "allowBluetooth");
                        if ( restriction != null )
                        {
                            if ( restriction.compareToIgnoreCase("false") == 0 )
                            {
                                restrictions.disallowBluetooth();
                            }
                        }
                    }
                    // Set restrictions locally.
                    restrictions.applyRestrictions(context);
                    // Persist the values.
                    PreferenceStore.setDevicePolicy(restrictions);
                }
                catch (Exception e)
                {
                    AppLog.logErrorWithThrowable("Exception while parsing the MDM policy restrictions", e);
                }

                // Get the list of EasProfiles.
                if (DeviceUtils.isSamsungApiAvailable(239))
                {
                    List easprofiles = new Vector();
                    try
                    {
                        NodeList elements = (NodeList) xpath.evaluate("/mdmProfile/activeSyncConfigs//activeSyncConfig", doc,XPathConstants.NODESET);
                        for (int i = 0; i < elements.getLength(); i++)
                        {
                            Element e = (Element) elements.item(i);
                            
                            String uuid   = e.getAttribute("uuid");
                            String userName = getFirstChildValue(e, "userName");
                            String host     = getFirstChildValue(e, "host");
                            String domain   = getFirstChildValue(e, "domain");
                            String password = getFirstChildValue(e, "password");
                            String syncLookbackDays = getFirstChildValue(e, "syncLookbackDays");
                            String tmpUseSSl = getFirstChildValue(e, "useSSL");

                            // Only the exact lowercase "true" turns SSL on.
                            boolean useSSl = ("true".equals(tmpUseSSl)) ? true: false;
                            EasProfile profile = new EasProfile(userName, host, domain, useSSl, uuid, password, syncLookbackDays, 
                                                                DeviceUtils.getWifiMac(context));
                            easprofiles.add(profile);
                        }
                        
                        EasProfileStore es = new EasProfileStore(context);
                        es.saveNewProfiles(easprofiles);
                    }
                    catch (Exception e)
                    {
                        AppLog.logErrorWithThrowable("Exception while parsing the MDM policy EAS accounts", e);
                    }
                }
            }

        }
        catch (Exception e)
        {
            AppLog.logErrorWithThrowable("Unable to process the MDM policy", e);
            result = false;
        }

        return (result);
    }

    // SAX event handler for the XML stream.

    /**
     * Receive notification of character data inside an element.
     * 
     * @param ch
     *            The characters.
     * @param start
     *            The start position in the character array.
     * @param length
     *            The number of characters to use from the character array.
     */
    public void characters(char ch[], int start, int length)
    {
        // Text is kept only while collecting, which endElement switches off; text after a closing
        // tag is dropped.
        if (collecting)
        {
            text.append(ch, start, length);
        }
    }

    /**
     * Receive notification of the end of an element.
     * 
     * @param uri
     *            The Namespace URI, or the empty string if the element has no
     *            Namespace URI or if Namespace processing is not being
     *            performed.
     * @param localName
     *            The local name (without prefix), or the empty string if
     *            Namespace processing is not being performed.
     * @param qName
     *            The qualified name (with prefix), or the empty string if
     *            qualified names are not available.
     */
    public void endElement(String uri, String localName, String qName)
    {
        this.collecting = false;
        // Only the end of mdmProfile triggers decryption, so the collected text must be that
        // element's own text.
        if (qName.equals("mdmProfile"))
        {
            // Obtain the XML policy string by decrypting the collected text;
            // it is parsed afterwards.
            this.policyXml = CryptoUtils.decrypt(PreferenceStore.getKey(),
                    this.text.toString());
        }
    }

    /**
     * Receive notification of the beginning of an element.
     * 
     * @param uri
     *            The Namespace URI, or the empty string if the element has no
     *            Namespace URI or if Namespace processing is not being
     *            performed.
     * @param localName
     *            The local name (without prefix), or the empty string if
     *            Namespace processing is not being performed.
     * @param qName
     *            The qualified name (with prefix), or the empty string if
     *            qualified names are not available.
     */
    public void startElement(String uri, String localName, String qName,
            Attributes attributes)
    {
        // A new buffer for each element means a nested start tag throws away the text collected
        // before it.
        this.text = new StringBuffer();
        this.collecting = true;
    }
}
