/*
 * Extends the platform WifiConfiguration with private copies of the WEP and pre-shared keys, a
 * sync priority and a managed flag, and reaches the enterprise (802.1x) settings through
 * reflection. The constructor looks up the nested enterprise field class, the public enterprise
 * fields and the setValue and value methods once per instance. Each enterprise setter or getter
 * then reads the field's holder object from this instance and invokes one of those methods on it.
 * The key setters write both the private copy and the platform field, and equals compares the
 * private copies with the platform fields and the reflected enterprise values, which
 * PulseWifiManager.mergeNetworks uses to decide whether a managed network is removed and added
 * again.
 */
package net.jalnero.junos.pulse.android.mdm.wifi;

import android.net.wifi.WifiConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.BitSet;

import net.jalnero.junos.pulse.android.util.TextUtil;
import net.jalnero.junos.pulse.android.util.AppLog;

/**
 * WiFi configuration subclass that supports the enterprise field operations used by the client
 */
public class WifiConfigurationEx extends WifiConfiguration {

	private static final String TAG = "WifiConfigurationEx";
	
	/**
	 * Each name must equal a public WifiConfiguration field name exactly, because
	 * initEnterpriseFields compares them with equals after trimming; a name with no match leaves
	 * its Field null.
	 */
	private static final String PRIVATE_KEY_NAME = "private_key";
	private static final String PHASE2_NAME = "phase2";
	private static final String PASSWORD_NAME = "password";
	private static final String IDENTITY_NAME = "identity";
	private static final String EAP_NAME = "eap";
	private static final String CLIENT_CERT_NAME = "client_cert";
	private static final String CA_CERT_NAME = "ca_cert";
	private static final String ANONYMOUS_IDENTITY_NAME = "anonymous_identity";
	/**
	 * Written in the '$' binary form because Class.getName reports nested classes that way, and
	 * the lookup compares against getName.
	 */
	private static final String ENTERPRISE_FIELD_CLASS_NAME = "android.net.wifi.WifiConfiguration$EnterpriseField";

    private String wepKey0;
    private String wepKey1;
    private String wepKey2;
    private String wepKey3;
    private String preSharedKeyValue;
    
	/**
	 *  used for ordering the wifi config priorities and synchronizing them
	 *  with existing settings on the client
	 */
    private int syncPriority;

	/**
	 * indicates this network config is managed, and should be removed if the profile is uninstalled
	 */
    private boolean managed;
    
    /**
     * Stays null when the platform has no such nested class, and every enterprise getter and
     * setter then fails inside its own try block.
     */
    @SuppressWarnings("rawtypes")
	private Class enterpriseFieldClass;
    /**
     * Both methods are chosen by name alone, taking the first public method found with that name.
     */
    private Method setValueMethod;
    private Method valueMethod;		
    private Field eapField;
    private Field phase2Field;
    private Field anonymousIdentityField;
    private Field caCertField;
    private Field privateKeyField;
    private Field identityField;
    private Field passwordField;
    private Field clientCertField;
    
	/**
	 *  builds a wifiConfiguration that supports modification of the
	 *  enterprise attributes through reflection
	 */
    public WifiConfigurationEx() {

        // The reflection lookups run only after these defaults are set, since the reverse order
        // would wipe out the fields just found.
        syncPriority = 0;
        enterpriseFieldClass = null;
        setValueMethod = null;
        valueMethod = null;
        
        eapField = null;
        phase2Field = null;
        anonymousIdentityField = null;
        caCertField = null;
        privateKeyField = null;
        identityField = null;
        passwordField = null;
        clientCertField = null;
        
		// initialize the enterprise fields, needed for WPA EAP support
		initEnterpriseFields();
    }

    
    private void setManaged(boolean b) {
   	
		managed = b;
	}

	/**
	 * 
	 * little routine to deal with java null string case
	 */
	private static boolean equalsNullSafe(String s1, String s2)
    {
        // Handles the both-null and first-null cases before calling equals; when only s2 is null,
        // String.equals(null) returns false.
        if(s1 == null && s2 == null)
            return true;
        if(s1 == null && s2 != null)
            return false;
        else
            return s1.equals(s2);
    }
	
	/**
	 * 
	 * little routine to deal with java null case with bitSets
	 */
	private static boolean equalsBitSetNullSafe(BitSet bs1, BitSet bs2) {
		
		// Same null handling as equalsNullSafe, applied to BitSet.
		if(bs1 == null && bs2 == null)
			return true;
		if(bs1 == null && bs2 != null)
			return false;
		else
			return bs1.equals(bs2);
	}

	private String getDecodedSsid() {
      
    	return TextUtil.decodeSsid(SSID);
    }

	private int getPriority() {
		
		return syncPriority;
	}
	
	private String getWepKey0() {
		
		return wepKey0;
	}
	
	private String getWepKey1() {
		
		return wepKey1;
	}
	
	private String getWepKey2() {
		
		return wepKey2;
	}
	
	private String getWepKey3() {
		
		return wepKey3;
	}
	
	private String getPreSharedKey() {
		
		return preSharedKeyValue;
	}

	/**
	 * Reads the holder object stored in eapField on this instance and invokes its value method on
	 * it; any failure, including a null Field or Method when the lookup found nothing, is caught
	 * and yields null. The other enterprise getters below follow the same pattern with their own
	 * Field.
	 */
	private String getEap() {
		
		String val = null;
		try {

			val = (String) valueMethod.invoke(eapField.get(this), (Object[]) null);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return val;
	}

	private String getPhase2() {
		
		String val = null;
		try {
			
			val = (String) valueMethod.invoke(phase2Field.get(this), (Object[]) null);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return val;
	}

	private String getAnonymousIdentity() {
		
		String val = null;
		try {
			
			val = (String) valueMethod.invoke(anonymousIdentityField.get(this), (Object[]) null);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return val;
	}

	private String getCaCert() {
		
		String val = null;
		try {
			
			val = (String) valueMethod.invoke(caCertField.get(this), (Object[]) null);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return val;
	}

	private String getPrivateKey() {
		
		String val = null;
		try {
			
			val = (String) valueMethod.invoke(privateKeyField.get(this), (Object[]) null);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return val;
	}

	private String getIdentity() {
		
		String val = null;
		try {
			
			val = (String) valueMethod.invoke(identityField.get(this), (Object[]) null);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return val;
	}

	private String getPassword() {
		
		String val = null;
		try {
			
			val = (String) valueMethod.invoke(passwordField.get(this), (Object[]) null);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return val;
	}

	private String getClientCert() {
		
		String val = null;
		try {
			
			val = (String) valueMethod.invoke(clientCertField.get(this), (Object[]) null);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return val;
	}


	/**
	 * initialize the enterprise fields that are used by the class. These get used
	 * to configure advanced 802.1x features on the wifiConfig
	 * 
	 */
	private void initEnterpriseFields() {
		
		// getClasses returns public member classes, so the loop stops at the first one whose
		// binary name matches.
		for (@SuppressWarnings("rawtypes") Class cls : WifiConfiguration.class.getClasses()) 
		{
			if (cls.getName().equals(ENTERPRISE_FIELD_CLASS_NAME)) 
			{
				enterpriseFieldClass = cls;
				break;
			}
		}
		
		if (enterpriseFieldClass != null) {
        	// Fields are looked up only when the enterprise class exists; getFields lists public
        	// fields, and the else-if chain puts each matching one in its slot.
        	for (Field field : WifiConfiguration.class.getFields()) {
        		
            	if (field.getName().trim().equals(ANONYMOUS_IDENTITY_NAME)) 
            	{
            		anonymousIdentityField = field;
            	}
            	else if (field.getName().trim().equals(CA_CERT_NAME)) 
            	{
            		caCertField = field;
            	}
            	else if (field.getName().trim().equals(CLIENT_CERT_NAME)) 
            	{
            		clientCertField = field;
            	}
            	else if (field.getName().trim().equals(EAP_NAME)) 
            	{
            		eapField = field;
            	}
            	else if (field.getName().trim().equals(IDENTITY_NAME)) 
            	{
            		identityField = field;
            	}
            	else if (field.getName().trim().equals(PASSWORD_NAME)) 
            	{
            		passwordField = field;
            	}
            	else if (field.getName().trim().equals(PHASE2_NAME)) 
            	{
            		phase2Field = field;
            	}
            	else if (field.getName().trim().equals(PRIVATE_KEY_NAME)) 
            	{
            		privateKeyField = field;
            	}
        	}
        	
        	// Two separate passes find setValue and value, each stopping at its first match.
        	for (Method method : enterpriseFieldClass.getMethods()) {
        		
            	if (method.getName().trim().equals("setValue")) 
            	{
            		setValueMethod = method;
            		break;
            	}
        	}
        	
        	for (Method method : enterpriseFieldClass.getMethods()) {
        		
            	if (method.getName().trim().equals("value")) 
            	{
            		valueMethod = method;
            		break;
            	}
        	}
		}
		else {
	    	
	        // With no enterprise class every Field and Method stays null, so later enterprise
	        // reads return null and writes only print a stack trace.
	        AppLog.logError2("no enterprise field found in wifi config");
		}
	}

	/**
	 * Sets only syncPriority, which equals compares; the platform priority field is not touched
	 * here.
	 */
	public final void setPriority(int i) {
		
		syncPriority = i;
	}

	/**
	 * Writes both the private copy, which equals compares, and slot 0 of the platform wepKeys
	 * array; setting only one would let the two disagree. The other WEP setters do the same for
	 * slots 1 to 3.
	 */
	public final void setWepKey0(String s) {
		
		wepKey0 = s;
		wepKeys[0] = s;
	}

	public final boolean isManaged() {
		
		return managed;
	}

	public final void setWepKey1(String s) {
		
		wepKey1 = s;
		wepKeys[1] = s;
	}

	public final void setWepKey2(String s) {
		
		wepKey2 = s;
		wepKeys[2] = s;
	}

	public final void setWepKey3(String s) {
		
		wepKey3 = s;
		wepKeys[3] = s;
	}

	/**
	 * Keeps preSharedKeyValue, which equals compares, in step with the platform preSharedKey
	 * field.
	 */
	public final void setPreSharedKey(String s) {
		
		preSharedKeyValue = s;
		preSharedKey = s;
	}

    /**
     * Bit sets and strings go through the null-safe helpers, so two nulls match and a null against
     * a value does not. Key material is compared through the private copies rather than wepKeys or
     * preSharedKey, and priority through syncPriority. When the enterprise lookups failed, the
     * getters return null on both sides and those fields count as equal. Any other object type,
     * including a plain WifiConfiguration, is unequal.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean flag = true;
        if(this != o)
        {
            if(!(o instanceof WifiConfigurationEx))
            {
                flag = false;
            } else
            {
            	WifiConfigurationEx wifiConfig = (WifiConfigurationEx)o;
                if(!equalsBitSetNullSafe(allowedAuthAlgorithms, wifiConfig.allowedAuthAlgorithms) || 
                		
                   !equalsBitSetNullSafe(allowedGroupCiphers, wifiConfig.allowedGroupCiphers) || 
                   !equalsBitSetNullSafe(allowedKeyManagement, wifiConfig.allowedKeyManagement) || 
                   !equalsBitSetNullSafe(allowedPairwiseCiphers, wifiConfig.allowedPairwiseCiphers) || 
                   !equalsBitSetNullSafe(allowedProtocols, wifiConfig.allowedProtocols) || 
                   !equalsNullSafe(BSSID, wifiConfig.BSSID) || 
                   !equalsNullSafe(SSID, wifiConfig.SSID) || 
                   networkId != wifiConfig.networkId || 
                   !equalsNullSafe(preSharedKeyValue, wifiConfig.preSharedKeyValue) || 
                   syncPriority != wifiConfig.syncPriority || 
                   status != wifiConfig.status || 
                   !equalsNullSafe(wepKey0, wifiConfig.wepKey0) || 
                   !equalsNullSafe(wepKey1, wifiConfig.wepKey1) || 
                   !equalsNullSafe(wepKey2, wifiConfig.wepKey2) || 
                   !equalsNullSafe(wepKey3, wifiConfig.wepKey3) || 
                   wepTxKeyIndex != wifiConfig.wepTxKeyIndex || 
                   !equalsNullSafe(getAnonymousIdentity(), wifiConfig.getAnonymousIdentity()) ||
                   !equalsNullSafe(getCaCert(), wifiConfig.getCaCert()) ||
                   !equalsNullSafe(getClientCert(), wifiConfig.getClientCert()) ||
                   !equalsNullSafe(getEap(), wifiConfig.getEap()) ||
                   !equalsNullSafe(getIdentity(), wifiConfig.getIdentity()) ||
                   !equalsNullSafe(getPassword(), wifiConfig.getPassword()) ||
                   !equalsNullSafe(getPhase2(), wifiConfig.getPhase2()) ||
                   !equalsNullSafe(getPrivateKey(), wifiConfig.getPrivateKey())
                )
                    flag = false;
            }
        }
        return flag;
    }

    /**
     * Fetches the holder object from eapField and calls its setValue with s; exceptions are caught
     * and only printed, so the caller gets no signal that the value was not set. The setters below
     * repeat this pattern.
     */
    public final void setEap(String s) {
		try {

			setValueMethod.invoke(eapField.get(this), s);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * set the phase2 enterprise field via reflection in the underlying WifiConfiguration object
	 */
	public final void setPhase2(String s) {
		try {
			
			setValueMethod.invoke(phase2Field.get(this), s);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * set the anonymous ID enterprise field via reflection in the underlying WifiConfiguration object
	 * 
	 */
	public final void setAnonymousIdentity(String s) {
		try {
			
			setValueMethod.invoke(anonymousIdentityField.get(this), s);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * set the ca cert enterprise field via reflection in the underlying WifiConfiguration object
	 */
	public final void setCaCert(String s) {
		try {
			
			setValueMethod.invoke(caCertField.get(this), s);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * set the private key enterprise field via reflection in the underlying WifiConfiguration object
	 */
	public final void setPrivateKey(String s) {
		try {
			
			setValueMethod.invoke(privateKeyField.get(this), s);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * set the identity enterprise field via reflection in the underlying WifiConfiguration object
	 */
	public final void setIdentity(String s) {
		try {
			
			setValueMethod.invoke(identityField.get(this), s);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * set the password enterprise field via reflection in the underlying WifiConfiguration object
	 */
	public final void setPassword(String s) {
		try {
			
			setValueMethod.invoke(passwordField.get(this), s);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * set the client cert enterprise field via reflection in the underlying WifiConfiguration object
	 */
	public final void setClientCert(String s) {
		try {
			
			setValueMethod.invoke(clientCertField.get(this), s);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
}
