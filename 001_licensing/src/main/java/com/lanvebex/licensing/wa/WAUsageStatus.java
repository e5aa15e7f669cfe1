/*
 * Carries the usage records of a call, with the return code and timing it inherits from WAStatus.
 */
package com.lanvebex.licensing.wa;

public final class WAUsageStatus extends WAStatus
{
    private WAUsageData[] usages;

    /**
     * @return the usages
     */
    public final WAUsageData[] getUsages() {
        return this.usages;
    }

    public final void setUsages(WAUsageData[] licenses) {
        this.usages = licenses;
    }

}
