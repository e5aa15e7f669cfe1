package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.UID;

/**
 * Asks the server for enrolled license files, filtered by editor, release, license, group and
 * file; the answer carries the files with their ids and indices.
 */
public interface IGetLicenseData extends IAdminMessage {

	void setEditorId(UID editorId);

	void setRelease(int release);

	void setLicenseId(UID licenseId);

	void setGroupIndex(int groupIndex);

	void setFileIndex(int fileIndex);

	byte[][] getLicenseDatas();

	UID[] getLicenseIds();

	int[] getGroupIndices();

	int[] getFileIndices();
}
