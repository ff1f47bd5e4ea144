package com.telnedor.prtgandroid.ssl;

/**
 * Holds the choice the user made in the certificate dialog.
 */
public class SSLChoice
{
    public static final int CHOICE_INVALID = 0;
    public static final int CHOICE_NEVER = 1;
    public static final int CHOICE_ACCEPT = 2;

    /**
     * Stays CHOICE_INVALID until dialogResult stores the user's choice.
     */
    public int state = CHOICE_INVALID;
}
