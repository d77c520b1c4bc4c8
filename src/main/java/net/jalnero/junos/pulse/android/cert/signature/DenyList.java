package net.jalnero.junos.pulse.android.cert.signature;

import java.util.Map;

/**
 * Deny list class. Can store the denied certificate hashes or names.
 *
 */
public final class DenyList extends HashVerifier {

    // Singleton instance
    private static DenyList INSTANCE = null;
    // Certificate hash storage
    private static HashRegistry storage;

    /**
     * Private constructor since this is a singleton
     * class.
     */
    private DenyList() {
        // Initialize deny list storage
        storage = new HashRegistry();
        // Deny list starts deactivated
        storage.deactivate();
    }

    /**
     * Returns the singleton DenyList instance.
     * @return the shared instance
     */
    public static DenyList getInstance() {
        // Lazy creation with no locking; concurrent first calls can build two instances.
        if (INSTANCE == null) {
            // The constructor replaces the static storage and deactivates it again, so a second
            // instance would reset the list.
            INSTANCE = new DenyList();
        }
        return INSTANCE;
    }

    /**
     * Sets the hash values of a signature and the user defined name 
     * to be matched to the hash values of certificates of Android 
     * applications.
     * @param  hashMap  Map where key value is hash and the key's value is a short name for the signature.
     */
    @Override
    public final void setHashes(Map hashMap) {
        // Storing hashes goes through the registry; the shown code never reactivates the list
        // after the constructor deactivates it.
        storage.setHashes(hashMap);
    }

    /**
     * Checks if the deny list contains a given certificate
     * hash value.
     * @param certificateHash
     * @return True if contains, false otherwise
     */
    @Override
    public final boolean containsHash(String certificateHash) {
        boolean result = false; 
        try {
            // A NullPointerException from the registry counts as not denied, so lookup failures
            // let the item through.
            result = storage.containsHash(certificateHash);
        } catch (NullPointerException e) {
            return false;
        }
        return(result);
    }

    /**
     * Retrieves the hash values and the user defined names that
     * are used to compare hashes to signatures of the 
     * application package files. 
     * @return Retrieved hash in a map where key is a hash of a signature and the value is a name of that signature 
     */
    @Override
    public final Map getHashes() {
        return storage.getHashes();
    }

    /**
     * Checks if the deny list contains a given certificate
     * name.
     * @param packageName Package name to be scanned
     * @return True if contains, false otherwise
     */
    @Override
    public final boolean containsName(String packageName) {
        boolean result = false; 
        try {
            // Name lookups that throw NullPointerException are also treated as not denied.
            result = storage.containsName(packageName);
        } catch (NullPointerException e) {
            return false;
        }
        return(result);
    }
}
