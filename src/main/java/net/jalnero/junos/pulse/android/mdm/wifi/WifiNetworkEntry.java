package net.jalnero.junos.pulse.android.mdm.wifi;

/**
 * 
 * Contains all of the data for a WifiConfigurationEx object along with a
 * hash value for making sure it's unique and synced up 
 *
 */
public final class WifiNetworkEntry {

	/**
	 * the underlying wifi configuration
	 */
	public WifiConfigurationEx config;
	
	
	/**
	 * name of the network it describes
	 */
	public String name;

	/**
	 *  hash code used for matching network configs
	 */
	public int hash;

	/**
	 * Unused private accessor for the public name field.
	 */
	private String getName() {
	
		return name;
	}

    /**
     * entries are equal when their hash and configured priority match
     */
	@Override
	public final boolean equals(Object o)
    {
        boolean flag = false;
        if(o instanceof WifiNetworkEntry)
        {
            WifiNetworkEntry wifiNetworkEntry = (WifiNetworkEntry)o;
            // Equality uses the stored hash plus the config priority, while hashCode returns only
            // the hash, so equal entries always share a hash code.
            if(wifiNetworkEntry.hashCode() == hashCode() && wifiNetworkEntry.config.priority == config.priority) {
            	
                flag = true;
            }
        }
        return flag;
    }

	/**
	 * return the stored hash code
	 * 
	 */
	@Override
	public final int hashCode()
    {
        return hash;
    }
}
