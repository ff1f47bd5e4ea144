/*
 * Table and column names for stored news items: title, publication date, link, guid and
 * description.
 */
package com.telnedor.prtgandroid.database.contentvalues;

public class NewsContentValues {

    public static String TABLE = "news";

    public static String COLUMN_TITLE = "title";
    public static String COLUMN_PUB_DATE = "pub_date";

    public static String COLUMN_LINK = "link";

    public static String COLUMN_GUID = "guid";

    public static String COLUMN_DESCRIPTION = "description";
}
