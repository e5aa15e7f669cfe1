/*
 * Fetches, for each editor, the named-user internal ids and their entries, and prints them as an
 * indented tree. executeCommand sends the request, and Result keeps the cloud flag and the map
 * from the reply. toString walks editors, then internal ids, then entries.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IGetNamedUserInternalIds;
import com.lanvebex.licensing.data.EditorAdminView;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * GetNamedUserInternalIdsAction is the action managing the "GetNamedUserInternalIds"
 * administration action.
 */

public class GetNamedUserInternalIdsAction extends AdminOnlyScriptAction {
    /**
     * Creates a new GetNamedUserInternalIds Action associated with the given AdminConsole.
     * 
     * @param master
     *            the master AdminConsole
     */
    public GetNamedUserInternalIdsAction(AdminConsole master) {
        super(master);
    }

    @Override
    public Object execute(Object[] args) {
        // No arguments are sent, and any args from the caller are ignored.
        return executeAction(null);
    }

    @Override
    protected Object executeCommand(Object[] args) throws IOException {
        IGetNamedUserInternalIds message = super.master.getMessageFactory().createGetNamedUserInternalIdsMessage();
        Result result = new Result((IGetNamedUserInternalIds) super.master.getTransport().executeMessage(message));
        setSuccessString(result.toString());
        return result;
    }

    public static class Result {
        private boolean inCloud;
        private Map<EditorAdminView, Map<String, List<String>>> map;

        public final boolean isInCloud() {
            return inCloud;
        }

        public final Map<EditorAdminView, Map<String, List<String>>> getMap() {
            return map;
        }

        public Result(IGetNamedUserInternalIds message) {
            inCloud = message.isInCloud();
            // The map is kept as the reply returns it, and getMap hands out that same object.
            map = message.getMap();
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            // Lines end with '\n' on every platform; the first line is cloud followed by true or
            // false.
            s.append("cloud").append(' ').append(isInCloud()).append('\n');
            for (EditorAdminView eav : getMap().keySet()) {
                s.append("Editor : ").append(eav.getEditorName()).append(' ').append(eav.getEditorId().toString()).append('\n');
                Map<String, List<String>> m = getMap().get(eav);
                for (String internalId : m.keySet()) {
                    s.append("\tInternalId : ").append(internalId).append('\n');
                    for (String x : m.get(internalId)) {
                        // Only the part before the first '!' is printed as the feature, so "F1!x"
                        // shows F1, and a value without '!' is shown whole.
                        int idx = x.indexOf('!');
                        String feature = idx == -1 ? x : x.substring(0,idx);
                        s.append("\t\tFeature : ").append(feature).append('\n');
                    }
                }
            }
            return s.toString();
        }
    }
}
