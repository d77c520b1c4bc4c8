package com.pridarix.engine;

import com.b.c.exception.FramingException;

import java.util.HashMap;

/**
 * Represents the stored data of a token.
 */
public interface TokenData
{
    /**
     * Reading the serial may fail with FramingException, unlike the other getters.
     */
    public String getSerial()
    throws FramingException;
    
    public String getName();
    
    public String getType();
    public String getVersion();
    
    public HashMap getAttributes();
}
