package com.tibco.ep.dtm.discovery;

/**
 * A large property fragment. Used where property values are large and need to
 * be fragmented into multiple discovery PDUs.
 */
class DiscoveryPDUPropertyFragment
{
    /**
     * Immutable value holding one received piece of a large property.
     */
    private final String name;
    private final String value;
    private final int totalFragments;
    private final int fragmentNum;

    DiscoveryPDUPropertyFragment( String name, String value, int totalFragments, int fragmentNum)
    {
        this.name = name;
        this.value = value;
        this.totalFragments = totalFragments;
        this.fragmentNum = fragmentNum;
    }

    /**
     * Return the property name
     */
    String getName()
    {
        return name;
    }

    /**
     * Return the property value.
     */
    String getValue()
    {
        return value;
    }

    /**
     * Return the total number of fragments.
     */
    int getTotalFragments()
    {
        return totalFragments;
    }

    /**
     * Return the fragment number.
     */
    int getFragmentNumber()
    {
        return fragmentNum;
    }

    /**
     * Formats as name:value:total:number. For example, a piece named "p" with value "xy", the
     * first of three, prints "p:xy:3:1".
     */
    @Override
    public String toString()
    {
        return name + ":" + value + ":" + totalFragments + ":" + fragmentNum;
    }
}
