/*
 * Holds the usage results for one license name as separate arrays, one per attribute, such as
 * logon names, grant and expiration times, tenant IDs and usage limits. Most setters store the
 * caller's array reference, and the getters return that same reference, so a change to the array
 * on either side shows through. Only the license model and commercial type setters differ: they
 * take strings and turn each one into an enum constant.
 */
package com.lanvebex.licensing.wa;

public final class WAUsageData
{
  private String[] logonNames;
  private long[] grantDates;
  private long[] expirationDates;
  private String[] tenantIDs;
  private int[] maxUsageDurationsInHours;
  private int[] casualConsumptionsInMinutes;
  private int[] recyclableStatus;
  private String licenseName;
  private int[] nbGranted;
  private String[] pricingStructures;
  private long[] lastUsedDates;
  /**
   * Filled only from strings through setLicenseModels; no setter takes enum values directly.
   */
  private WALicModel [] licenseModels;
  private WALicComType [] commercialTypes;

  public final int[] getNbGranted() {
    return nbGranted;
  }
  public final void setNbGranted(int [] nbGranted) {
    this.nbGranted = nbGranted;
  }

  public final WALicModel[] getLicenseModels() {
      return licenseModels;
  }

  /**
   * Builds a new WALicModel array of the same length as the input, matching each string with
   * equals against the toString() of the six constants tested, in turn. A string that matches none
   * leaves a null slot, so the TOKEN text followed by an unknown string gives [TOKEN, null]. An
   * empty input returns early and keeps any earlier array. A null array or a null element throws
   * NullPointerException.
   */
  public final void setLicenseModels(String[] licModels) {
    if (licModels.length > 0)
    {
      licenseModels = new WALicModel[licModels.length];

      for (int index = 0 ; index < licModels.length ; index++)
      {
        String strLicModel = licModels[index];

        if (strLicModel.equals(WALicModel.CONCURRENT_USER.toString()))
          licenseModels[index] = WALicModel.CONCURRENT_USER;
        else if (strLicModel.equals(WALicModel.NAMED_USER.toString()))
          licenseModels[index] = WALicModel.NAMED_USER;
        else if (strLicModel.equals(WALicModel.OFFLINE_CONCURRENT_USER.toString()))
          licenseModels[index] = WALicModel.OFFLINE_CONCURRENT_USER;
        else if (strLicModel.equals(WALicModel.OFFLINE_NAMED_USER.toString()))
          licenseModels[index] = WALicModel.OFFLINE_NAMED_USER;
        else if (strLicModel.equals(WALicModel.CREDIT.toString()))
          licenseModels[index] = WALicModel.CREDIT;
        else if (strLicModel.equals(WALicModel.TOKEN.toString()))
          licenseModels[index] = WALicModel.TOKEN;
      }
    }
  }

  /**
   * Stays null until setLicenseCommercialTypes receives a non-empty array.
   */
  public final WALicComType[] getLicenseCommercialTypes() {
    return commercialTypes;
  }

  /**
   * Works like setLicenseModels but for WALicComType: each string is compared with the toString()
   * of ANY, STD, EDU, DEMO, LEGACY and A2X, unmatched entries stay null, and an empty input leaves
   * the field unchanged. The parameter shadows the field, which is why the assignments use the
   * this. prefix.
   */
  public final void setLicenseCommercialTypes(String[] commercialTypes)
  {
      if (commercialTypes.length > 0)
      {
        this.commercialTypes = new WALicComType[commercialTypes.length];

        for (int index = 0 ; index < commercialTypes.length ; index++)
        {
          String strLicComType = commercialTypes[index];

          if (strLicComType.equals(WALicComType.ANY.toString()))
            this.commercialTypes[index] = WALicComType.ANY;
          else if (strLicComType.equals(WALicComType.STD.toString()))
            this.commercialTypes[index] = WALicComType.STD;
          else if (strLicComType.equals(WALicComType.EDU.toString()))
            this.commercialTypes[index] = WALicComType.EDU;
          else if (strLicComType.equals(WALicComType.DEMO.toString()))
            this.commercialTypes[index] = WALicComType.DEMO;
          else if (strLicComType.equals(WALicComType.LEGACY.toString()))
            this.commercialTypes[index] = WALicComType.LEGACY;
          else if (strLicComType.equals(WALicComType.A2X.toString()))
            this.commercialTypes[index] = WALicComType.A2X;
        }
      }
  }

  public String getLicenseName() {
    return licenseName;
  }

  public void setLicenseName(String licenseName) {
    this.licenseName = licenseName;
  }

  public String[] getLogonNames() {
    return logonNames;
  }

  public void setLogonNames(String[] logonNames) {
    this.logonNames = logonNames;
  }

  public long[] getGrantDates() {
    return grantDates;
  }

  public void setGrantDates(long[] grantDates) {
    this.grantDates = grantDates;
  }

  public long[] getExpirationDates() {
    return expirationDates;
  }

  public void setExpirationDates(long[] expirationDates) {
    this.expirationDates = expirationDates;
  }

  public String[] getTenantIDs() {
    return tenantIDs;
  }

  public void setTenantIDs(String[] tenantIDs) {
    this.tenantIDs = tenantIDs;
  }

  public int[] getMaxUsageDurationsInHours() {
    return maxUsageDurationsInHours;
  }

  public void setMaxUsageDurationsInHours(int[] maxUsageDurationsInHours) {
    this.maxUsageDurationsInHours = maxUsageDurationsInHours;
  }

  public int[] getCasualConsumptionsInMinutes() {
    return casualConsumptionsInMinutes;
  }

  public void setCasualConsumptionsInMinutes(int[] casualConsumptionsInMinutes) {
    this.casualConsumptionsInMinutes = casualConsumptionsInMinutes;
  }

  public int[] getRecyclableStatus() {
    return recyclableStatus;
  }

  public void setRecyclableStatus(int[] recyclableStatus) {
    this.recyclableStatus = recyclableStatus;
  }

  public String[] getPricingStructures() {
    return pricingStructures;
  }

  public void setPricingStructures(String[] pricingStructures) {
    this.pricingStructures = pricingStructures;
  }

  public long[] getLastUsedDates() {
    return lastUsedDates;
  }

  public void setLastUsedDates(long[] lastUsedDates) {
    this.lastUsedDates = lastUsedDates;
  }
}
