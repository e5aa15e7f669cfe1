/*
 * Holds every token view, whether a user, host or IP item, a group or an authorization list, and
 * keeps side structures in step through add, remove and clear. Filter items are also placed in one
 * of two sorted lists that back the single-item and group table models. Authorization lists with a
 * feature get a unique name on insertion. A content listener hears when the container becomes
 * empty or non-empty, and delete listeners hear when an authorization list is removed. addAll,
 * removeAll and set loop over add and remove so these side effects apply in bulk too. referrers
 * and impactOnDelete find what depends on the items about to be deleted.
 */
package com.lanvebex.licensing.adminui.authorize;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.authorization.AuthorizationListAdminView;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.AuthorizationListWithFeature;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.TokenGroupAdminView;
import com.lanvebex.licensing.data.UID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;

// List of all token, either group or user/host/IP or authorization list
// Contain also an IP table with a very ugly model which is filled here.
public class TokenAdminViewContainer extends ArrayList<TokenAdminView> implements Comparator<TokenAdminView> {
    /**
     * Static, so every container and the dialogs share one UID-to-login table, filled through
     * setEditor.
     */
    private static final Map<UID, String> UID2EditorName = new HashMap<>();

    public static void setEditor(UID uid, String login) {
        UID2EditorName.put(uid, login);
    }

    public static Map<UID, String> UID2EditorName() {
        return UID2EditorName;
    }

    public static String editorName(UID uid) {
        // Returns the login registered through setEditor, falling back to the UID's string form.
        String adminName = uid.toString(); // never null
        String tmp = UID2EditorName.get(uid);
        if (tmp != null) {
            adminName = tmp;
        }
        return adminName;
    }

    // Content of the IP table
    private final List<FilterItemAdminView> userHostIPList;
    // Content of the IP group table
    private final List<FilterItemAdminView> userHostIPGroupList;
    // IP table model
    private final TokenAdminViewContainer.Model userHostIPModel;
    // IP Group table model
    private final TokenAdminViewContainer.Model userHostIPGroupModel;

    @Override
    public boolean add(TokenAdminView TokenAdminView) {
        // A duplicate, by equals, is ignored but still reported as true, so callers cannot tell it
        // apart from a real insertion.
        if (contains(TokenAdminView)) {
            return true;
        }
        // Adds a numeric suffix until the name is unused among entries of the new item's class.
        // For example, with "L" and "L_0" already taken, the new item becomes "L_1".
        if (TokenAdminView instanceof AuthorizationListWithFeature) {
            String baseName = TokenAdminView.getName();
            String tryName = baseName;
            int i = 0;
            while (containsName(tryName, TokenAdminView.getClass())) {
                tryName = baseName + '_' + (i++);
            }
            TokenAdminView.setName(tryName);
        }
        // Fires before the element is actually added, so the listener still sees the container as
        // empty.
        if (isEmpty() && contentListener != null) {
            contentListener.accept(true);
        }
        super.add(TokenAdminView);
        if (TokenAdminView instanceof FilterItemAdminView) {
            // If it is added in the list, it belongs to one model
            if (TokenAdminView instanceof TokenGroupAdminView) {
                userHostIPGroupList.add((FilterItemAdminView) TokenAdminView);
                // Re-sorting after each insertion keeps the table in the order set by compare,
                // which is weight first and then name.
                userHostIPGroupList.sort(this);
                userHostIPGroupModel.fireTableDataChanged();
            } else {
                userHostIPList.add((FilterItemAdminView) TokenAdminView);
                userHostIPList.sort(this);
                userHostIPModel.fireTableDataChanged();
            }
        }
        return true;
    }

    @Override
    public boolean remove(Object o) {
        boolean removed = false;
        if (o != null) {
            // The side lists and listeners are touched only when the element was really present.
            removed = super.remove(o);
            if (removed) {
                if (o instanceof FilterItemAdminView) {
                    if (o instanceof TokenGroupAdminView) {
                        userHostIPGroupList.remove(o);
                        userHostIPGroupModel.fireTableDataChanged();
                    } else {
                        userHostIPList.remove(o);
                        userHostIPModel.fireTableDataChanged();
                    }
                } else if (o instanceof AuthorizationListAdminView && !deleteListeners.isEmpty()) {
                    deleteListeners.forEach(l -> l.accept((AuthorizationListAdminView) o));
                }
                if (isEmpty() && contentListener != null) {
                    contentListener.accept(false);
                }
            }
        }
        return removed;
    }

    // Listeners informed when an authorization list is removed
    private final List<Consumer<AuthorizationListAdminView>> deleteListeners = new ArrayList<>();

    public void addAuthorizationListDeleteListener(Consumer<AuthorizationListAdminView> deleteListener) {
        deleteListeners.add(deleteListener);
    }

    public void removeAuthorizationListDeleteListener(Consumer<AuthorizationListAdminView> deleteListener) {
        deleteListeners.remove(deleteListener);
    }

    // Informed when the container becomes empty or non-empty
    private Consumer<Boolean> contentListener;

    public void setContentListener(Consumer<Boolean> tokenAdminViewContainerListener) {
        this.contentListener = tokenAdminViewContainerListener;
    }

    /**
     * Drops only this container's listeners. Table model listeners are dropped separately through
     * Model.clearListeners.
     */
    public void clearListeners() {
        contentListener = null;
        deleteListeners.clear();
    }

    @Override
    public void clear() {
        boolean wasEmpty = isEmpty();
        // super.clear bypasses remove, so the side lists are cleared by hand below and delete
        // listeners are not called.
        super.clear();
        if (!wasEmpty && contentListener != null) {
            contentListener.accept(false);
        }
        // clear manually the lists and inform the models
        userHostIPList.clear();
        userHostIPModel.fireTableDataChanged();
        userHostIPGroupList.clear();
        userHostIPGroupModel.fireTableDataChanged();
    }

    /**
     * Each model holds a reference to its list, not a copy, so the changes made here show in the
     * table once fireTableDataChanged is called.
     */
    public TokenAdminViewContainer() {
        this.userHostIPList = new ArrayList<>();
        this.userHostIPModel = new Model(this.userHostIPList);
        this.userHostIPGroupList = new ArrayList<>();
        this.userHostIPGroupModel = new Model(this.userHostIPGroupList);
    }

    public final Model getUserHostIPModel() {
        return userHostIPModel;
    }

    public final Model getUserHostIPGroupModel() {
        return userHostIPGroupModel;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // methods overriden to call add/remove
    /////////////////////////////////////////////////////////////////////////////////////////////

    public void set(Collection<? extends TokenAdminView> TokenAdminViews) {
        // Replacing the contents can report empty and then non-empty to the content listener.
        clear();
        addAll(TokenAdminViews);
    }

    private boolean changed(int oldSize) {
        // Bulk operations report a change by size alone, so ignored duplicates and absent objects
        // do not count.
        return oldSize != size();
    }

    @Override
    public boolean addAll(Collection<? extends TokenAdminView> c) {
        int oldSize = size();
        for (TokenAdminView TokenAdminView : c) {
            add(TokenAdminView);
        }
        return changed(oldSize);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        int oldSize = size();
        for (Object obj : c) {
            remove(obj);
        }
        return changed(oldSize);
    }

    private static int weight(TokenAdminView TokenAdminView) {
        // Non-filter entries get weight 3. Filter items use their itemType, which the model reads
        // as 0 for user, 1 for host and anything else for IP. This puts users before hosts before
        // IPs whatever their names: a user "b" sorts before a host "a".
        int w = 3;
        if (TokenAdminView instanceof FilterItemAdminView) {
            w = ((FilterItemAdminView) TokenAdminView).itemType();
        }
        return w;
    }

    @Override
    public int compare(TokenAdminView o1, TokenAdminView o2) {
        int res;
        if ((res = weight(o1) - weight(o2)) != 0) {
            return res;
        }
        return o1.getName().compareTo(o2.getName());
    }

    public <T extends TokenAdminView> List<T> extract(Class<T> claz) {
        // Keeps entries whose runtime class is claz or a subclass of it, in container order.
        return this.stream().filter(TA -> claz.isAssignableFrom(TA.getClass())).map(claz::cast).collect(Collectors.toList());
    }

    // return the groups and authorization lists referring to one of the given items
    public List<TokenAdminView> referrers(List<FilterItemAdminView> objs) {
        List<TokenAdminView> refs = new ArrayList<>();
        for (TokenAdminView item : objs) {
            for (TokenAdminView TokenAdminView : this) {
                if (TokenAdminView instanceof  TokenGroupAdminView) {
                    TokenGroupAdminView tokenGroupAdminView = (TokenGroupAdminView) TokenAdminView;
                    if (!refs.contains(TokenAdminView) && Arrays.asList(tokenGroupAdminView.getChildren()).contains(item)) {
                        refs.add(TokenAdminView); // do not break so several containers may refer to item
                    }
                } else if  (TokenAdminView instanceof AuthorizationListAdminView) {
                    AuthorizationListAdminView authorizationListAdminView = (AuthorizationListAdminView) TokenAdminView;
                    if (authorizationListAdminView.getRuleType() == RuleType.NONE) {
                        continue;
                    }
                    for (AuthorizationListItem authorizationItem : authorizationListAdminView.getItems()) {
                        if (authorizationItem.getToken() == item && !refs.contains(TokenAdminView)) {
                            refs.add(TokenAdminView);
                            break;
                        }
                    }
                }
            }
        }
        return refs;
    }

    public <T extends TokenAdminView> boolean containsName(String tryName, Class<T> claz) {
        for (TokenAdminView TokenAdminView : this) {
            // The name must match exactly, and the type test accepts entries of claz or its
            // subclasses.
            if (claz.isAssignableFrom(TokenAdminView.getClass()) && TokenAdminView.getName().equals(tryName)) {
                return true;
            }
        }
        return false;
    }

    // Return the items impacted by deleting the given ones (including indirect references)
    public List<TokenAdminView> impactOnDelete(List<FilterItemAdminView> objs) {
        // Works on a map from id to entry. An entry is taken out of the map once it is found, so
        // it is not visited again for later items.
        List<TokenAdminView> impacted = new ArrayList<>();
        List<TokenAdminView> current = new ArrayList<>();
        Map<UID, TokenAdminView> allHosts = new HashMap<>();
        for (TokenAdminView TokenAdminView : this) {
            allHosts.put(TokenAdminView.getId(), TokenAdminView);
        }
        TokenAdminView.checkComplete(allHosts);
        for (TokenAdminView item : objs) {
            if (allHosts.containsKey(item.getId())) {
                current.clear();
                current.add(item);
                // propagate all parents
                while (!current.isEmpty()) {
                    TokenAdminView c = current.remove(0);
                    Iterator<TokenAdminView> iter = allHosts.values().iterator();
                    while (iter.hasNext()) {
                        TokenAdminView TokenAdminView = iter.next();
                        if (TokenAdminView.getId().equals(c.getId())) {
                            if (!impacted.contains(TokenAdminView)) {
                                impacted.add(TokenAdminView);
                            }
                            iter.remove(); // removed so that it will be neither added here or in impacted
                        } else if (TokenAdminView.deleteSubItem(c) && !current.contains(TokenAdminView)) {
                            // it contains c as a subitem so c mut be removed and TokenAdminView became potentially impacted
                            current.add(TokenAdminView);
                        }
                    }
                }
                impacted.remove(item); // removing several item in one fell sweep; display all impacted without mentionning interdependent item
            }
        }
        // All requested items are dropped from the result, leaving only the other entries that
        // depend on them.
        impacted.removeAll(objs);
        return impacted;
    }

    // Table model listing users, hosts and IPs (or their groups)
    public static class Model extends AbstractTableModel {
        /**
         * Column headers and type labels are looked up once, when the class is initialised,
         * through AdminMain.getNls.
         */
        private static final String[] columnNames = {AdminMain.getNls("Authorize.Column1"), AdminMain.getNls("Authorize.Column2")};

        private static final String userValue = AdminMain.getNls("CreateNewId.Dialog.TypeUser");
        private static final String hostValue = AdminMain.getNls("CreateNewId.Dialog.TypeMachine");
        private static final String ipValue = AdminMain.getNls("CreateNewId.Dialog.TypeIP");

        private final List<FilterItemAdminView> tokens;

        public Model(List<FilterItemAdminView> tokens) {
            this.tokens = tokens;
        }

        /**
         * Replacing the listener list drops every registered table listener at once.
         */
        public void clearListeners() {
            this.listenerList = new EventListenerList();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public int getRowCount() {
            return tokens.size();
        }

        @Override
        public String getColumnName(int col) {
            return Model.columnNames[col];
        }

        /**
         * Returns the row's item itself, while the two-argument form returns display text.
         */
        public FilterItemAdminView getValueAt(int row) {
            return tokens.get(row);
        }

        @Override
        public Object getValueAt(int row, int col) {
            String res = null;
            TokenAdminView TokenAdminView = tokens.get(row);
            if (col == 0) {
                res = TokenAdminView.getName();
            } else if (col == 1 && TokenAdminView instanceof FilterItemAdminView) {
                int itemType = ((FilterItemAdminView) TokenAdminView).itemType();
                if (itemType == 0) {
                    res = userValue;
                } else if (itemType == 1) {
                    res = hostValue;
                } else {
                    res = ipValue;
                }
            }
            return res;
        }
    }
}
