package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;
import com.lanvebex.licensing.data.UID;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * The aim of this class is to store links between all tokens.
 */
public class TokenInfo {
  
  /**
   * Hash table containing the link between IDs and TokenAdminView.
   * Key = UID -> Element = TokenAdminView
   */
  private Hashtable<UID, TokenAdminView> hashIDToken = new Hashtable<UID, TokenAdminView>();
  
  /**
   * Hash table containing the links between tokens.
   * Key= UID -> Element = List<UID>
   */
  private Hashtable<UID, List<UID>> hashRel;
  
  /**
   * Hash table to check if the rule already exists.
   * Key = String -> Element = UID
   */
  private Hashtable<String, UID> hashRule;
  
  /**
   * Hash table for offline restrictions
   */
  private Hashtable<String, OfflineRestrictionsAdminView> hashOffline;
  
  /**
   * hashRel maps a token UID to the UIDs of the tokens that refer to it. updateHashRel files each
   * authorization list under every filter token it holds, and group removal looks for the group
   * UID in each member's list. The add paths never store a duplicate, and the remove paths drop a
   * key once its list becomes empty.
   */
  public TokenInfo() {
    hashRule   = new Hashtable<String, UID>();
    hashRel    = new Hashtable<UID, List<UID>>();
    hashOffline = new Hashtable<String, OfflineRestrictionsAdminView>();
  }
  
  /**
   * 
   * @param id
   * @return boolean - true if  if this Map contains a mapping for the specified key.
   */
  public boolean containsKey_link (UID id) {
    return hashRel.containsKey(id);
  }
  
  /**
   * 
   * @param id
   * @return boolean - true if  if this Map contains a mapping for the specified key.
   */
  public boolean containsKey_id (UID id) {
    return hashIDToken.containsKey(id);
  }
  
  /**
   * 
   * @param name
   * @return boolean - true if  if this Map contains a mapping for the specified key.
   */
  public boolean containsKey_rule (String name) {
    return hashRule.containsKey(name);
  }
  
  public void put_rule (String name, UID id) {
    hashRule.put(name, id);
  }
   
  /**
   * The list is stored by reference, so putID_inListLink and the remove methods later change the
   * caller's list too. An empty list can be stored here, which the other add paths never do.
   */
  public void put_link (UID id, List<UID> liste) {
    hashRel.put(id, liste);
  }
  
  /**
   * 
   * @param name
   * @return boolean - true if  if this Map contains a mapping for the specified key.
   */
  public boolean containsKey_offline (String name) {
    return hashOffline.containsKey(name);
  }
  
  public void put_offline (String name, UID id, OfflineRestrictionsAdminView off) {
    hashOffline.put(name, off);
  }
  
  public OfflineRestrictionsAdminView getToken_offline(String offname) {
    if (hashOffline.containsKey(offname)) {
      // return the OfflineRestrictionsAdminView corresponding to the name.
      return hashOffline.get(offname);
    }
    return null;
  }
  
  public void removeOffline(String offname) {
    hashOffline.remove(offname);
  }
  
  public void put_IDToken (UID id, TokenAdminView tok) {
    hashIDToken.put(id, tok);
  }
  
  public List<UID> get_link(UID id) {
    return hashRel.get(id);
  }
  
  public UID get_rule(String name) {
    return hashRule.get(name);
  }
  
  /**
   * Returns null for an unknown id, as get_tokenFromID does.
   */
  public String get_nameFromID (UID id) {
    String s = null;
    if (hashIDToken.containsKey(id)){
      // return the TokenAdminView name corresponding to the id.
      s = hashIDToken.get(id).getName();
    }
    return s;
  }
  
  public TokenAdminView get_tokenFromID(UID id) {
    // return the TokenAdminView corresponding to the id.
    return hashIDToken.get(id);
  }
  
  /**
   * Drops the token and its own referrer list, but its UID stays inside other keys' lists;
   * removeLicID_fromLink and removeGroupID_fromLink scan those.
   */
  public void removeAll(TokenAdminView tok) {
    hashIDToken.remove(tok.getId());
    hashRel.remove(tok.getId());
  }
  
  public void removeRule(String rule) {
    hashRule.remove(rule);
  }
  
  public void removeID(UID id) {
    hashIDToken.remove(id);
  }
  
  /**
   * Adds value to id's referrer list, creating the list on first use; a value already present is
   * not added again.
   */
  public void putID_inListLink(UID id, UID value) {
    // if the hasRel contains the id .
    if (hashRel.containsKey(id)) {
      // return a list of elements associated with the id.
      List<UID> listUID = hashRel.get(id);
      if (!listUID.contains(value) ) {
        // Add the element to the list.
        listUID.add(value);
      }
    } 
    else {// id is not contained in the hasRel
      List<UID> listUID = new ArrayList<UID>();
      listUID.add(value);
      hashRel.put(id, listUID);
    } 
  } 
  
  /**
   * Removes the whole entry keyed by value; value stays in any other key's list.
   */
  public void removeLink(UID value) {
    // remove the value in the hasRel
    hashRel.remove(value);
  }
  
  /**
   * Remove the value in the list of the key (the names that point to it).
   * @param name
   * @param value
   */
  public void removeLicID_fromListLink(UID name, UID value) {
    // Nothing happens when name has no list. The list is removed as soon as it is empty, keeping
    // the no-empty-list rule.
    if (hashRel.containsKey(name)) {
      // get a list of elements associated with the name.
      List<UID> listUID = hashRel.get(name);
      // remove the value in the list of the key
      listUID.remove(value);
      if (listUID.size() == 0) {
        // remove the key and the value
        hashRel.remove(name);
      }
    } 
  }
  
  /**
   * 
   * @param name the license ID.
   */
  public void removeLicID_fromLink(UID name) {
    // return all keys of the hashRel.
    Enumeration<UID> uid = hashRel.keys();
    // Every key is scanned because name may sit in any list. Hashtable's keys() enumeration is not
    // fail-fast, so removing the current key inside this loop does not throw
    // ConcurrentModificationException.
    while (uid.hasMoreElements()) {
      // read the next name.
      UID key = uid.nextElement();
      // get a list of elements associated with the name.
      List<UID> listUID = hashRel.get(key);
      // if the list contains the value.
      if (listUID.contains(name))
      {
        // remove the value in the list of the key
        listUID.remove(name);
        if (listUID.size() == 0) {
          //remove the key 
          hashRel.remove(key);
        }
      }
    }
  }
  
  /**
   * Only user and host groups are handled: the group UID is taken out of each member's referrer
   * list, and lists left empty are dropped. An unknown UID or any other token type leaves hashRel
   * unchanged, and the group itself stays in hashIDToken.
   */
  public void removeGroupID_fromLink(UID name) {
    if (hashIDToken.containsKey(name)) {
      // get the UserNameGroup or HostNameGroup associated with the name.
      TokenAdminView val = hashIDToken.get(name);
      if (val instanceof UserNameGroupAdminView) {
        // get the users contained in the group.
        UserNameAdminView [] userTab = ((UserNameGroupAdminView)val).getUserNames();
        for (int i = 0; i < userTab.length; i++) {
          // remove the group from the list associated with the username.
          UID nuid = userTab[i].getId();
          if (hashRel.containsKey(nuid)) {
            List<UID> listUID = hashRel.get(nuid);
            // remove(Object) removes nothing when the group UID is absent, so no contains check is
            // needed first.
            listUID.remove(name);
            if (listUID.size() == 0) {
              hashRel.remove(nuid);
            }
          }
        }
      }
      // if val instanceof HostNameGroup associated with the name.
      else if (val instanceof HostNameGroupAdminView) {
        HostNameAdminView [] hosttTab = ((HostNameGroupAdminView)val).getHostNames();
        for (int i = 0; i < hosttTab.length; i++) {
          UID nuid = hosttTab[i].getId();
          // if the HashRel contains the hostname UID
          if (hashRel.containsKey(nuid)) {
            List<UID> listUID = hashRel.get(nuid);
            if (listUID.contains(name) ) {
              listUID.remove(name);
              if (listUID.size() == 0) {
                // remove the hostname UID.
                hashRel.remove(nuid);
              }
            }
          }
        }
      }
    }
  }
 
  /**
   * Registers authVw as a referrer of every token its items hold. Null items add nothing. Each
   * item's token must be a FilterItemAdminView, or the cast throws ClassCastException. Calling
   * this again adds no duplicates, but a token no longer in authVw keeps its earlier link.
   */
  public void updateHashRel (FeatureAuthorizationListAdminView authVw) {
    
    // Get the authorization list ID
    UID modid = authVw.getId();
    
    // Get the AuthorizationListItem item
    AuthorizationListItem[] tabItem = authVw.getItems();
    if (tabItem != null) {
      // for all elements of the Identification list.
      for (int i = 0; i < tabItem.length; i++) {
        UID id = ((FilterItemAdminView)tabItem[i].getToken()).getId();
        // if the map contains the key.
        if (hashRel.containsKey(id)) {
          // get the value associated with the id.
          List<UID> listUID = hashRel.get(id);
          // if the list doesn't contain the element.
          if (!listUID.contains(modid)) {
            // add next value in the list
            listUID.add(modid);
          }
        }
        else {// id is not contained in the hasRel
          // Create a list item.
          List<UID> tlst = new ArrayList<UID>();
          // List is updated with the current modid key
          tlst.add(modid);
          // Store identification token as key and model id as value.
          hashRel.put(id, tlst);
        }
      } 
    }
  }
  
  public void clear_hashRule() {
    hashRule.clear();
  }

  public void clear_hashNameID() {
    hashIDToken.clear();
  }
  
  public void clear_hashRel() {
    hashRel.clear();
  }
  
  public void clear_hashOffline() {
    hashOffline.clear();
  }

  public void print_hashIDToken() {
    System.out.println(" >===== print hashIDToken ======<");
    // return all keys of the hash.
    Enumeration<UID> uids = hashIDToken.keys();
    while (uids.hasMoreElements()) {
      // read the next uid name.
      UID name = uids.nextElement();
      // display the uid and the value.
      System.out.println("id=" + (name.toProductId()) + ", token=" + (hashIDToken.get(name).getName()));
    }
    System.out.println(" >==============================<");
  }
  
  public void print_hashOffline() {
    System.out.println(" >==== print_hashOffline ====<");
    // return all keys of the hash.
    Enumeration<String> sid = hashOffline.keys();
    while (sid.hasMoreElements()) {
      // read the next sid name
      String name = sid.nextElement();
      System.out.println(" name =" + name + ", id = " + hashOffline.get(name).getId().toProductId());
    }
    System.out.println(" >===========================<");
  }
  
  public void print_hashRule() {
    System.out.println(" >===== print hashRule =====< ");
    // return all keys of the hash
    Enumeration<String> sid = hashRule.keys();
    while (sid.hasMoreElements()) {
      // read the next name.
      String name = sid.nextElement();
      System.out.println(" name of rule = " + name + ", id = " + hashRule.get(name).toProductId());
    }
    System.out.println(" >==============================<");
  }
  
  public void print_hashRel() {
    System.out.println(" >===== print hashRel ======<");
    // return all keys of the hash.
    Enumeration<UID> uid = hashRel.keys();
    while (uid.hasMoreElements()) {
      // read the next uid name.
      UID uidname = uid.nextElement();
      // Keys unknown to hashIDToken are not printed, and neither are referrers missing from it.
      if (hashIDToken.containsKey(uidname)) {
        // return the ID token (UserName, HostName, etc) associated with the uid .
        TokenAdminView idToken = hashIDToken.get(uidname);
        // return the value associated with the key.
        List<UID> listUID = hashRel.get(uidname);
        System.out.print("\nname = " + idToken.getName() + " ==> list.size :" + listUID.size());
        for (int i = 0; i < listUID.size(); i++) {
          // get next value in the list
          UID value = listUID.get(i);    
          if (hashIDToken.containsKey(value)) {
            System.out.print(hashIDToken.get(value).getName() + 
                " (id="+hashIDToken.get(value).getId().toProductId() +" *** ");
          }
        }
      }
    }
    System.out.println("\n >=========================<");
  }
  
  /**
   * Returns null when id has no entry, which is not the same as an empty list. Referrers missing
   * from hashIDToken are skipped, so the result can still be empty.
   */
  public List<TokenAdminView> getListOfLinkToken (UID id) {
    List <TokenAdminView> listval = null;
    if (hashRel.containsKey(id)) {
      listval = new ArrayList<TokenAdminView>();
      // return a list of elements associated with the name.
      List<UID> listUID = hashRel.get(id);
      for (int i = 0; i < listUID.size(); i++) {
        UID value = listUID.get(i);
        if (hashIDToken.containsKey(value)) {
          listval.add(hashIDToken.get(value));
        }
      }
    }
    return listval;
  }
  
  /**
   * Copies into a new list, so callers may change it without touching hashOffline. The order
   * follows Hashtable iteration and is not fixed.
   */
  public List<OfflineRestrictionsAdminView> getOfflineRestrictions () {
    // Result list
    List<OfflineRestrictionsAdminView> listOffLineTok = new ArrayList<OfflineRestrictionsAdminView>();
    Collection<OfflineRestrictionsAdminView> col = hashOffline.values();
    for (OfflineRestrictionsAdminView off : col) {
      listOffLineTok.add(off);
    }
    return listOffLineTok;
  }
  
  /**
   * Get all rules from the hash containing ID Token
   * @return List<FeatureAuthorizationListAdminView>
   */
  public List<FeatureAuthorizationListAdminView> get_allrulesFromID() {
    List<FeatureAuthorizationListAdminView> lstAllRules = new ArrayList<FeatureAuthorizationListAdminView>();
    // return all values contained in this hash
    Collection<TokenAdminView> col = hashIDToken.values();
    if (col != null) {
      Iterator<TokenAdminView> iterator = col.iterator();
      while (iterator.hasNext()) {
        // read the next token.
        TokenAdminView iDtk = iterator.next();
        // Authorization lists share this map with identification tokens; the type test keeps only
        // the rules.
        if (iDtk instanceof FeatureAuthorizationListAdminView) {
          lstAllRules.add(((FeatureAuthorizationListAdminView)iDtk));
        }
      }
    }
    return lstAllRules;
  }
  
  /**
   * 
   * @param name
   * @param typ 
   * @return true if name group is already exists in hash ID Token
   */
  public boolean isIdentGroupInHash(String name, Type typ) {
    boolean resultat = false;
    // return all values contained in this hash
    Collection<TokenAdminView> col = hashIDToken.values();
    for (TokenAdminView idToken : col)
    {
      // Only tokens whose runtime class is exactly typ match, so a subclass never does. The name
      // test is case-sensitive, and a null name throws once a token of that class is reached.
      if (idToken.getClass() == typ) {
        if (idToken.getName().compareTo(name) == 0) {
          resultat = true;
          break;
        }
      }
    }
    return resultat;
  }

}
