package com.lanvebex.licensing.adminui.licenseusage;

import java.util.ArrayList;

/**
 * NamedList
 *
 * @param <T>
 */
@SuppressWarnings("serial")
/* package */ class NamedList<T> extends ArrayList<T> {

    /**
     * The name is fixed at construction. equals and hashCode come from ArrayList and ignore it.
     */
    private final String name;

    /**
     * Build an empty named list
     *
     * @param aName
     */
    public NamedList(String aName) {
        super();
        this.name = aName;
    } // end of NamedList

    /**
     * getName
     * @return
     */
    public final String getName() {
        return this.name;
    } // end of getName

} // end of NamedList
