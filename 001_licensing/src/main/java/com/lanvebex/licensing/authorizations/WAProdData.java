package com.lanvebex.licensing.authorizations;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Product description filled in through the setters. Array getters and setters hand over the
 * stored array itself, so a change made through either side is seen by the other.
 */
public class WAProdData {

	private String productName;
	private String description;
	private String serverPartName;
	private boolean isWhereUsedNamedUser;
	private boolean isWhereAccessedNamedUser;
	private boolean isTechnicalProduct;
	private boolean isAddon;
	private boolean isCommercialProduct;
	private boolean isUserExperience;
	private boolean isApp;
	private boolean isShareable;
	private boolean isToken;
	private boolean isNamedUser;
	private boolean isCredit;
	private boolean isDeprecatedProduct;
	private boolean isSystemProduct;
	private boolean withAdditionnalContent;
	private boolean isNoCap;
	private boolean isPlatform;
	private boolean isHiddenRoleAndApps;
	private boolean hasStorage;
	private boolean hasOrPrerequisite;
	private boolean isCrossCompany;
	private String[] prerequisitesProducts;
	private String[] directAuthorizedProducts;
	private String[] directAuthorizedApps;
	private String[] authorizedProducts;
	private String[] authorizedApps;
	private String[] orPrerequisitesProducts;
	private String[] requiredServerParts;
	/**
	 * Each addPrerequisites call appends one group, and getPrerequisites returns this same list.
	 */
	private ArrayList<String[]> allPrequisites = new ArrayList<String[]>();
	/**
	 * These defaults stand until a setter succeeds.
	 */
	private WAUEInfoType ueInfoType = WAUEInfoType.UNDEFINED;
	private WABrandType brandType = WABrandType.DS_BRAND_NONE;

	public synchronized String getServerPartName() {
		return serverPartName;
	}

	public synchronized void setServerPartName(String serverPartName) {
		this.serverPartName = serverPartName;
	}

	public synchronized String getDescription() {
		return description;
	}

	public synchronized void setDescription(String description) {
		this.description = description;
	}

	public synchronized String getProductName() {
		return productName;
	}

	public synchronized void setProductName(String productName) {
		this.productName = productName;
	}

	public synchronized boolean isWhereUsedNamedUser() {
		return isWhereUsedNamedUser;
	}

	public synchronized void setWhereUsedNamedUser(boolean isWhereUsedNamedUser) {
		this.isWhereUsedNamedUser = isWhereUsedNamedUser;
	}

	public synchronized boolean isWhereAccessedNamedUser() {
		return isWhereAccessedNamedUser;
	}

	public synchronized void setWhereAccessedNamedUser(
			boolean isWhereAccessedNamedUser) {
		this.isWhereAccessedNamedUser = isWhereAccessedNamedUser;
	}

	public synchronized boolean isCredit() {
		return isCredit;
	}

	public synchronized void setCredit(boolean isCredit) {
		this.isCredit = isCredit;
	}

	public synchronized boolean isTechnicalProduct() {
		return isTechnicalProduct;
	}

	public synchronized void setTechnicalProduct(boolean isTechnicalProduct) {
		this.isTechnicalProduct = isTechnicalProduct;
	}

	public synchronized boolean isAddon() {
		return isAddon;
	}

	public synchronized void setAddon(boolean isAddon) {
		this.isAddon = isAddon;
	}

	public synchronized boolean isCommercialProduct() {
		return isCommercialProduct;
	}

	public synchronized void setCommercialProduct(boolean isCommercialProduct) {
		this.isCommercialProduct = isCommercialProduct;
	}

	public synchronized boolean isUserExperience() {
		return isUserExperience;
	}

	public synchronized void setUserExperience(boolean isUserExperience) {
		this.isUserExperience = isUserExperience;
	}

	public synchronized boolean isApp() {
		return isApp;
	}

	public synchronized void setApp(boolean isApp) {
		this.isApp = isApp;
	}

	public synchronized boolean isShareable() {
		return isShareable;
	}

	public synchronized void setShareable(boolean isShareable) {
		this.isShareable = isShareable;
	}

	public synchronized boolean isToken() {
		return isToken;
	}

	public synchronized void setToken(boolean isToken) {
		this.isToken = isToken;
	}

	public synchronized boolean isNamedUser() {
		return isNamedUser;
	}

	public synchronized void setNamedUser(boolean isNamedUser) {
		this.isNamedUser = isNamedUser;
	}

	public synchronized boolean isDeprecatedProduct() {
		return isDeprecatedProduct;
	}

	public synchronized void setDeprecatedProduct(boolean isDeprecatedProduct) {
		this.isDeprecatedProduct = isDeprecatedProduct;
	}

	public synchronized boolean isSystemProduct() {
		return isSystemProduct;
	}

	public synchronized boolean hasOrPrerequisite() {
		return hasOrPrerequisite;
	}

	/**
	 * This overload is the setter, even though it shares its name with the getter above.
	 */
	public synchronized void hasOrPrerequisite(boolean hasOrPrerequisite) {
		this.hasOrPrerequisite = hasOrPrerequisite;
	}

	public synchronized void setSystemProduct(boolean isSystemProduct) {
		this.isSystemProduct = isSystemProduct;
	}

	public synchronized boolean isWithAdditionnalContent() {
		return withAdditionnalContent;
	}

	public synchronized void setWithAdditionnalContent(
			boolean withAdditionnalContent) {
		this.withAdditionnalContent = withAdditionnalContent;
	}

	public synchronized String[] getPrerequisitesProducts() {
		return prerequisitesProducts;
	}

	public synchronized void setPrerequisitesProducts(
			String[] prerequisitesProducts) {
		this.prerequisitesProducts = prerequisitesProducts;
	}

	public synchronized String[] getOrPrerequisitesProducts() {
		return orPrerequisitesProducts;
	}

	public synchronized void setOrPrerequisitesProducts(
			String[] orPrerequisitesProducts) {
		this.orPrerequisitesProducts = orPrerequisitesProducts;
	}

	public synchronized boolean isNoCap() {
		return isNoCap;
	}

	public synchronized void setNoCap(boolean isNoCap) {
		this.isNoCap = isNoCap;
	}

	public boolean isCrossCompany() {
		return isCrossCompany;
	}

	public void setCrossCompany(boolean isCrossCompany) {
		this.isCrossCompany = isCrossCompany;
	}

	public synchronized String[] getDirectAuthorizedProducts() {
		return directAuthorizedProducts;
	}

	public synchronized void setDirectAuthorizedProducts(
			String[] directAuthorizedProducts) {
		this.directAuthorizedProducts = directAuthorizedProducts;
	}

	public synchronized String[] getDirectAuthorizedApps() {
		return directAuthorizedApps;
	}

	public synchronized void setDirectAuthorizedApps(
			String[] directAuthorizedApps) {
		this.directAuthorizedApps = directAuthorizedApps;
	}
	
	public synchronized String[] getAuthorizedProducts() {
		return authorizedProducts;
	}
	
	/**
	 * true selects the direct-only array and false the full one. Either may be null.
	 */
	public synchronized String[] getAuthorizedProducts(boolean directFlag) {
		return (directFlag ? getDirectAuthorizedProducts() : getAuthorizedProducts());
	}

	public synchronized void setAuthorizedProducts(String[] authorizedProducts) {
		this.authorizedProducts = authorizedProducts;
	}

	public synchronized String[] getAuthorizedApps() {
		return authorizedApps;
	}
	
	public synchronized String[] getAuthorizedApps(boolean directFlag) {
		return (directFlag ? getDirectAuthorizedApps() : getAuthorizedApps());
	}

	public synchronized void setAuthorizedApps(String[] authorizedApps) {
		this.authorizedApps = authorizedApps;
	}

	public synchronized WAUEInfoType getUeInfoType() {
		return ueInfoType;
	}

	/**
	 * Expects an exact constant name, e.g. "OPTION". An unknown name is logged and the previous
	 * type is kept. A null name makes valueOf throw NullPointerException, which is not caught
	 * here.
	 */
	public synchronized void setUeInfoType(String ueInfoType) {
        try {
			this.ueInfoType = WAUEInfoType.valueOf(ueInfoType);			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public synchronized boolean isPlatformProduct() {
		return isPlatform;
	}

	public synchronized void setPlatformProduct(boolean isPlatform) {
		this.isPlatform = isPlatform;
	}

	public synchronized boolean isHiddenRoleAndApps() {
		return isHiddenRoleAndApps;
	}

	public synchronized void setHiddenRoleAndApps(boolean isHiddenRoleAndApps) {
		this.isHiddenRoleAndApps = isHiddenRoleAndApps;
	}

	public synchronized String[] getRequiredServerParts() {
		return requiredServerParts;
	}

	public synchronized void setRequiredServerParts(
			String[] requiredServerParts) {
		this.requiredServerParts = requiredServerParts;
	}

	public synchronized void addPrerequisites(String[] prerequisitesProducts) {
		this.allPrequisites.add(prerequisitesProducts);
	}
	
	/**
	 * Returns true if the property passed in parameter applies to the product.
	 */
	public synchronized boolean HasProperty(WAUEProperty property) {
		
		boolean hasProperty = false;

		// A null property throws NullPointerException from the switch. A property with no case
		// here, such as IS_CROSS_COMPANY, falls to default and yields false.
		switch (property) {
		case WITHDRAWN:
			hasProperty = isDeprecatedProduct;
			break;
		// HIDDEN_IN_PFMANAGEMENT and IS_3DEXPERIENCE_PLATFORM both read isPlatform.
		case HIDDEN_IN_PFMANAGEMENT:
			hasProperty = isPlatform;
			break;
		case HIDDEN_ROLE_SILHOUETTE:
			hasProperty = isNoCap;
			break;
		case HIDDEN_ROLE_AND_APPS:
			hasProperty = isHiddenRoleAndApps;
			break;
		case HAS_STORAGE:
			hasProperty = hasStorage;
			break;
		case HAS_ADDITIONNAL_CONTENT:
			hasProperty = withAdditionnalContent;
			break;
		case IS_3DEXPERIENCE_PLATFORM:
			hasProperty = isPlatform;
			break;
		// The three TYPE_ cases compare ueInfoType, so UNDEFINED answers false to all of them.
		case TYPE_BASE:
			hasProperty = (ueInfoType == WAUEInfoType.BASE);
			break;
		case TYPE_OPTION:
			hasProperty = (ueInfoType == WAUEInfoType.OPTION);
			break;
		case TYPE_AGGREGATE:
			hasProperty = (ueInfoType == WAUEInfoType.AGGREGATE);
			break;
		case HAS_OR_PREREQUISITE:
			hasProperty = hasOrPrerequisite;
			break;
		default:
			break;
		}

		return hasProperty;
	}
	
	/**
	 * Returns the label of DS_BRAND_NONE until setBrandType receives a known label.
	 */
	public String getBrandName() {
		return brandType.label;
	}

	public synchronized void setBrandType(String brandTypeLabel) {
        try {
			// Unknown labels keep the current brand
			WABrandType type = WABrandType.valueOfLabel(brandTypeLabel);
			if (type != null) {
				this.brandType = type;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public synchronized String toString() {

		StringBuffer retValue = new StringBuffer();

		retValue.append(productName + ": " + description);
		retValue.append("\n   ");
		retValue.append("brand: " + brandType.label + "\n");
		retValue.append("Flags: ");
		if (this.isWhereUsedNamedUser) {
			retValue.append("WU/");
		}
		if (this.isWhereAccessedNamedUser) {
			retValue.append("WA/");
		}
		if (this.isTechnicalProduct) {
			retValue.append("TechnicalProduct/");
		}
		if (this.isAddon) {
			retValue.append("Addon/");
		}
		if (this.isCommercialProduct) {
			retValue.append("CommercialProduct/");
		}
		if (this.isUserExperience) {
			retValue.append("UserExperience/");
		}
		if (this.isApp) {
			retValue.append("App/");
		}
		if (this.isShareable) {
			retValue.append("Shareable/");
		}
		if (this.isToken) {
			retValue.append("Token/");
		}
		if (this.isNamedUser) {
			retValue.append("NamedUser/");
		}
		if (this.isCredit) {
			retValue.append("Credit/");
		}
		if (this.isDeprecatedProduct) {
			retValue.append("DeprecatedProduct/");
		}
		if (this.isSystemProduct) {
			retValue.append("SystemProduct/");
		}
		if (this.withAdditionnalContent) {
			retValue.append("AdditionnalContent/");
		}
		if (this.isNoCap) {
			retValue.append("NoCap/");
		}
		if (this.isCrossCompany) {
			retValue.append("IsCrossCompany/");
		}
		if (this.hasOrPrerequisite) {
			retValue.append("hasORPreq/");
		}
		if (this.isPlatform) {
			retValue.append("Platform/");
		}
		if (this.isHiddenRoleAndApps) {
			retValue.append("HiddenRoleAndApps/");
		}
		if (this.hasStorage) {
			retValue.append("hasStorage/");
		}
		retValue.append("\n   ");
		retValue.append("Authorized prds: ");
		// Arrays.sort reorders the stored arrays in place, so printing changes the order that
		// callers later see through the getters. A null array prints as "null".
		if(authorizedProducts != null) {
			Arrays.sort(authorizedProducts);
		}		
		retValue.append(Arrays.toString(authorizedProducts));
		retValue.append("\n   ");
		retValue.append("Direct authorized prds: ");
		if(directAuthorizedProducts != null) {
			Arrays.sort(directAuthorizedProducts);
		}		
		retValue.append(Arrays.toString(directAuthorizedProducts));
		retValue.append("\n   ");
		retValue.append("Authorized Apps: ");
		if(authorizedApps != null) {
			Arrays.sort(authorizedApps);
		}		
		retValue.append(Arrays.toString(authorizedApps));
		retValue.append("\n   ");
		retValue.append("Direct authorized Apps: ");
		if(directAuthorizedApps != null) {
			Arrays.sort(directAuthorizedApps);
		}		
		retValue.append(Arrays.toString(directAuthorizedApps));
		retValue.append("\n   ");
		retValue.append("All prerequisites: ");

		// Each group is printed with a trailing ";", e.g. groups {A,B} and {C} give "[A, B];[C];".
		if (allPrequisites.size() > 0) {
			for (String[] prerequisitesProducts : allPrequisites) {
				if (Arrays.toString(prerequisitesProducts) != null) {
					retValue.append(Arrays.toString(prerequisitesProducts)
							+ ";");
				}
			}
		} else {
			retValue.append("None");
		}

		return retValue.toString();
	}

	public synchronized ArrayList<String[]> getPrerequisites() {
		return allPrequisites;
	}
}
