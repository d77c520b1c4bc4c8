package net.jalnero.junos.pulse.android.cert.signature;

import java.util.Map;

/**
 * Allow list class. Can store the allowed certificate hashes or names.
 *
 */
public final class AllowList extends HashVerifier {

    // Singleton instance
    private static AllowList INSTANCE = null;
    // Certificate hash storage
    private static HashRegistry storage;

    /**
     * Private constructor since this is a singleton
     * class.
     */
    private AllowList() {
        // Initialize the certificate hash storage
        storage = new HashRegistry();
    }

    /**
     * Returns the singleton AllowList instance.
     * @return the shared instance
     */
    public static AllowList getInstance() {
        // Lazy creation with no locking; concurrent first calls can build two instances.
        if (INSTANCE == null) {
            // The constructor assigns the static storage, so a second instance would replace the
            // shared registry.
            INSTANCE = new AllowList();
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
        // The registry is shared by all callers; what happens to entries that were set before is
        // up to HashRegistry.
        storage.setHashes(hashMap);
    }

    /**
     * Checks if the allow list contains a given certificate
     * hash value.
     * @param certificateHash
     * @return True if contains, false otherwise
     */
    @Override
    public final boolean containsHash(String certificateHash) {
        boolean result = false; 
        try {
            // A NullPointerException from the registry, for example on a null hash, counts as not
            // listed, not as an error.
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
     * Checks if the allow list contains a given certificate
     * name.
     * @param packageName Package name to be scanned
     * @return True if contains, false otherwise
     */
    @Override
    public final boolean containsName(String packageName) {
        boolean result = false; 
        try {
            // A NullPointerException here also counts as not listed, so a lookup failure always
            // gives false.
            result = storage.containsName(packageName);
        } catch (NullPointerException e) {
            return false;
        }
        return(result);
    }
}
