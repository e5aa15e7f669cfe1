package com.lanvebex.licensing.stat;

import java.util.List;

/**
 * Interface for a criteria able to filter data. Implementations must implement method
 * meetCriteria used to filter data
 */
public interface Criteria
{

    /**
     * Returns the entries of the given list that pass this criteria.
     */
    public List<LicenseInfos> meetCriteria(List<LicenseInfos> list);

}
// end of file
