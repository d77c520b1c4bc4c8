/*
 * Turns an XML wifi policy into WifiNetworkEntry objects that wrap WifiConfigurationEx settings.
 * parseXml builds a DOM from the policy string, and parseConfigs then walks every
 * wifiNetworkConfig element, handing each one to parseNetwork. parseNetwork reads the basic fields
 * and maps the names in the security block onto the configuration's bit sets, filling defaults
 * when a list is empty. It also copies EAP settings, using a credential map keyed by id, and
 * applies WEP keys and the pre-shared key. Results collect in the instance's networks map, keyed
 * by network name, and the returned WifiPolicy shares that map, so state carries over between
 * calls on the same parser.
 */
package net.jalnero.junos.pulse.android.mdm.wifi;

import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.jalnero.junos.pulse.android.mdm.Credential;
import net.jalnero.junos.pulse.android.util.TextUtil;
import net.jalnero.junos.pulse.android.util.FileLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class WifiPolicyParser {
	private final String tag = "WifiPolicyParser";
    /**
     * Maps each network's name attribute to its entry. parseConfigs adds to it and never clears
     * it, so a second call on the same parser keeps earlier entries and replaces any that share a
     * name. Each returned policy points at this same map object.
     */
    public HashMap networks = new HashMap();
    /**
     * A single XPath object serves parseNetwork, applyNetworkSecurity and parseConfigs. The
     * javax.xml.xpath API does not promise that an XPath object is thread-safe, so one parser
     * instance should not be used from several threads at once.
     */
    XPath xpath = XPathFactory.newInstance().newXPath();

    /**
     * Returns the first matching descendant's text as a long, or defaultValue when no match has
     * text or the text fails Long.parseLong. For example, "42" gives 42, while "4.2" is logged at
     * debug level and yields the default.
     */
    private static long getElementLong(Element element, String name, long defaultValue) {
        String value = getElementText(element, name);
        if (value != null)
            try {
                defaultValue = Long.parseLong(value);
            } catch (Exception e) {
                FileLogger.logDebug("exception caught parsing long: " + e.toString());
            }
        return defaultValue;
    }

    /**
     * Only the first value from getElementTexts counts, taken in document order, so with two ssid
     * descendants the earlier one wins. Null means no match had a child node, or the first match's
     * first child was a node without a value, such as a nested element.
     */
    private static String getElementText(Element element, String name) {
        Vector nodeValues = getElementTexts(element, name);
        if ( nodeValues.isEmpty()) {
            return null;
        } else {
            return (String) nodeValues.firstElement();
        }
    }

    /**
     * Builds one entry from a wifiNetworkConfig element; creds is consulted only for EAP networks,
     * looked up by the text of the security block's eapCredentials element. The method always
     * returns an entry, even when parts of the security block fail to evaluate; the failures are
     * logged instead.
     */
    private WifiNetworkEntry parseNetwork(Element element, HashMap creds) {
        WifiNetworkEntry entry = new WifiNetworkEntry();
        entry.config = new WifiConfigurationEx();
        
        // The DOM returns an empty string for a missing attribute, so every unnamed network ends
        // up under the key "" in networks and only the last one is kept.
        entry.name =  element.getAttribute("name");
        // getElementText searches all descendants, not just direct children, so an ssid nested
        // anywhere under this element can be picked. When there is none, the null value goes on to
        // TextUtil.quote.
        String ssid = getElementText(element, "ssid");
        entry.config.SSID = TextUtil.quote(ssid);
        entry.config.BSSID = getElementText(element, "bssid");
        // A missing or non-numeric priority becomes 1 through getElementInt's default.
        entry.config.setPriority(getElementInt(element, "priority"));

        // Set 'hiddenNetwork' flag.
        entry.config.hiddenSSID = getElementBoolean(element, (String)"hiddenNetwork");

        // getTextContent joins the text of every descendant, whitespace included, so changing any
        // value or even the indentation changes the hash. Changes to attributes only, such as a
        // new name, leave it the same.
        entry.hash = element.getTextContent().hashCode();

        Element sec;
        try {
            // The relative path selects the first child element named security. When none exists,
            // sec is null and all the security handling below is skipped, leaving the
            // configuration as WifiConfigurationEx constructs it.
            sec = (Element)xpath.evaluate("security", element, XPathConstants.NODE);
            if (sec != null) {

                NodeList returnNodeList;
                try {
                    // The pattern matches authAlgorithm elements at any depth under an
                    // authAlgorithms child. Each text is compared exactly, without trimming or
                    // case folding, so "open" or " OPEN" reaches the warning branch. Unlike the
                    // other lists, this one gets no default when nothing matches.
                    returnNodeList = (NodeList) xpath.evaluate("authAlgorithms//authAlgorithm", sec, XPathConstants.NODESET);
                    for (int itr = 0; itr < returnNodeList.getLength(); itr++) {
                        String item = returnNodeList.item(itr).getTextContent();
                        if(item.equals("LEAP")) {
                            entry.config.allowedAuthAlgorithms.set(AuthAlgorithm.LEAP);
                        } else if (item.equals("OPEN")){
                            entry.config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
                        } else if (item.equals("SHARED")){
                            entry.config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
                        } else if(!item.equals("")) {
                           FileLogger.logWarn("encountered unknown auth algorithm: " + returnNodeList.item(itr));
                        }
                    }
                } catch (XPathExpressionException e) {
                    FileLogger.logError2("error parsing allowed auth algorithms: " + e.toString());
                }

                try {
                    // Matching works as for auth algorithms. A name listed twice just sets the
                    // same bit again.
                    returnNodeList = (NodeList) xpath.evaluate("keyManagements//keyManagement", sec, XPathConstants.NODESET);
                    for (int itr = 0; itr < returnNodeList.getLength(); itr++) {
                        String item = returnNodeList.item(itr).getTextContent();

                        if (item.equals("NONE")) {
                            entry.config.allowedKeyManagement.set(KeyMgmt.NONE);
                        } else if (item.equals("WPA_PSK")) {
                            entry.config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
                        } else if (item.equals("WPA_EAP")) {
                            entry.config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
                        } else if (item.equals("IEEE8021X")) {
                            entry.config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
                        } else if(!item.equals("")) {
                            FileLogger.logWarn("encountered unknown key management: " + item);
                        }
                    }

                    // Set default values here to avoid the case where no <keyManagement>
                    // and/or no <keyManagements> is specified in the config.
                    if (entry.config.allowedKeyManagement.isEmpty()) {
                        // The defaults sit inside the same try as the evaluation, so if evaluate
                        // throws, the set stays empty and gets no defaults.
                        entry.config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
                        entry.config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
                    }
                } catch (XPathExpressionException e) {
                    FileLogger.logError2("error parsing allowed key mgmt protocols: " + e.toString());
                }

                try {
                    // When no group cipher is recognised, all four ciphers are allowed; for
                    // example, a list holding only "GCMP" logs one warning and ends with CCMP,
                    // TKIP, WEP104 and WEP40 set.
                    returnNodeList = (NodeList) xpath.evaluate("groupCiphers//groupCipher", sec, XPathConstants.NODESET);
                    for (int itr = 0; itr < returnNodeList.getLength(); itr++) {
                        String item = returnNodeList.item(itr).getTextContent();

                        if (item.equals("CCMP")) {
                            entry.config.allowedGroupCiphers.set(GroupCipher.CCMP);
                        } else if (item.equals("TKIP")) {
                            entry.config.allowedGroupCiphers.set(GroupCipher.TKIP);
                        } else if (item.equals("WEP104")) {
                            entry.config.allowedGroupCiphers.set(GroupCipher.WEP104);
                        } else if (item.equals("WEP40")) {
                            entry.config.allowedGroupCiphers.set(GroupCipher.WEP40);
                        } else if (!item.equals("")) {
                            FileLogger.logWarn("encountered unknown group cipher: " + item);
                        }
                    }

                    // Set default values here to avoid the case where no <groupCipher>
                    // and/or no <groupCiphers> is specified in the config.
                    if (entry.config.allowedGroupCiphers.isEmpty()) {
                        entry.config.allowedGroupCiphers.set(GroupCipher.CCMP);
                        entry.config.allowedGroupCiphers.set(GroupCipher.TKIP);
                        entry.config.allowedGroupCiphers.set(GroupCipher.WEP104);
                        entry.config.allowedGroupCiphers.set(GroupCipher.WEP40);
                    }
                } catch (XPathExpressionException e) {
                    FileLogger.logError2("error parsing allowed group ciphers: " + e.toString());
                }

                try {
                    // The pairwise list follows the same pattern, with CCMP and TKIP as the
                    // fallback when nothing recognised is listed.
                    returnNodeList = (NodeList) xpath.evaluate("pairwiseCiphers//pairwiseCipher", sec, XPathConstants.NODESET);
                    for (int itr = 0; itr < returnNodeList.getLength(); itr++) {
                        String item = returnNodeList.item(itr).getTextContent();

                        if (item.equals("NONE")){
                            entry.config.allowedPairwiseCiphers.set(PairwiseCipher.NONE);
                        } else if (item.equals("TKIP")) {
                            entry.config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
                        } else if (item.equals("CCMP")) {
                            entry.config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
                        } else if (!item.equals("")) {
                            FileLogger.logWarn("encountered unknown pairwise cipher: " + item);
                        }
                    }

                    // Set default values here to avoid the case where no <pairwiseCipher>
                    // and/or no <pairwiseCiphers> is specified in the config.
                    if (entry.config.allowedPairwiseCiphers.isEmpty()) {
                        entry.config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
                        entry.config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
                    }
                } catch (XPathExpressionException e) {
                    FileLogger.logError2("error parsing allowed pairwise ciphers: " + e.toString());
                }

                try {
                    // The protocol names WPA and RSN map directly onto Protocol bits; anything
                    // else non-empty is only logged.
                    returnNodeList = (NodeList) xpath.evaluate("securityProtocols//securityProtocol", sec, XPathConstants.NODESET);
                    for (int itr = 0; itr < returnNodeList.getLength(); itr++) {
                        String item = returnNodeList.item(itr).getTextContent();

                        if (item.equals("WPA")) {
                            entry.config.allowedProtocols.set(Protocol.WPA);
                        } else if (item.equals("RSN")) {
                            entry.config.allowedProtocols.set(Protocol.RSN);
                        } else if(!item.equals("")){
                            FileLogger.logWarn("encountered unknown protocol: " + item);
                        }
                    }

                    // Set default values here to avoid the case where no <securityProtocol>
                    // and/or no <securityProtocols> is specified in the config.
                    if (entry.config.allowedProtocols.isEmpty()) {
                        entry.config.allowedProtocols.set(Protocol.WPA);
                        entry.config.allowedProtocols.set(Protocol.RSN);
                    }
                } catch (XPathExpressionException e) {
                    FileLogger.logError2("error parsing allowed protocols: " + e.toString());
                }

                // The EAP settings are read when IEEE8021X or WPA_EAP is allowed, including when
                // WPA_EAP comes from the defaults above.
                if (entry.config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)
                        || entry.config.allowedKeyManagement.get(KeyMgmt.WPA_EAP)) {
                    // The eapMethod text goes through unchanged, and null when absent.
                    entry.config.setEap(getElementText(sec, "eapMethod"));

                    String phase2 = getElementText(sec, "eapPhase2");
                    // The prefix is added only when missing: "MSCHAPV2" becomes "auth=MSCHAPV2",
                    // "auth=GTC" stays as it is, and null or an empty string is passed through
                    // untouched.
                    if (!TextUtils.isEmpty(phase2) && !phase2.startsWith("auth=")) {
                        phase2 = "auth=" + phase2;
                    }
                    entry.config.setPhase2(phase2);

                    entry.config.setAnonymousIdentity(getElementText(sec, "eapAnonymousIdentity"));

                    entry.config.setCaCert(getElementText(sec, "eapCaCert"));

                    // The eapCredentials text is an id used as the key into creds, not the
                    // credential itself.
                    String credUid = getElementText(sec, "eapCredentials");
                    if (credUid == null) {
                        FileLogger.logWarn("unable to locate eap credentials for network: " + entry.name);
                    } else {
                        // An id with no entry in creds leaves identity, password, client
                        // certificate and private key unset, and nothing is logged, unlike the
                        // missing-id case above.
                        Credential c = (Credential) creds.get(credUid);

                        // If the appropriate credential is found, fill in
                        // the settings.
                        if (c != null) {
                            entry.config.setIdentity(c.identity);
                            entry.config.setPassword(c.password);
                            entry.config.setClientCert(c.clientCert);
                            entry.config.setPrivateKey(c.privateKey);
                        }
                    }
                }

                // wepConfig elements are found at any depth under sec and applied in document
                // order, so a later block replaces only the keys it actually provides.
                NodeList wepKeyNodes = sec.getElementsByTagName("wepConfig");
                if (wepKeyNodes != null && wepKeyNodes.getLength() > 0) {
                    for(int i=0; i<wepKeyNodes.getLength(); i++) {
                        Element wepKey = (Element)wepKeyNodes.item(i);
                        applyWepKeys(entry.config, wepKey);
                    }
                }

                // The pre-shared key is set only when present, stored as TextUtil.quote returns
                // it; otherwise the configuration keeps its constructed value.
                String psk = getElementText(sec, "wpaPresharedKey");
                if (psk != null) {
                    entry.config.setPreSharedKey(TextUtil.quote(psk));
                }
            }
        } catch (XPathExpressionException e) {
            // This catch sees only failures from evaluating "security", because each list above
            // catches its own. The SSID in the message is the value as TextUtil.quote returned it.
            FileLogger.logError2( "invalid authentication block under wifi config: " + entry.config.SSID + " " + e.toString());
        }
        return entry;
    }

    /**
     * Parses the whole string into a DOM. Malformed input, I/O errors and builder configuration
     * errors are logged, not rethrown, and give a null result, so callers must check for null
     * before calling parseConfigs.
     */
    public static Document parseXml( String xml ) {
        Document doc = null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        FileLogger.logInfo2("parsing server xml config");

        try {
            // Refuse DOCTYPE declarations so external entities are never resolved.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // If the parser lacks this feature, the failure is only logged and parsing goes ahead
            // without the DOCTYPE restriction.
            FileLogger.logDebug("doctype restriction not supported: " + e.toString());
        }

        try {
            DocumentBuilder builder = dbf.newDocumentBuilder();
            // The text is supplied as a character stream, so any encoding named in the XML
            // declaration does not change how it is decoded.
            doc = builder.parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException e) {
            FileLogger.logError2("parser configuration error: " + e.toString());
        } catch (SAXException e) {
            // Malformed XML and a rejected DOCTYPE both arrive here as SAXException, logged only
            // at debug level.
            FileLogger.logDebug("sax error parsing policy: " + e.toString());
        } catch (IOException e) {
            FileLogger.logDebug("IO error parsing policy: " + e.toString());
        }

        return doc != null ? doc : null;
    }

    /**
     * Maps wepKey1 to wepKey4 onto setWepKey0 to setWepKey3, so one-based names fill zero-based
     * slots. A key that is absent leaves its slot untouched, and the search covers all descendants
     * of elem.
     */
    private static void applyWepKeys(WifiConfigurationEx config, Element elem) {
        String wepKey = getElementText(elem, "wepKey1");
        if (wepKey != null) {
            config.setWepKey0(wepKey);
        }

        wepKey = getElementText(elem, "wepKey2");
        if (wepKey != null) {
            config.setWepKey1(wepKey);
        }

        wepKey = getElementText(elem, "wepKey3");
        if (wepKey != null) {
            config.setWepKey2(wepKey);
        }

        wepKey = getElementText(elem, "wepKey4");
        if (wepKey != null) {
            config.setWepKey3(wepKey);
        }

        // Update Tx Key Index
        wepKey = getElementText(elem, "wepKeyDefaultIndex");
        if (wepKey != null) {
            try {
                // The index is stored as parsed, so "2" gives 2. Text that does not parse, such as
                // "x" or " 2", is logged and keeps the earlier value; across several wepConfig
                // blocks, the last index that parses wins.
                config.wepTxKeyIndex = Integer.parseInt(wepKey);
            } catch (NumberFormatException e) {
                FileLogger.logDebug("exception caught parsing wep key index: " + e.toString());
            }
        }
    }

    /**
     * Applies a security element to an existing entry by the same steps parseNetwork runs on its
     * own security child: it maps names into bit sets with the same defaults, reads EAP fields and
     * credentials, and sets WEP keys and the PSK. entry.config and sec must both be non-null,
     * because their members are used directly without checks.
     */
    private void applyNetworkSecurity(WifiNetworkEntry entry, Element sec, HashMap creds) {
        NodeList res;
        try {
            // Auth algorithms again get no default when none match, so the set can stay empty.
            res = (NodeList) xpath.evaluate("authAlgorithms//authAlgorithm", sec, XPathConstants.NODESET);
            for (int itr = 0; itr < res.getLength(); itr++) {
                 String item = res.item(itr).getTextContent();
                 if(item.equals("LEAP")) {
                     entry.config.allowedAuthAlgorithms.set(AuthAlgorithm.LEAP);
                 } else if (item.equals("OPEN")){
                     entry.config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
                 } else if (item.equals("SHARED")){
                     entry.config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
                 } else if(!item.equals("")) {
                    FileLogger.logWarn("encountered unknown auth algorithm: " + res.item(itr));
                 }
            }
        } catch (XPathExpressionException e) {
            FileLogger.logError2("error parsing allowed auth algorithms: " + e.toString());
        }

        try {
            res = (NodeList) xpath.evaluate("keyManagements//keyManagement", sec, XPathConstants.NODESET);
            for (int itr = 0; itr < res.getLength(); itr++) {
                String item = res.item(itr).getTextContent();

                if (item.equals("NONE")) {
                    entry.config.allowedKeyManagement.set(KeyMgmt.NONE);
                } else if (item.equals("WPA_PSK")) {
                    entry.config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
                } else if (item.equals("WPA_EAP")) {
                    entry.config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
                } else if (item.equals("IEEE8021X")) {
                    entry.config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
                } else if(!item.equals("")) {
                    FileLogger.logWarn("encountered unknown key management: " + item);
                }
            }

            // Set default values here to avoid the case where no <keyManagement>
            // and/or no <keyManagements> is specified in the config.
            if (entry.config.allowedKeyManagement.isEmpty()) {
                // The WPA_EAP default also makes the EAP block below run, even when the policy
                // listed no key management at all.
                entry.config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
                entry.config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
            }
        } catch (XPathExpressionException e) {
            FileLogger.logError2("error parsing allowed key mgmt protocols: " + e.toString());
        }

        try {
            res = (NodeList) xpath.evaluate("groupCiphers//groupCipher", sec, XPathConstants.NODESET);
            for (int itr = 0; itr < res.getLength(); itr++) {
                String item = res.item(itr).getTextContent();

                if (item.equals("CCMP")) {
                    entry.config.allowedGroupCiphers.set(GroupCipher.CCMP);
                } else if (item.equals("TKIP")) {
                    entry.config.allowedGroupCiphers.set(GroupCipher.TKIP);
                } else if (item.equals("WEP104")) {
                    entry.config.allowedGroupCiphers.set(GroupCipher.WEP104);
                } else if (item.equals("WEP40")) {
                    entry.config.allowedGroupCiphers.set(GroupCipher.WEP40);
                } else if (!item.equals("")) {
                    FileLogger.logWarn("encountered unknown group cipher: " + item);
                }
            }

            // Set default values here to avoid the case where no <groupCipher>
            // and/or no <groupCiphers> is specified in the config.
            if (entry.config.allowedGroupCiphers.isEmpty()) {
                // An empty or unrecognised group cipher list falls back to all four ciphers.
                entry.config.allowedGroupCiphers.set(GroupCipher.CCMP);
                entry.config.allowedGroupCiphers.set(GroupCipher.TKIP);
                entry.config.allowedGroupCiphers.set(GroupCipher.WEP104);
                entry.config.allowedGroupCiphers.set(GroupCipher.WEP40);
            }
        } catch (XPathExpressionException e) {
            FileLogger.logError2("error parsing allowed group ciphers: " + e.toString());
        }

        try {
            res = (NodeList) xpath.evaluate("pairwiseCiphers//pairwiseCipher", sec, XPathConstants.NODESET);
            for (int itr = 0; itr < res.getLength(); itr++) {
                String item = res.item(itr).getTextContent();

                if (item.equals("NONE")){
                    entry.config.allowedPairwiseCiphers.set(PairwiseCipher.NONE);
                } else if (item.equals("TKIP")) {
                    entry.config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
                } else if (item.equals("CCMP")) {
                    entry.config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
                } else if (!item.equals("")) {
                    FileLogger.logWarn("encountered unknown pairwise cipher: " + item);
                }
            }

            // Set default values here to avoid the case where no <pairwiseCipher>
            // and/or no <pairwiseCiphers> is specified in the config.
            if (entry.config.allowedPairwiseCiphers.isEmpty()) {
                // The pairwise fallback is CCMP and TKIP, the same as in parseNetwork.
                entry.config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
                entry.config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
            }
        } catch (XPathExpressionException e) {
            FileLogger.logError2("error parsing allowed pairwise ciphers: " + e.toString());
        }

        try {
            res = (NodeList) xpath.evaluate("securityProtocols//securityProtocol", sec, XPathConstants.NODESET);
            for (int itr = 0; itr < res.getLength(); itr++) {
                String item = res.item(itr).getTextContent();

                if (item.equals("WPA")) {
                    entry.config.allowedProtocols.set(Protocol.WPA);
                } else if (item.equals("RSN")) {
                    entry.config.allowedProtocols.set(Protocol.RSN);
                } else if(!item.equals("")){
                    FileLogger.logWarn("encountered unknown protocol: " + item);
                }
            }

            // Set default values here to avoid the case where no <securityProtocol>
            // and/or no <securityProtocols> is specified in the config.
            if (entry.config.allowedProtocols.isEmpty()) {
                // The protocol fallback allows both WPA and RSN.
                entry.config.allowedProtocols.set(Protocol.WPA);
                entry.config.allowedProtocols.set(Protocol.RSN);
            }
        } catch (XPathExpressionException e) {
            FileLogger.logError2("error parsing allowed protocols: " + e.toString());
        }

        if (entry.config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)
                || entry.config.allowedKeyManagement.get(KeyMgmt.WPA_EAP)) {
            entry.config.setEap(getElementText(sec, "eapMethod"));

            String phase2 = getElementText(sec, "eapPhase2");
            // The phase-two value gets the "auth=" prefix only when it is non-empty and lacks one,
            // so "PAP" becomes "auth=PAP".
            if (!TextUtils.isEmpty(phase2) && !phase2.startsWith("auth=")) {
                phase2 = "auth=" + phase2;
            }
            entry.config.setPhase2(phase2);

            entry.config.setAnonymousIdentity(getElementText(sec, "eapAnonymousIdentity"));

            entry.config.setCaCert(getElementText(sec, "eapCaCert"));

            String credUid = getElementText(sec, "eapCredentials");
            if (credUid == null) {
                FileLogger.logWarn("unable to locate eap credentials for network: " + entry.name);
            } else {
                // A missing credential id or an unknown one leaves the four credential fields as
                // they were on the entry.
                Credential c = (Credential) creds.get(credUid);

                // If the appropriate credential is found, fill in
                // the settings.
                if (c != null) {
                    entry.config.setIdentity(c.identity);
                    entry.config.setPassword(c.password);
                    entry.config.setClientCert(c.clientCert);
                    entry.config.setPrivateKey(c.privateKey);
                }
            }
        }

        // Every wepConfig element found under sec is applied in order, so later blocks override
        // the slots they set.
        NodeList wepKeyNodes = sec.getElementsByTagName("wepConfig");
        if (wepKeyNodes != null && wepKeyNodes.getLength() > 0) {
            for(int i=0; i<wepKeyNodes.getLength(); i++) {
                Element wepKey = (Element)wepKeyNodes.item(i);
                applyWepKeys(entry.config, wepKey);
            }
        }

        // The PSK is written only when the element exists, replacing any earlier value.
        String psk = getElementText(sec, "wpaPresharedKey");
        if (psk != null) {
            entry.config.setPreSharedKey(TextUtil.quote(psk));
        }
    }

    /**
     * Collects, for each matching descendant in document order, the value of its first child node.
     * A match with no children, such as an empty ssid element, is skipped. A first child that is
     * an element adds null. Text split by a comment yields only the first piece:
     * <ssid>Home<!--x-->Net</ssid> gives "Home".
     */
    private static Vector getElementTexts(Element element, String name) {
        Vector values = new Vector();
        NodeList list = element.getElementsByTagName(name);
        for ( int i = 0; i < list.getLength(); i++) {
            Element elem = (Element)list.item(i);
            if ( elem != null ) {
                Node child = elem.getFirstChild();
                if ( child != null ) {
                    values.add( child.getNodeValue());
                }
            }
        }

        return values;
    }

    /**
     * Returns the parsed int, or 1 when the element is absent or its text does not parse. "5"
     * gives 5, but " 5" gives 1, because Integer.parseInt does not trim.
     */
    private static int getElementInt(Element element, String name) {
        int defaultValue = 1;

        String value = getElementText(element, name);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                FileLogger.logDebug("exception caught parsing int: " + e.toString());
            }
        }

        return defaultValue;
    }

    /**
     * Trims the text and accepts "true" or "false" in any case; other text counts as true only
     * when it parses as an int above zero. "TRUE" gives true, "2" gives true, "0" and "-1" give
     * false, and "yes" is logged and gives false, the same as when the element is absent.
     */
    private static boolean getElementBoolean(Element element, String name) {
        boolean result = false;
        String value = getElementText(element, name);
        if (value != null) {
            value = value.trim();
            if (value.equalsIgnoreCase("false"))
                result = false;
            else if (value.equalsIgnoreCase("true"))
                result = true;
            else {
                try {
                    result = (Integer.parseInt(value) > 0) ? true : false;
                } catch (Exception e) {
                    FileLogger.logDebug("exception caught parsing boolean: " + e.toString());
                }
            }
        }
        return result;
    }

    /**
     * Builds a WifiPolicy from a parsed document. The caller's networkHashes map is stored on the
     * policy, and each network's entry is added to this parser's networks map unless its
     * configuration reports itself managed.
     */
    public final WifiPolicy parseConfigs( Document doc, HashMap networkHashes) {
        WifiPolicy policy = new WifiPolicy();
        try {
            policy.networkHashes = networkHashes;
            // The absolute path requires the root element to be wifiNetworkConfigs. Any other root
            // matches nothing, and the policy simply carries the existing networks map.
            NodeList res = (NodeList) xpath.evaluate("/wifiNetworkConfigs//wifiNetworkConfig", doc, XPathConstants.NODESET);

            for (int itr = 0; itr < res.getLength(); itr++) {
                // The map handed to parseNetwork as its credential lookup is policy.networkHashes,
                // the caller's own map.
                WifiNetworkEntry entry = parseNetwork((Element) res.item(itr), policy.networkHashes);

                // Entries whose configuration reports isManaged() are logged and not stored, so
                // they never reach the policy.
                if(!entry.config.isManaged()) {
                    // HashMap.put replaces any earlier entry with the same name, whether it came
                    // from this document or from an earlier call.
                    this.networks.put(entry.name, entry);
                } else {
		   FileLogger.logDebug("Network config is unsupported and will not be applied");
                }
            }
        } catch (XPathExpressionException e) {
            FileLogger.logError2("xpath error parsing wifiNetworkConfigs block: " + e.toString());
        }
        // These assignments follow the catch, so even after an XPath failure the policy carries
        // the document and the shared networks map.
        policy.document = doc;
        policy.networks = this.networks;
        return policy;
    }
}
