/*
 * The kinds of DNS resolution, each with a fixed integer code that getValue, toString and
 * valueOf(Integer) translate in both directions.
 */
package com.framework.models;

/**
 * DNS类型枚举
 */
public enum DnsType  {
    LocalDns(0),
    TXDns(1),
    ALDns(2);

    /**
     * The 0 default is overwritten by each constant's constructor argument.
     */
    private int value=0;

    private DnsType(int value)
    {
        this.value=value;
    }

    public int getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        // Maps the stored code back to the constant's name.
        switch (this.value)
        {
            case 0:
                return "LocalDns";
            case 1:
                return "TXDns";
            case 2:
                return "ALDns";
            default:
                return "LocalDns";
        }
    }

    /**
     * Overloads the generated valueOf(String) and takes the stored code instead; null or an
     * unknown code such as 7 falls back to LocalDns.
     */
    public static DnsType valueOf(Integer dt)
    {
        if(dt==null)
            return LocalDns;

        switch (dt)
        {
            case 0:
                return LocalDns;
            case 1:
                return TXDns;
            case 2:
                return ALDns;
            default:
                return LocalDns;
        }
    }
}
