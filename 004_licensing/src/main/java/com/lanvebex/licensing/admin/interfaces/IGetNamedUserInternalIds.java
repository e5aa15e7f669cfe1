package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.EditorAdminView;

import java.util.List;
import java.util.Map;

/**
 * Asks the server for the users holding named-user licenses; the answer carries, per editor, the
 * internal ids per license and whether the server is in the cloud.
 */
public interface IGetNamedUserInternalIds extends IAdminMessage {

	Map<EditorAdminView, Map<String, List<String>>> getMap();

	boolean isInCloud();
}
