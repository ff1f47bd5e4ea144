/*
 * Table and column names for the tools' saved lookup domains and custom DNS nameservers, one table
 * for each.
 */
package com.telnedor.prtgandroid.database.contentvalues;

public class ToolsContentValues {

    public static final String TABLE_DOMAINS = "tools_domains";

    public static final String TOOLS_LOOKUP_DOMAIN = "domain";

    public static final String TABLE_NAMESERVERS = "tools_nameservers";

    public static final String TOOLS_CUSTOM_DNS_SERVER = "server";
}
