package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.CommercialType;
import com.lanvebex.licensing.data.ComputerId;
import com.lanvebex.licensing.data.ExtendedModelType;
import com.lanvebex.licensing.data.NomadLicense;
import com.lanvebex.licensing.data.UID;

import java.util.List;

/**
 * Asks a nomad or provider server to list, extract, extend, restitute, add, remove or replace a
 * nomad license; the answer carries the outcome and the nomad licenses.
 */
public interface IManageNomadLicense extends IAdminMessage {

	enum Op {List, Extract, Extend, Restitute, Add, Remove, Replace}

	void setOperation(Op operation);

	void setUser(String user);

	void setHost(String host);

	void setInternalId(String internalId);

	void setIp(byte[] ip);

	void setReleaseDate(int releaseDate);

	void setReleaseNumber(int releaseNumber);

	void setEditorId(UID editorId);

	void setFeature(String feature);

	void setModelType(ExtendedModelType modelType);

	void setCommercialType(CommercialType commercialType);

	void setPricingStruct(String pricingStruct);

	void setQuantity(Integer quantity);

	/** @param duration in seconds */
	void setDuration(int duration);

	void setKeyword(String keyword);

	void setLicenseId(UID licenseId);

	void setTargetId(ComputerId targetId);

	void setProvider(String provider);

	List<NomadLicense> getNomadLicenseList();

	boolean isSucceeded();

	boolean isGranted();

	int getError();
}
