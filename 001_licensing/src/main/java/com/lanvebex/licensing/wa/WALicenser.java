package com.lanvebex.licensing.wa;

import com.lanvebex.licensing.wa.trace.WACallTracer;

import java.util.EnumSet;

final public class WALicenser {
	
	static {
		try {
			// Binds the native methods declared at the end of the class. A missing library, like a
			// method missing from it, surfaces later as UnsatisfiedLinkError (rc 436207753) in the wrappers.
			System.loadLibrary("JS0LCC");		
		}
		catch(Exception | UnsatisfiedLinkError e) {
			e.printStackTrace();				
		}
	}
	
	/**
	 * list(String instanceId, String[] productFilterList, String[] licServerIdList)<br/>
	 * <br/>
	 * instanceId: instance identifier<br/>
	 * productFilterList: list for one or more roles keys<br/>
	 * licServerIdList: list for one or more license server identifier<br/>
	 * <br/>
	 * return class WAListStatus; its rc is set to:<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */
	public static WAListStatus list(String instanceId, String[] productFilterList, String[] licServerIdList) 
	{
		// The tracer is built before the native call and given the status afterwards, whether the
		// call succeeded or failed.
		WACallTracer callTracer = new WACallTracer.Builder("list (mono-tenant)")
			       .tenants(new String[] {instanceId})
			       .callType(WACallTracer.CallType.LIST_LIC)
			       .licenses(productFilterList)
			       .servers(licServerIdList)
			       .build();
		// The status exists before the call because a throwing native call never assigns status,
		// and the catch blocks still need an object to set rc on.
		WAListStatus status = new WAListStatus();
        // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch. It is
        // raised when a native method cannot be bound. Any other Error reaches the caller
        // unchanged.
        try {
            // The native signature takes licServerIdList before productFilterList, the reverse of
            // this method's parameters. Keep the swap when editing either side.
            status = list0( instanceId, licServerIdList, productFilterList, false);
        } 
        catch( Exception e ) {
        	status.setRc(436207752);
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
        	status.setRc(436207753);
        	ule.printStackTrace();
        }
        callTracer.setRC(status);
		return status;
	}
	
	/**
	 * listWithoutFilter(String instanceId, String[] productFilterList, String[] licServerIdList)<br/>
	 * <br/>
	 * Same as list(String, String[], String[]) but asks the native layer to skip its filtering.<br/>
	 * <br/>
	 * instanceId: instance identifier<br/>
	 * productFilterList: list for one or more roles keys<br/>
	 * licServerIdList: list for one or more license server identifier<br/>
	 * <br/>
	 * return class WAListStatus; its rc is set to:<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */
	public static WAListStatus listWithoutFilter(String instanceId, String[] productFilterList, String[] licServerIdList) 
	{
		WACallTracer callTracer = new WACallTracer.Builder("listWithoutFilter")
			       .tenants(new String[] {instanceId})
			       .licenses(productFilterList)
			       .callType(WACallTracer.CallType.LIST_LIC)
			       .servers(licServerIdList)
			       .build();
		WAListStatus status = new WAListStatus();
        try {
            // The true flag is the only difference from list(String, String[], String[]).
            status = list0( instanceId, licServerIdList, productFilterList, true);
        } 
        catch( Exception e ) {
        	status.setRc(436207752);
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
        	status.setRc(436207753);
        	ule.printStackTrace();
        }
        callTracer.setRC(status);
		return status;
	}
	
	
	
	/**
	 * listTokens(String instanceId, String[] productFilterList, String[] licServerIdList)<br/>
	 * <br/>
	 * instanceId: instance identifier<br/>
	 * productFilterList: list for one or more roles keys<br/>
	 * licServerIdList: list for one or more license server identifier<br/>
	 * <br/>
	 * return class WAListStatus; its rc is set to:<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */
	public static WAListStatus listTokens(String instanceId, String[] productFilterList, String[] licServerIdList)
	{
		WACallTracer callTracer = new WACallTracer.Builder("listTokens")
			       .tenants(new String[] {instanceId})
			       .licenses(productFilterList)
			       .callType(WACallTracer.CallType.LIST_LIC)
			       .servers(licServerIdList)
			       .build();
		WAListStatus status = new WAListStatus();
        try {
            // Like list0, listTokens0 takes the server list before the product list.
            status = listTokens0( instanceId, licServerIdList, productFilterList);
        } 
        catch( Exception e ) {
        	status.setRc(436207752);
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
        	status.setRc(436207753);
        	ule.printStackTrace();
        }
        callTracer.setRC(status);
        return status;
	}
	
	
	
	/**
	 * getUsage(String instanceId, String[] userList, String[] productFilterList, String[] licServerIdList)<br/>
	 * instanceId: instance identifier<br/>
	 * userList: list for one or more logon name (can be null)<br/>
	 * productFilterList: list for one or more roles keys<br/>
	 * licServerIdList: list for one or more license server identifier<br/>
	 * <br/>
	 * return class WAUsageStatus; its rc is set to:<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */
	public static WAUsageStatus getUsage(String instanceId, String[] userList, String[] productFilterList, String[] licServerIdList)
	{
		WACallTracer callTracer = new WACallTracer.Builder("getUsage")
			       .tenants(new String[] {instanceId})
			       .licenses(productFilterList)
			       .callType(WACallTracer.CallType.GET_USAGE)
			       .users(userList)
			       .servers(licServerIdList)
			       .build();		
		WAUsageStatus status = new WAUsageStatus();
        try {
        	// A null instanceId goes to getUsage0 unchanged, with filtering on. In that case the
        	// tracer records a one-element tenants array holding null.
        	if(instanceId != null) {
        		/* with a tenant, only the concurrent and named user models are queried */
        		status = getUsageForTenants0(new String[] {instanceId}, licServerIdList, userList, productFilterList, new String[] { WALicModel.CONCURRENT_USER.name(),WALicModel.NAMED_USER.name()});
        	}
        	else {
        		status = getUsage0( instanceId, licServerIdList, userList, productFilterList, false);
        	}
        } 
        catch( Exception e ) {
        	status.setRc(436207752);
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
        	status.setRc(436207753);
        	ule.printStackTrace();
        }
        callTracer.setRC(status);
		return status;
	}
	
	/**
	 * getUsageWithoutFilter(String instanceId, String[] userList, String[] productFilterList, String[] licServerIdList)<br/>
	 * instanceId: instance identifier<br/>
	 * userList: list for one or more logon name (can be null)<br/>
	 * productFilterList: list for one or more roles keys<br/>
	 * licServerIdList: list for one or more license server identifier<br/>
	 * <br/>
	 * Same as getUsage(String, String[], String[], String[]) without a tenant, but asks the native layer to skip its filtering.<br/>
	 * return class WAUsageStatus; its rc is set to:<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */	
	public static WAUsageStatus getUsageWithoutFilter(String instanceId, String[] userList, String[] productFilterList, String[] licServerIdList)
	{
		WACallTracer callTracer = new WACallTracer.Builder("getUsageWithoutFilter")
			       .tenants(new String[] {instanceId})
			       .licenses(productFilterList)
			       .callType(WACallTracer.CallType.GET_USAGE)			       
			       .users(userList)
			       .servers(licServerIdList)
			       .build();
		WAUsageStatus status = new WAUsageStatus();
        try {
            // The true flag is the only difference from the null-tenant path of getUsage(String,
            // ...). A non-null instanceId is still sent to getUsage0 here.
            status = getUsage0( instanceId, licServerIdList, userList, productFilterList, true);
        } 
        catch( Exception e ) {
        	status.setRc(436207752);
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
        	status.setRc(436207753);
        	ule.printStackTrace();
        }
        callTracer.setRC(status);
		return status;
	}
	
	
	
	
	
	/**
	 * list(String[] instanceIdList, String[] productFilterList, EnumSet<WALicModel> licModelList, String[] licServerIdList)<br/>
	 * <br/>
	 * instanceIdList: list of instance identifiers<br/>
	 * productFilterList: list for one or more roles keys<br/>
	 * licModelList : set of licensing models; when null all the models are queried<br/>
	 * licServerIdList: list for one or more license server identifier<br/>
	 * <br/>
	 * return class WAListStatus; its rc is set to:<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */
	public static WAListStatus list(String[] instanceIdList, String[] productFilterList, EnumSet<WALicModel> licModelList, String[] licServerIdList)
	{
		WACallTracer callTracer = new WACallTracer.Builder("list (multi-tenant)")
			       .tenants(instanceIdList)
			       .callType(WACallTracer.CallType.LIST_LIC)
			       .licenses(productFilterList)
			       .licModels(licModelList)
			       .servers(licServerIdList)
			       .build();		
		WAListStatus status = new WAListStatus();
		String[] licenseModels;
		if(licModelList != null) {
		  // name() turns each model into its constant name. For example, a set of TOKEN and CREDIT
		  // becomes the two strings "TOKEN" and "CREDIT", ordered as the constants are declared.
		  licenseModels = licModelList.stream().map(Enum::name).toArray(String[]::new);
		}else {
		  // A null set means all four models. An empty EnumSet gives an empty array instead.
		  licenseModels = new String[]{WALicModel.CONCURRENT_USER.name(),WALicModel.NAMED_USER.name(),WALicModel.TOKEN.name(),WALicModel.CREDIT.name()};
		}
        try {
            status = listForTenants0( instanceIdList, licServerIdList, productFilterList, licenseModels);
        } 
        catch( Exception e ) {
        	status.setRc(436207752);
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
        	status.setRc(436207753);
        	ule.printStackTrace();
        }
        callTracer.setRC(status);
		return status;
	}
	
	/**
	 * list(WAListFilter filter)<br/>
	 * <br/>
	 * filter: the WAListFilter object<br/>
	 * <br/>
	 * return class WAListStatus; its rc is set to:<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */
	public static WAListStatus list(WAListFilter filter)
	{
		WACallTracer callTracer = new WACallTracer.Builder("list (multi-tenant)")
			       .requestListFilter(filter)
			       .build();		
		WAListStatus status = new WAListStatus();
		// A null filter skips the native call and returns a fresh WAListStatus with its default
		// rc. The tracer still records that result.
		if(filter != null) {
		  String[] instanceIdList = null;
		  // getOnlineInstanceIDs() is dereferenced without a null check, so it must return an
		  // array. An empty array is sent to the native layer as null, like the other empty lists
		  // below.
		  if(filter.getOnlineInstanceIDs().length > 0) {
			  instanceIdList = filter.getOnlineInstanceIDs();
		  }
		  		  
		  String[] licServerIdList = null;
		  if(filter.getServerList() != null && filter.getServerList().length > 0) {
			  licServerIdList = filter.getServerList();
		  }
		  
		  String[] productFilterList = null;
		  if(filter.getLicenses() != null && filter.getLicenses().length > 0) {
			  productFilterList = filter.getLicenses();
		  }
		  
		  String[] pricingStructureNames = null;
		  if(filter.getPricingStructures() != null && filter.getPricingStructures().length > 0) {
			  pricingStructureNames = filter.getPricingStructures();
		  }
		  
		  String[] licenseModels = null;
		  // Only a null model array falls back to all four models. An empty array is passed on as
		  // an empty array, not replaced by the default.
		  if(filter.getLicenseModels() != null) {
			  WALicModel[] modelList = filter.getLicenseModels();
			  licenseModels = new String[modelList.length];
			  for(int i=0; i<modelList.length; i++)
			  {
				  WALicModel model = (WALicModel) modelList[i];
				  // toString() is used here while the default list uses name(). The two give the
				  // same text only while WALicModel keeps the default enum toString().
				  licenseModels[i]=model.toString();
			  }
		  }else{
		    licenseModels = new String[]{WALicModel.CONCURRENT_USER.name(),WALicModel.NAMED_USER.name(),WALicModel.TOKEN.name(),WALicModel.CREDIT.name()};
		  }
		  
		  String[] commercialTypes = null;
		  if(filter.getCommercialTypes() != null) {
			  WALicComType[] comList = filter.getCommercialTypes();
			  commercialTypes = new String[comList.length];
			  for(int i=0; i<comList.length; i++)
			  {
				  WALicComType com = (WALicComType) comList[i];
				  // As with the models, toString() here matches name() only while WALicComType
				  // keeps the default enum toString().
				  commercialTypes[i]=com.toString();
			  }
		  }else {
			  // With no commercial types the native side receives the single value ANY.
			  commercialTypes = new String[]{WALicComType.ANY.name()};
		  }
		  
		  
      try {
          // pricingStructureNames stays null when the filter gives none or an empty list.
          status = listForTenantsFromFilter0( instanceIdList, licServerIdList, productFilterList, licenseModels, commercialTypes, pricingStructureNames);
      } 
      catch( Exception e ) {
      	status.setRc(436207752);
      	e.printStackTrace();
      }
      catch( UnsatisfiedLinkError ule )
      {
      	status.setRc(436207753);
      	ule.printStackTrace();
      }
		}
      callTracer.setRC(status);
		return status;
	}
	
	
	
	/**
	 * list(String[] instanceIdList, String[] productFilterList, String[] licServerIdList)<br/>
	 * <br/>
	 * instanceIdList: list of instance identifiers<br/>
	 * productFilterList: list for one or more roles keys<br/>
	 * licServerIdList: list for one or more license server identifier<br/>
	 * <br/>
	 * Queries all the licensing models: "CONCURRENT_USER", "NAMED_USER", "TOKEN", "CREDIT".<br/>
	 * return class WAListStatus; its rc is set to:<br/>
	 * 436207752 when the call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */
	public static WAListStatus list(String[] instanceIdList, String[] productFilterList, String[] licServerIdList)
	{
		WACallTracer callTracer = new WACallTracer.Builder("list (multi-tenant) no licModels")
			       .tenants(instanceIdList)
			       .callType(WACallTracer.CallType.LIST_LIC)
			       .licenses(productFilterList)
			       .servers(licServerIdList)
			       .build();		
		WAListStatus status = new WAListStatus();
        try {
            // Delegates to the four-argument list with null models, so all four models are queried
            // and the inner call writes a second tracer record. The inner call already maps native
            // failures to rc, so these catches see only what escapes it.
            status = list(instanceIdList, productFilterList, null, licServerIdList);
        } 
        catch( Exception e ) {
        	status.setRc(436207752);
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
        	status.setRc(436207753);
        	ule.printStackTrace();
        }
        callTracer.setRC(status);
		return status;
	}
	
	/**
	 * getUsage(WAListFilter filter)<br/>
	 * <br/>
	 * filter: the WAListFilter object<br/>
	 * <br/>
	 * This method also takes the logon names list from the filter
	 * <br/>
	 * return class WAUsageStatus; its rc is set to:<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */
	public static WAUsageStatus getUsage(WAListFilter filter)
	{
		WACallTracer callTracer = new WACallTracer.Builder("getUsage (multi-tenant)")
			       .requestListFilter(filter)
			       .build();				
		WAUsageStatus status = new WAUsageStatus();
		if(filter != null) {
		  String[] instanceIdList = null;
		  // The same rules as list(WAListFilter) apply: getOnlineInstanceIDs() must not return
		  // null, empty lists become null, null models mean all four, and null commercial types
		  // mean ANY.
		  if(filter.getOnlineInstanceIDs().length > 0) {
			  instanceIdList = filter.getOnlineInstanceIDs();
		  }
		  		  
		  String[] licServerIdList = null;
		  if(filter.getServerList() != null && filter.getServerList().length > 0) {
			  licServerIdList = filter.getServerList();
		  }
		  
		  String[] productFilterList = null;
		  if(filter.getLicenses() != null && filter.getLicenses().length > 0) {
			  productFilterList = filter.getLicenses();
		  }
		  
		  String[] logonNameList = null;
		  // An empty logon name list is passed as null, like the other lists.
		  if(filter.getLogonNames() != null && filter.getLogonNames().length > 0) {
			  logonNameList = filter.getLogonNames();
		  }
		  
		  String[] pricingStructureNames = null;
		  if(filter.getPricingStructures() != null && filter.getPricingStructures().length > 0) {
			  pricingStructureNames = filter.getPricingStructures();
		  }
		  
		  String[] licenseModels = null;
		  if(filter.getLicenseModels() != null) {
			  WALicModel[] modelList = filter.getLicenseModels();
			  licenseModels = new String[modelList.length];
			  for(int i=0; i<modelList.length; i++)
			  {
				  WALicModel model = (WALicModel) modelList[i];
				  licenseModels[i]=model.toString();
			  }
		  }else{
		    licenseModels = new String[]{WALicModel.CONCURRENT_USER.name(),WALicModel.NAMED_USER.name(),WALicModel.TOKEN.name(),WALicModel.CREDIT.name()};
		  }
		  
		  String[] commercialTypes = null;
		  if(filter.getCommercialTypes() != null) {
			  WALicComType[] comList = filter.getCommercialTypes();
			  commercialTypes = new String[comList.length];
			  for(int i=0; i<comList.length; i++)
			  {
				  WALicComType com = (WALicComType) comList[i];
				  commercialTypes[i]=com.toString();
			  }
		  }else {
			  commercialTypes = new String[]{WALicComType.ANY.name()};
		  }
		  
		  
      try {
          // The logon names go third, between the server list and the product list.
          status = getUsageForTenantsFromFilter0( instanceIdList, licServerIdList, logonNameList, productFilterList, licenseModels, commercialTypes, pricingStructureNames);
      } 
      catch( Exception e ) {
      	status.setRc(436207752);
      	e.printStackTrace();
      }
      catch( UnsatisfiedLinkError ule )
      {
      	status.setRc(436207753);
      	ule.printStackTrace();
      }
		}
      callTracer.setRC(status);
		return status;
	}
	
	
	/**
	 * getUsage(String[] instanceIdList, String[] logonNames, String[] productFilterList, String[] licServerIdList)<br/>
	 * <br/>
	 * instanceIdList: list of instance identifiers<br/>
	 * logonNames: list of logon names<br/>
	 * productFilterList: list for one or more roles keys<br/>
	 * licServerIdList: list for one or more license server identifier<br/>
	 * <br/>
	 * No licensing model list is passed to the native layer.<br/>
	 * return class WAUsageStatus; its rc is set to:<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */
	public static WAUsageStatus getUsage(String[] instanceIdList, String[] logonNames,  String[] productFilterList, String[] licServerIdList)
	{
		WACallTracer callTracer = new WACallTracer.Builder("getUsage (multi-tenant)")
			       .tenants(instanceIdList)
			       .callType(WACallTracer.CallType.GET_USAGE)
			       .licenses(productFilterList)
			       .users(logonNames)
			       .servers(licServerIdList)
			       .build();		
		WAUsageStatus status = new WAUsageStatus();
        try {
        	
            // Null models are passed here. getUsage(String, ...) with a tenant instead names the
            // concurrent and named user models.
            status = getUsageForTenants0( instanceIdList, licServerIdList, logonNames, productFilterList, null);
        } 
        catch( Exception e ) {
        	status.setRc(436207752);
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
        	status.setRc(436207753);
        	ule.printStackTrace();
        }
        callTracer.setRC(status);
		return status;
	}
	
	
	
	
	
	
	
	/**
	 * Initializes a licensing session with the given request data.<br/>
	 * <br/>
	 * return class WARequestStatus; its rc is set to:<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */
	public static WARequestStatus initSessionEx(String passport, String resendFlag, WARequestData[] data)
	{
		// The passport is recorded as the tracer's userName and the resend flag as its sessionId.
		WACallTracer callTracer = new WACallTracer.Builder("initSessionEx")
			       .callType(WACallTracer.CallType.REQUEST)
			       .userName(passport)
			       .sessionId(resendFlag)
			       .requestData(data)
			       .build();
		WARequestStatus status = new WARequestStatus();
        try {
            status = initSession0( passport, resendFlag, data);
        } 
        catch( Exception e ) {
        	status.setRc(436207752);
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
        	status.setRc(436207753);
        	ule.printStackTrace();
        }
        callTracer.setRC(status);
		return status;
	}

	/**
	 * Sets the target 3D Registry URL
	 * return class WARequestStatus
	 */
	public static WARequestStatus set3DRegistryUrl(String Registry3DURL)
	{
		// This wrapper, along with checkEx, isReleasable, release, transfer and listStorage,
		// builds no tracer, so these calls leave no trace record.
		WARequestStatus status = new WARequestStatus();
        try {
            status = set3DRegistryUrl0( Registry3DURL);
        } 
        catch( Exception e ) {
        	status.setRc(436207752);
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
        	status.setRc(436207753);
        	ule.printStackTrace();
        }
		return status;
	}
	

	/**
	 * return class WACheckStatus; its rc is set to:<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */
	public static WACheckStatus checkEx(String orderNumber)
	{
		WACheckStatus status = new WACheckStatus();
        try {
            status = check0( orderNumber);
        } 
        catch( Exception e ) {
        	status.setRc(436207752);
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
        	status.setRc(436207753);
        	ule.printStackTrace();
        }
		return status;
	}
	

	/**
	 * This method ends the session.
	 *
	 * return int rc from the native call, or<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */	 
	public static int endSession(String sessionId)
	{
        // rc starts at the exception code so it is assigned on every path. The Exception catch
        // sets that same value again.
        int rc = 436207752;
        try {
            rc = endSession0( sessionId);
        } 
        catch( Exception e ) {
            rc = 436207752;
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
            rc = 436207753;
        	ule.printStackTrace();
        }
		return rc;
	}
	
	
	/**
	 * This method is for token products request.
	 *
	 * return int rc from the native call, or<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */	 
	public static int requestTokens(String tenantId, String userName, String product, int tokenNbr, boolean isNamed, int model, String sessionId)
	{
        int rc = 436207752;
        try {
            // tokenNbr, isNamed and model are passed through unchecked, so any range rule belongs
            // to the native layer.
            rc = requestTokens0(tenantId, userName, product, tokenNbr, isNamed, model, sessionId);
        } 
        catch( Exception e ) {
            rc = 436207752;
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
            rc = 436207753;
        	ule.printStackTrace();
        }
		return rc;
	}
	

	/**
	 * This method is for token products release.
	 *
	 * return int rc from the native call, or<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */	 
	public static int releaseTokens(String tenantId, String userName, String product, int tokenNbr, String sessionId)
	{
        int rc = 436207752;
        try {
            rc = releaseTokens0(tenantId, userName, product, tokenNbr, sessionId);
        } 
        catch( Exception e ) {
            rc = 436207752;
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
            rc = 436207753;
        	ule.printStackTrace();
        }
		return rc;
	}
	


	/**
	 * This method returns the number of available credits.
	 *
	 * return int value from the native call, or<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */	 
	public static int getAvailableCreditNumber(String tenantId, String sessionId)
	{
        int rc = 436207752;
        try {
            // The count and the error codes share one int, so a return of 436207752 or 436207753
            // may be an error rather than a count.
            rc = getAvailableCreditNumber0(tenantId, sessionId);
        } 
        catch( Exception e ) {
            rc = 436207752;
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
            rc = 436207753;
        	ule.printStackTrace();
        }
		return rc;
	}
	

	/**
	 * This method returns the number of available tokens.
	 *
	 * return int value from the native call, or<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */	 
	public static int getAvailableTokenNumber(String tenantId, String sessionId)
	{
        int rc = 436207752;
        try {
            // As with credits, the two error codes share the int with the token count.
            rc = getAvailableTokenNumber0(tenantId, sessionId);
        } 
        catch( Exception e ) {
            rc = 436207752;
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
            rc = 436207753;
        	ule.printStackTrace();
        }
		return rc;
	}
	


	/**
	 * This method is for Credit  product request.
	 *
	 * return int rc from the native call, or<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */	 
	public static int requestCredits(String tenantId, String userName, String product, int creditNbr, String sessionId)
	{
        int rc = 436207752;
        try {
            rc = requestCredits0(tenantId, userName, product, creditNbr, sessionId);
        } 
        catch( Exception e ) {
            rc = 436207752;
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
            rc = 436207753;
        	ule.printStackTrace();
        }
		return rc;
	}
	

	/**
	 * This method is for Credit  product release.
	 *
	 * return int rc from the native call, or<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */	 
	public static int releaseCredits(String tenantId, String userName, String product, int creditNbr, String sessionId, boolean isReleaseAll)
	{
        int rc = 436207752;
        try {
            // creditNbr is not checked here. isReleaseAll is passed as given.
            rc = releaseCredits0(tenantId, userName, product, creditNbr, sessionId, isReleaseAll);
        } 
        catch( Exception e ) {
            rc = 436207752;
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
            rc = 436207753;
        	ule.printStackTrace();
        }
		return rc;
	}
	
	
	/**
	 * Deprecated product request, calling the native layer directly.<br/>
	 */
	@Deprecated
	public static WARequestStatus requestProducts(String passport, String resendFlag, WARequestData[] data)
	{
		// There is no catch here, so exceptions and UnsatisfiedLinkError reach the caller, unlike
		// the other wrappers.
		return requestProducts0( passport, resendFlag, data);
	}
	

	/**
	 * Deprecated session initialization.<br/>
	 * <br/>
	 * See WALicenser::initSessionEx();
	 */
	@Deprecated
	public static int initSession(String passport, String resendFlag, WARequestData[] data)
	{
		// Only the rc of the native status is kept. There is no catch, so a native failure reaches
		// the caller.
		return initSession0( passport, resendFlag, data).getRc();
	}
	

	/**
	 * Deprecated order check.<br/>
	 * <br/>
	 * See WALicenser::checkEx();
	 */
	@Deprecated
	public static int check(String orderNumber)
	{
		// Only the rc of the native status is kept, and failures are not caught.
		return check0( orderNumber).getRc();
	}

	/**
	 * This method checks if a list of license(s) is/are releasable or not
	 *
	 * @param passport				User passport
	 * @param sessionId 			The sessionId returned by the initSession function
	 * @param instanceList 			List of instance id's to query
	 * @param licenseNameList 		List of license role name's to query
	 *
	 * return WAReleaseStatus; its rc is set to 436207752 on exception and 436207753 on unsatisfied link error.<br/>
	 */

	public static WAReleaseStatus isReleasable(String passport,	String sessionId, String[] instanceList, String[] licenseNameList)
	{
		WAReleaseStatus status = new WAReleaseStatus();
		try {
			// The native call takes licenseNameList before instanceList, the reverse of this
			// method's parameters.
			status = isLicenseReleasable0(passport, sessionId, licenseNameList, instanceList);
		}
		catch( Exception e ) {
			status.setRc(436207752);
			e.printStackTrace();
		}
		catch( UnsatisfiedLinkError ule ) {
			status.setRc(436207753);
			ule.printStackTrace();
		}
		return status;
	}

	/**
	 * This method is used to release a list of license(s).<br/>
	 *
	 * @param passport				User passport
	 * @param sessionId 			The sessionId returned by the initSession function
	 * @param instanceList 			List of instance id's to query
	 * @param licenseNameList 		List of license role name's to query
	 *
	 * return WAReleaseStatus; its rc is set to 436207752 on exception and 436207753 on unsatisfied link error.<br/>
	 */
	public static WAReleaseStatus release(String passport, String sessionId, String[] instanceList, String[] licenseNameList)
	{
		WAReleaseStatus status = new WAReleaseStatus();
		try {
			// As in isReleasable, licenseNameList goes before instanceList in the native call.
			status = release0(passport, sessionId, licenseNameList, instanceList);
		}
		catch( Exception e ) {
			status.setRc(436207752);
			e.printStackTrace();
		}
		catch( UnsatisfiedLinkError ule ) {
			status.setRc(436207753);
			ule.printStackTrace();
		}
		return status;
	}
	/**
	 * to transfer a set of licenses from a user to another user
	 *
	 * @param passport			User passport
	 * @param sessionId			The sessionId returned by the initSession function
	 * @param sourceName		Source logon name of the user who start the transfer
	 * @param targetName		Target logon name of the user
	 * @param licenseNameList	The roles to transfer
	 *
	 * return WAReleaseStatus; its rc is set to 436207752 on exception and 436207753 on unsatisfied link error.
	 */
	public static WAReleaseStatus transfer(String passport,	String sessionId, String sourceName, String targetName, String[] licenseNameList)
	{
		WAReleaseStatus status = new WAReleaseStatus();
		try {
			status = transferLicenses0(passport, sessionId, sourceName, targetName, licenseNameList);
		}
		catch( Exception e ) {
			status.setRc(436207752);
			e.printStackTrace();
		}
		catch( UnsatisfiedLinkError ule ) {
			status.setRc(436207753);
			ule.printStackTrace();
		}
		return status;
	}
	/**
	 * This method is used to decode the error code and get error message<br/>
	 * <br/>
	 */

	public static String getErrorMsg(int errorCode)
	{
		// Replaced on every path, either by the native result or by one of the fixed messages.
		String errorMsg = new String();
        try {
        	// getSDKOnly is always true here. On failure the returned text is a fixed message, not
        	// one decoded from errorCode.
        	errorMsg = getErrorMsg0( errorCode, true);
        } 
        catch( Exception e ) {
        	errorMsg = "Failed to call JNI routine";
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
        	errorMsg = "JNI unsatisfied linke error";
        	ule.printStackTrace();
        }
		return errorMsg;
	}
	

	/**
	 * This method is used to retrieve Storage Provider configuration<br/>
	 * <br/>
	 * instanceIdList: instances to check<br/>
	 *
	 * return class: WAListStatus; its rc is set to:<br/>
	 * 436207752 when the native call throws an exception<br/>
	 * 436207753 when the native library is not linked<br/>
	 */
	public static WAListStatus listStorage(String[] instanceIdList)
	{
		WAListStatus status = new WAListStatus();
		try {
			status = listStorage0(instanceIdList);
		}
		catch( Exception e ) {
			status.setRc(436207752);
			e.printStackTrace();
		}
		catch( UnsatisfiedLinkError ule ) {
			status.setRc(436207753);
			ule.printStackTrace();
		}
		return status;
	}
	/**
	 * This method cleans up the native side of the wrapper<br/>
	 * <br/>
	 */

	public static void cleanup()
	{
        try {
        	// Failures are printed and swallowed, so the caller gets no sign of them.
        	cleanup0();
        } 
        catch( Exception e ) {
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
        	ule.printStackTrace();
        }
	}

	
	/**
	 * Returns null when the native call throws or cannot be bound. The failure is only printed.
	 */
	public static byte[] BuildData(String inputData)
	{
		byte[] res = null;
        try {
           	res = BuildData0(inputData);
        } 
        catch( Exception e ) {
        	e.printStackTrace();
        }
        catch( UnsatisfiedLinkError ule )
        {
        	ule.printStackTrace();
        }
		return res;
	}
	
	private static native byte[] BuildData0(String inputData);

	/**
	 * All native methods are static. Their parameter order differs in places from the public
	 * wrappers that call them.
	 */
	private static native WAReleaseStatus release0(String du_token, String sessionId, String[] licenseNameList, String[] instanceList);
	private static native WAReleaseStatus isLicenseReleasable0(String du_token, String sessionId, String[] licenseNameList, String[] instanceList);
	private static native WAReleaseStatus transferLicenses0(String du_token, String sessionId, String sourceName, String targetName, String[] licenseNameList);
	private static native WAListStatus list0(String instanceId, String[] licServerIdList, String[] productFilterList, boolean withoutFilter);
	private static native WAListStatus listTokens0(String instanceId, String[] licServerIdList, String[] productFilterList);
	private static native WAListStatus listStorage0(String[] instanceIdList);
	private static native WAUsageStatus getUsage0(String instanceId, String[] licServerIdList, String[] userList, String[] productFilterList, boolean withoutFilter);
	private static native void cleanup0();
	private static native String getErrorMsg0(int errorCode, boolean getSDKOnly);
	private static native WAListStatus listForTenants0(String[] instanceIdList, String[] licServerIdList, String[] productFilterList, String[] licenseModels);
	private static native WAListStatus listForTenantsFromFilter0(String[] instanceIdList, String[] licServerIdList, String[] productFilterList, String[] licenseModels, String[] commercialTypes, String[] pricingStructures);
	private static native WAUsageStatus getUsageForTenants0(String[] instanceIdList, String[] licServerIdList, String[] userList, String[] productFilterList, String[] licenseModels);
	private static native WAUsageStatus getUsageForTenantsFromFilter0(String[] instanceIdList, String[] licServerIdList, String[] userList, String[] productFilterList,String[] licenseModels, String[] commercialTypes, String[] pricingStructures);
	private static native WACheckStatus check0(String orderNumber);
	private static native int endSession0(String sessionId);
	private static native WARequestStatus initSession0(String passport, String resendFlag, WARequestData[] data);
	private static native WARequestStatus set3DRegistryUrl0(String Registry3DURL);
	private static native WARequestStatus requestProducts0(String passport, String resendFlag, WARequestData[] data);
	private static native int requestTokens0(String tenantId, String userName, String product, int tokenNbr, boolean isNamed, int model, String sessionId);
	private static native int releaseTokens0(String tenantId, String userName, String product, int tokenNbr, String sessionId);
	private static native int requestCredits0(String tenantId, String userName, String product, int creditNbr, String sessionId);
	private static native int releaseCredits0(String tenantId, String userName, String product, int creditNbr, String sessionId, boolean isReleaseAll);
	private static native int getAvailableCreditNumber0(String tenantId, String sessionId);
	private static native int getAvailableTokenNumber0(String tenantId, String sessionId);

}
