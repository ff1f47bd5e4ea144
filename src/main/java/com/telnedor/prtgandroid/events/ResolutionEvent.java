package com.telnedor.prtgandroid.events;

import com.telnedor.prtgandroid.models.ResolverResult;

/**
 * An event that contains the results of a domain name resolution.
 */
public class ResolutionEvent {
    public enum ResolutionType {
        FORWARD, REVERSE
    }

    /**
     * Every field is public and starts unset; whoever posts the event fills it in after
     * construction.
     */
    public ResolutionType resolutionType;
    public String nameserver;
    public String errorMessage;
    public String query;
    public String reverseResult;
    public int queryType;
    public String userTag;
    public boolean isError;
    public ResolverResult[] results;
}
