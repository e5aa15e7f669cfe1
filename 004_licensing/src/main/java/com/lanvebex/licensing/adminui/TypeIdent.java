package com.lanvebex.licensing.adminui;

/** Possible identifier formats supported throughout the Admin UI */
public enum TypeIdent
{
    /** E.g. DOMAIN\jdoe or jdoe@DOMAIN */
    USER,

    /** E.g. HOST01 */
    HOST,

    /** E.g. 192.168.133.27 */
    IP
};
