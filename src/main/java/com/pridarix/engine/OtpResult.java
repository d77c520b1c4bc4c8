package com.pridarix.engine;

/**
 * Represents an OTP result that contains the value as well
 * as how long until the value expires.
 */
public final class OtpResult
{
    private String value;
    private int remainingSeconds;
    
    /**
     * This constructor yields an empty value and -1 seconds to mark that no remaining time is
     * known.
     */
    private OtpResult()
    {
        this.value = "";
        this.remainingSeconds = -1;
    }
    
    OtpResult(String otpValue, int remainingTimeInSeconds)
    {
        // Null values are rejected, so getValue never returns null for objects built through this
        // constructor.
        if (otpValue == null)
        {
            throw new NullPointerException();
        }
        
        this.value = otpValue;
        this.remainingSeconds = remainingTimeInSeconds;
    }
    
    
    public final String getValue()
    {
        return value;
    }
    
    
    public final int getRemainingSeconds()
    {
        return remainingSeconds;
    }

}
