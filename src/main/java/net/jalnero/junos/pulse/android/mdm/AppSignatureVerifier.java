/*
 * Decides whether a calling package is allowed by hashing its name together with each of its
 * signing signatures and looking the result up in a list of allowed hashes. The list is loaded
 * from a string-array resource by the constructor, and verifyCaller only compares against that
 * list. Each hash is DeviceUtils.md5Hex applied to "packageName:signatureChars".
 */
package net.jalnero.junos.pulse.android.mdm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.util.List;
import java.util.Vector;

import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public final class AppSignatureVerifier
{
    private static final String TAG = "AppSignature";

    private Context context;
    
    /**
     * Vector.contains compares with String.equals, so a match needs the exact string md5Hex
     * returns, letter case included.
     */
    private List allowedHashes = new Vector();
    
    public AppSignatureVerifier(Context context2)
    {
        context = context2;

        String[] hashes = context.getResources().getStringArray(R.array.vpn_profile_allowed_package_md5);
        for ( int i = 0; i < hashes.length; i++ )
        {
            allowedHashes.add(hashes[i]);
        }
    }

    /**
     * Returns true if the MD5 of the package name and one of its signatures
     * is in the list of allowed hashes.
     */
    public boolean verifyCaller(String callerPackageName)
    {
        try 
        {
            // GET_SIGNATURES makes the returned info carry the package's signatures. An unknown
            // package name throws NameNotFoundException, which is caught below, so the method
            // returns false.
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(callerPackageName, PackageManager.GET_SIGNATURES);
            if ( pkgInfo == null )
            {
                AppLog.logDebug("verifyCaller pkgInfo is null");
            }
            else
            {
                Signature[] sigs = pkgInfo.signatures;
                if ( sigs == null || !(sigs.length > 0) )
                {
                    AppLog.logDebug("verifyCaller sigs is null or length <= 0");
                }
                else
                {
                    // One matching signature is enough. For example, package "a.b" with signatures
                    // S1 and S2 tries "a.b:"+S1 chars, then "a.b:"+S2 chars.
                    for ( int i = 0; i < sigs.length; i++ )
                    {
                        String md5sig = DeviceUtils.md5Hex(callerPackageName + ":" + sigs[i].toCharsString());
                        if ( allowedHashes.contains(md5sig) )
                        {
                            return true;
                        }
                        else
                        {
                            AppLog.logDebug("verifyCaller failed for " + callerPackageName + ":" + sigs[i].toCharsString() + " md5=" + md5sig);
                        }
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            AppLog.logError2("verifyCaller exception: " + e.getMessage());
        }

        // Reached on every failing path: null package info, no signatures, no matching hash, or an
        // unknown package.
        return false;
    }
}
