package com.lanvebex.licensing.authorizations;

import java.util.HashMap;

/**
 * Java side of the native authorization calls in library JS0LCC. Each public method turns a native
 * failure into false or into a status tagged with an rc, instead of throwing.
 */
public final class WACheckPackaging {
	
	public static WAProdListStatus userExperiencesList = null;
	public static HashMap<String, WAProdStatus> prodInfos = new HashMap<String, WAProdStatus>();
	
	static {
		try {
			System.loadLibrary("JS0LCC");
		} catch(Exception | UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the native call throws an Exception or UnsatisfiedLinkError; other Errors
	 * propagate. The three checks below behave the same way.
	 */
	public static boolean isProductAuthorized(String productName, String roleId) {
		boolean returnValue = false;
		
		try {
			returnValue =  isProductAuthorized0(productName, roleId);
		} catch (Exception ex) {
			returnValue = false;
			ex.printStackTrace();
		} catch (UnsatisfiedLinkError ex) {
			returnValue = false;
			ex.printStackTrace();
		}

		return returnValue;
	}
	
	public static boolean isOptionAuthorized(String optionName, String roleId) {
		boolean returnValue = false;
		
		try {
			returnValue =  isOptionAuthorized0(optionName, roleId);
		} catch (Exception ex) {
			returnValue = false;
			ex.printStackTrace();
		} catch (UnsatisfiedLinkError ex) {
			returnValue = false;
			ex.printStackTrace();
		}

		return returnValue;
	}
	
	public static boolean isFrameworkAuthorized(String frameworkName, String roleId) {
		boolean returnValue = false;
		
		try {
			returnValue =  isFrameworkAuthorized0(frameworkName, roleId);
		} catch (Exception ex) {
			returnValue = false;
			ex.printStackTrace();
		} catch (UnsatisfiedLinkError ex) {
			returnValue = false;
			ex.printStackTrace();
		}

		return returnValue;
	}
	
	public static boolean isWorkbenchAuthorized(String workbenchName, String roleId) {
		boolean returnValue = false;
		
		try {
			returnValue =  isWorkbenchAuthorized0(workbenchName, roleId);
		} catch (Exception ex) {
			returnValue = false;
			ex.printStackTrace();
		} catch (UnsatisfiedLinkError ex) {
			returnValue = false;
			ex.printStackTrace();
		}

		return returnValue;
	}
	
	/**
	 * Synchronized on the class, so the cache check and the cache fill happen as one step. Results
	 * are cached per name, failed ones included, so a name whose lookup failed keeps its rc and is
	 * never fetched again.
	 */
	public static synchronized WAProdStatus getProductInfo(String productName) {
		WAProdStatus prodData = null;
		
		prodData = prodInfos.get(productName);
		if(prodData != null) {
			return prodData;
		}
		
		try {
			prodData = getProductInfo0(productName);
		} catch (Exception ex) {
			// prodData is still null here, because the native call never returned a value.
			if(prodData == null) {
				prodData = new WAProdStatus();
			}
			
			// 0x1a000088 tags an Exception from the native call; 0x1a000089 below tags an
			// UnsatisfiedLinkError.
			prodData.setRc(0x1a000088);
			ex.printStackTrace();
		} catch (UnsatisfiedLinkError ex) {
			if(prodData == null) {
				prodData = new WAProdStatus();
			}
			
			prodData.setRc(0x1a000089);
			ex.printStackTrace();
		}
		
		prodInfos.put(productName, prodData);
		return prodInfos.get(productName);
	}
	
	/**
	 * Not cached, so every call goes to native code. On failure it returns a new status with only
	 * rc set and products left null. The two list methods below behave the same way.
	 */
	public static WAProdListStatus getAuthorizingProductsList(String productName) {
		WAProdListStatus prodData = null;
		
		try {
			prodData = getAuthorizingProductsList0(productName);
		} catch (Exception ex) {
			if(prodData == null) {
				prodData = new WAProdListStatus();
			}
			
			prodData.setRc(0x1a000088);
			ex.printStackTrace();
		} catch (UnsatisfiedLinkError ex) {
			if(prodData == null) {
				prodData = new WAProdListStatus();
			}
			
			prodData.setRc(0x1a000089);
			ex.printStackTrace();
		}
		
		return prodData;
	}
	
	public static WAProdListStatus getAuthorizedProductsList(String productName) {
		WAProdListStatus prodData = null;
		
		try {
			prodData = getAuthorizedProductsList0(productName);
		} catch (Exception ex) {
			if(prodData == null) {
				prodData = new WAProdListStatus();
			}
			
			prodData.setRc(0x1a000088);
			ex.printStackTrace();
		} catch (UnsatisfiedLinkError ex) {
			if(prodData == null) {
				prodData = new WAProdListStatus();
			}
			
			prodData.setRc(0x1a000089);
			ex.printStackTrace();
		}
		
		return prodData;
	}
	
	public static WAProdListStatus getPrerequisiteProductsList(String productName) {
		WAProdListStatus prodData = null;
		
		try {
			prodData = getPrerequisiteProductsList0(productName);
		} catch (Exception ex) {
			if(prodData == null) {
				prodData = new WAProdListStatus();
			}
			
			prodData.setRc(0x1a000088);
			ex.printStackTrace();
		} catch (UnsatisfiedLinkError ex) {
			if(prodData == null) {
				prodData = new WAProdListStatus();
			}
			
			prodData.setRc(0x1a000089);
			ex.printStackTrace();
		}
		
		return prodData;
	}
	
	/**
	 * The list is reused only while its rc is 0. A failed or missing list is fetched again on the
	 * next call.
	 */
	public static WAProdListStatus getUserExperiencesList() {
		if(userExperiencesList != null && userExperiencesList.getRc() == 0) {
			return userExperiencesList;
		}
		
		try {
			userExperiencesList = getUserExperiencesList0();
		} catch (Exception ex) {
			// A list kept from an earlier failed fetch is reused here, and only its rc is
			// overwritten.
			if(userExperiencesList == null) {
				userExperiencesList = new WAProdListStatus();
			}
			
			userExperiencesList.setRc(0x1a000088);
			ex.printStackTrace();
		} catch (UnsatisfiedLinkError ex) {
			if(userExperiencesList == null) {
				userExperiencesList = new WAProdListStatus();
			}
			
			userExperiencesList.setRc(0x1a000089);
			ex.printStackTrace();
		}
		
		return userExperiencesList;
	}
	
	private static native boolean isProductAuthorized0(String productName, String roleId);
	private static native boolean isFrameworkAuthorized0(String frameworkName, String roleId); 
	private static native boolean isOptionAuthorized0(String optionName, String roleId);
	private static native boolean isWorkbenchAuthorized0(String workbenchName, String roleId);
	
	private static native WAProdStatus getProductInfo0(String productName);
	
	private static native WAProdListStatus getAuthorizingProductsList0(String productName);
	private static native WAProdListStatus getAuthorizedProductsList0(String productName);
	private static native WAProdListStatus getPrerequisiteProductsList0(String productName);
	
	private static native WAProdListStatus getUserExperiencesList0();
	
}
