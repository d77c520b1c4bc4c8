/*
 * Holds one VPN profile's settings as plain fields with getters and setters, plus an int bit field
 * of flags. Single-bit accessors read, set or clear one bit each, while getFlags and setFlags read
 * or replace the whole field. isUsable combines isTokenProfile, bit 8 of the flags, the token,
 * password and host to decide whether the profile qualifies. Token profiles never qualify.
 */
package net.jalnero.junos.pulse.android.database;

import android.text.TextUtils;

public final class VpnProfile {

    /**
     * Bit field of the profile flags.
     */
    private int flags;

    public boolean isFlag1()
    {
    	return ((flags & 1) != 0);
    }
    /**
     * Only sets bit 1 and has no matching clear, so setFlags is the only way here to turn it off
     * again.
     */
    public void setFlag1()
    {
    	flags |= 1;
    }
    
    public boolean isFlag2()
    {
    	return ((flags & 2) != 0);
    }
    private void setFlag2(boolean newFlagValue)
    {
    	// Clearing ANDs with the complement and leaves the other bits as they were. For example,
    	// flags 0x13 becomes 0x11.
    	if ( newFlagValue )
            this.flags |= 2;
        else
            this.flags &= ~2;
    }
    
    private void setFlag4(boolean newFlagValue)
    {
    	if ( newFlagValue )
            this.flags |= 4;
        else
            this.flags &= ~4;
    }
    
    private boolean isFlag8()
    {
        return ( (flags & 8) != 0);
    }
    
    public boolean isFlag16()
    {
        return ( (flags & 0x10) != 0);
    }
    private void setFlag16(boolean newFlagValue)
    {
    	if ( newFlagValue )
            this.flags |= 0x10;
        else
            this.flags &= ~0x10;
    }
    
    public boolean isFlag32()
    {
        return ( (flags & 0x20) != 0);
    }
    private void setFlag32(boolean newFlagValue)
    {
    	if ( newFlagValue )
            this.flags |= 0x20;
        else
            this.flags &= ~0x20;
    }
    
    public boolean isFlag64()
    {
    	return ( (flags & 0x40) != 0);
    }
    private void setFlag64(boolean newFlagValue)
    {
    	if ( newFlagValue )
            this.flags |= 0x40;
        else
            this.flags &= ~0x40;
    }

    
    public int getFlags()
    {
       return flags;
    }
    public void setFlags(int flags)
    {
       this.flags = flags;
    }
    
    /**
     * Starts at -1 and keeps that value until setId is called.
     */
    private long id = -1;
	public long getId() {
		return this.id;
	}
	public void   setId(long value)
	{
		this.id = value;
	}
    
    private String displayName;
    public void setDisplayName(String name)
    {
        this.displayName = name;
    }
    public String getDisplayName()
    {
        return this.displayName;
    }
    
    private String url;
    public void setUrl(String val)
    {
        this.url = val;
    }
    public String getUrl()
    {
        return this.url;
    }
    
    private String token;
    public void setToken(String val)
    {
        this.token = val;
    }
    public String getToken()
    {
        return this.token;
    }
    
    private String host;
    public void setHost(String val)
    {
        this.host = val;
    }
    public String getHost()
    {
        return this.host;
    }
    
    private String password;
    public void setPassword(String val)
    {
        this.password = val;
    }
    public String getPassword()
    {
        return this.password;
    }
    
    private String username;
    public void setUsername(String val)
    {
        this.username = val;
    }
    public String getUsername()
    {
        return this.username;
    }
    
    private String realm;
    public void setRealm(String val)
    {
        this.realm = val;
    }
    public String getRealm()
    {
        return this.realm;
    }
    
    private String role;
    public void setRole(String val)
    {
        this.role = val;
    }
    public String getRole()
    {
        return this.role;
    }
    
    private String uuid;
    public void setUuid(String val)
    {
        this.uuid = val;
    }
    public String getUuid()
    {
        return this.uuid;
    }
    
    private String alias;
    public void setAlias(String val)
    {
        this.alias = val;
    }
    public String getAlias()
    {
        return this.alias;
    }
    
    private String secret;
    public void setSecret(String val)
    {
        this.secret = val;
    }
    
    public String getSecret()
    {
        return this.secret;
    }
    
    /**
     * true: token and password are set and the token starts with "Token_"
     */
    public boolean isTokenProfile()
    {
        return
        token != null &&
        password != null &&
        token.startsWith("Token_");
    }

    /**
     * Token profiles are rejected before the other rules run. So a profile with token "Token_1"
     * and a password returns false, even though it would pass the first test below.
     */
    public boolean isUsable()
    {
        if ( isTokenProfile() )
            return false;
        
        // Any one of three alternatives suffices: token and password both non-null (empty strings
        // count, since only null is checked); bit 8 set with a non-empty token; or a non-empty
        // host. For example, flags 8 with token "abc" and no password passes by the second rule,
        // and flags 0 with host "vpn" passes by the third.
        return (
                ( (token != null) && (password != null) ) ||
                ( ( (flags & 8) != 0 )  && ( !TextUtils.isEmpty(token) ) ) ||
                ( ( !TextUtils.isEmpty(host) )  )
                );
    }
}
