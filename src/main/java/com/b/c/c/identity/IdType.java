package com.b.c.c.identity;

/**
 * The device identifiers that are cached once read.
 */
public enum IdType {
    IMEI, AltIMEI, MAC
}
