/*
 * Holds one device fault record: a type code, a device address, and a millisecond timestamp taken
 * at construction.
 */
package com.mibetia.shanlanec.model;

import java.util.Date;

public class Error
{
    public int type;
    public long date = new Date().getTime();
    public String macStr;
    public static final String TABLENAME = "smoking_error";

    public Error(int type, String macStr)
    {
        this.type = type;
        this.macStr = macStr;
    }
}
