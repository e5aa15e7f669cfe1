/*
 * Computes, for each key, a list of DiffLicense entries that pairs license records from two keyed
 * maps and reports unmatched records as one-sided entries. computeDifference walks the keys of
 * both maps, fetches each key's list and sorts it with this class's compare, then hands the two
 * lists to AlgoAffectation. AlgoAffectation builds one-sided lists when either side is empty and
 * otherwise calls Algorithme_Kuhn. That method builds a matrix of DiffLicense distances, subtracts
 * each row's minimum and greedily pairs zero cells. The Tag enum carries the foreground color used
 * to show each field state.
 */
package com.lanvebex.licensing.admin.util;

import com.lanvebex.licensing.data.CATLicenseData;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LicenseDataDiff implements Comparator<CATLicenseData> {

  /**
   * The map is not copied: computeDifference removes keys from it, and getData sorts its lists in
   * place.
   */
  private final TreeMap<String, List<CATLicenseData>> hashZ;
  private final TreeMap<String, List<CATLicenseData>> hashInt;

  public enum Tag {
    /**
     * INSERT is blue and CHANGE red, while DELETE and EQUAL share black, so color alone does not
     * separate deleted fields from unchanged ones.
     */
    INSERT(Color.BLUE), CHANGE(Color.RED), DELETE(Color.BLACK), EQUAL(Color.BLACK);

    private final Color foregroundColor;

    private Tag(Color foregroundColor) {
      this.foregroundColor = foregroundColor;
    }

    public Color getForegroundColor() {
      return foregroundColor;
    }
  }

  public LicenseDataDiff(TreeMap<String, List<CATLicenseData>> HashZ, TreeMap<String, List<CATLicenseData>> hashInt) {
    this.hashZ = HashZ;
    this.hashInt = hashInt;
  }

  /**
   * The matrix rows are always the shorter list, with B taking the rows when the sizes are equal,
   * so every row can get a column. Each cell's DiffLicense takes its first slot from licensesA and
   * its second from licensesB, so in both branches unmatched A entries become DELETE and unmatched
   * B entries become INSERT.
   */
  public List<DiffLicense> Algorithme_Kuhn(List<CATLicenseData> licensesA, List<CATLicenseData> licensesB) {
    List<DiffLicense> resultList = new ArrayList<>();
    DiffLicense[][] matrice = null;
    int i = 0;

    if (licensesB.size() <= licensesA.size()) {
      // Creation de la matrice
      matrice = new DiffLicense[licensesB.size()][licensesA.size()];

      for (CATLicenseData licenseB : licensesB) {
        int j = 0;
        for (CATLicenseData licenseA : licensesA) {
          matrice[i][j] = new DiffLicense(licenseA, licenseB);
          j = j + 1;
        }
        i = i + 1;
      }

      // Etape 1 : calculer pour chaque ligne de la matric le minimum
      double[] vec_minl = new double[licensesB.size()];
      for (int k = 0; k < licensesB.size(); k++) { // ligne
        double min_val = Double.MAX_VALUE;
        for (int l_elt = 0; l_elt < licensesA.size(); l_elt++) { // colonne
          double valeur = matrice[k][l_elt].getDistance();
          if (valeur < min_val)
            min_val = valeur;
        }
        vec_minl[k] = min_val;
      }

      // Etape 2: modifier chaque element de la ligne par la valeur valeur_some-min
      List<Integer> zeros = new ArrayList<>();
      for (int k = 0; k < licensesB.size(); k++)
        for (int l_elt = 0; l_elt < licensesA.size(); l_elt++) {
          // After this subtraction each row's minimum cell is exactly 0.0, so every row holds at
          // least one zero. The matched DiffLicense objects returned later carry this reduced
          // distance, not the original score.
          double valeur = matrice[k][l_elt].getDistance() - vec_minl[k];
          matrice[k][l_elt].setDistance(valeur);
        }

      // Etape 3a : affectation simple
      zeros.clear();
      for (int k = 0; k < licensesB.size(); k++)
        for (int l_elt = 0; l_elt < licensesA.size(); l_elt++) {
          if (matrice[k][l_elt].getDistance() == 0.0) {
            // Records the row only once, at its first zero. Since each row has a zero after step
            // 2, for finite distances this count equals the row count and the test below passes.
            zeros.add(k);
            break;
          }
        }

      int min_size = Math.min(licensesB.size(), licensesA.size());
      List<Integer> listLigneUtilise = new ArrayList<>(licensesA.size());
      List<Integer> listColUtilise = new ArrayList<>(licensesB.size());
      if (zeros.size() >= min_size) {
        // Greedy row-major pass: a zero cell is taken only if its row and its column are both
        // still free. A row whose zeros were all taken by earlier rows stays unmatched. For
        // example, if b0 and b1 both have their only zero at a0, b0 pairs with a0 and b1 is
        // reported as an insertion.
        for (int k = 0; k < licensesB.size(); k++) {
          for (int l_elt = 0; l_elt < licensesA.size(); l_elt++) { // colonne
            if (matrice[k][l_elt].getDistance() == 0.0)
              if (!listLigneUtilise.contains(k) && !listColUtilise.contains(l_elt)) {
                resultList.add(matrice[k][l_elt]);
                listLigneUtilise.add(k);
                listColUtilise.add(l_elt);
              }
          }

        }

        // Ajout suppresion (colonnes = A)
        for (int k = 0; k < licensesA.size(); k++)
          if (!listColUtilise.contains(k)) {
            // Columns here are A entries; each unpaired one is appended, after all pairs, as a
            // DELETE-tagged entry.
            resultList.add(new DiffLicense(licensesA.get(k), null));
          }

        // Ajout insertions (lignes = B)
        for (int k = 0; k < licensesB.size(); k++)
          if (!listLigneUtilise.contains(k)) {
            resultList.add(new DiffLicense(null, licensesB.get(k)));
          }
      }
    } else { // Quand licenseList de B > licenseList de A
      // Mirrors the branch above with A as rows and B as columns, so the unmatched-row loop yields
      // deletions and the unmatched-column loop yields insertions.
      matrice = new DiffLicense[licensesA.size()][licensesB.size()];

      for (CATLicenseData licenseA : licensesA) {
        int j = 0;
        for (CATLicenseData licenseB : licensesB) {
          matrice[i][j] = new DiffLicense(licenseA, licenseB);
          j = j + 1;
        }
        i = i + 1;
      }

      // Etape 1 : calculer pour chaque ligne de la matric le minimum
      double[] vec_minl = new double[licensesA.size()];
      for (int k = 0; k < licensesA.size(); k++) { // ligne
        double min_val = Double.MAX_VALUE;
        for (int l_elt = 0; l_elt < licensesB.size(); l_elt++) { //colonne
          double valeur = matrice[k][l_elt].getDistance();
          if (valeur < min_val)
            min_val = valeur;

        }
        vec_minl[k] = min_val;
      }

      // Etape 2: modifier chaque element de la ligne par la valeur valeur_some-min
      List<Integer> zeros = new ArrayList<>();
      for (int k = 0; k < licensesA.size(); k++)
        for (int l_elt = 0; l_elt < licensesB.size(); l_elt++) {
          double valeur = matrice[k][l_elt].getDistance() - vec_minl[k];
          matrice[k][l_elt].setDistance(valeur);
        }

      // Etape 3a : affectation simple
      zeros.clear();
      for (int k = 0; k < licensesA.size(); k++)
        for (int l_elt = 0; l_elt < licensesB.size(); l_elt++) {
          if (matrice[k][l_elt].getDistance() == 0.0) {
            zeros.add(k);
            break;
          }
        }

      int min_size = Math.min(licensesB.size(), licensesA.size());
      List<Integer> listLigneUtilise = new ArrayList<>(licensesA.size());
      List<Integer> listColUtilise = new ArrayList<>(licensesB.size());
      if (zeros.size() >= min_size) {

        for (int k = 0; k < licensesA.size(); k++) {
          for (int l_elt = 0; l_elt < licensesB.size(); l_elt++) { // colonne
            if (matrice[k][l_elt].getDistance() == 0.0)
              if (!listLigneUtilise.contains(k) && !listColUtilise.contains(l_elt)) {
                resultList.add(matrice[k][l_elt]);
                listLigneUtilise.add(k);
                listColUtilise.add(l_elt);
              } // end if
          }

        }


        // Ajout suppresion
        for (int k = 0; k < licensesA.size(); k++)
          if (!listLigneUtilise.contains(k)) {
            resultList.add(new DiffLicense(licensesA.get(k), null));
          }

        // Ajout insertions
        for (int k = 0; k < licensesB.size(); k++)
          if (!listColUtilise.contains(k)) {
            resultList.add(new DiffLicense(null, licensesB.get(k)));
          }
      }


    }

    return resultList;
  }

  /**
   * Algorithme_Kuhn runs only when both lists are non-empty. If both are empty, the second branch
   * sorts an empty list and returns an empty result. One-sided results are sorted with compare
   * before wrapping, while the Kuhn output comes in matrix scan order followed by the leftovers.
   */
  public List<DiffLicense> AlgoAffectation(String componentName, List<CATLicenseData> licensesA, List<CATLicenseData> internalLicenses) {
    List<DiffLicense> diffLicenseList = new ArrayList<>();

    if (internalLicenses.size() > 0 && licensesA.size() > 0) {
      diffLicenseList = Algorithme_Kuhn(licensesA, internalLicenses);
    } else if (internalLicenses.size() == 0) {
      // Suppresion (A inf null)
      Collections.sort(licensesA, this);
      for (CATLicenseData lic_tmp : licensesA) {
        diffLicenseList.add(new DiffLicense(lic_tmp, null));
      }

    } else if (licensesA.size() == 0) {
      // Ajout
      Collections.sort(internalLicenses, this);
      for (CATLicenseData lic_tmp : internalLicenses) {
        diffLicenseList.add(new DiffLicense(null, lic_tmp));
      }
    }

    return diffLicenseList;
  }

  /**
   * Sorts the map's own list in place and returns it. A missing key yields a fresh empty list, so
   * callers need no null check.
   */
  private List<CATLicenseData> getData(String key, Map<String, List<CATLicenseData>> map) {
    List<CATLicenseData> loc_licenseList = map.get(key);
    if (loc_licenseList == null)
      return new ArrayList<>();
    Collections.sort(loc_licenseList, this);
    return loc_licenseList;
  }

  public TreeMap<String, List<DiffLicense>> computeDifference() {
    TreeMap<String, List<DiffLicense>> mapDifferences = new TreeMap<>();

    List<CATLicenseData> licensesA, internal_licenseList;

    // When both maps have entries, the first loop covers every key in hashInt and removes it from
    // hashZ. The second loop therefore visits only keys found in hashZ alone, and for those
    // getData returns an empty hashInt list.
    if (hashZ.size() > 0 && hashInt.size() > 0) {
      for (String key : hashInt.keySet()) {
        internal_licenseList = getData(key, hashInt);
        licensesA = getData(key, hashZ);
        // The hashInt list goes in the licensesA position and the hashZ list in the
        // internalLicenses position. hashInt records therefore fill the first DiffLicense slot,
        // and unmatched ones are tagged DELETE.
        mapDifferences.put(key, AlgoAffectation(key, internal_licenseList, licensesA));
        if (hashZ.containsKey(key))
          hashZ.remove(key);
      }

      for (String key : hashZ.keySet()) {
        internal_licenseList = getData(key, hashInt);
        licensesA = getData(key, hashZ);
        mapDifferences.put(key, AlgoAffectation(key, internal_licenseList, licensesA));
      }

    } else if (hashZ.isEmpty()) // DLIC = ajout
      genDiff(mapDifferences, hashInt, false);
    else if (hashInt.isEmpty()) // DLIC Supp
      genDiff(mapDifferences, hashZ, true);

    return mapDifferences;
  }

  /**
   * With modeA true, each record goes into the second constructor slot and the first stays null,
   * so every field is tagged INSERT. With false, the second slot is null and the tags are DELETE.
   * When both maps are empty, computeDifference reaches this with an empty map and returns no
   * keys.
   */
  private void genDiff(TreeMap<String, List<DiffLicense>> mapDifferences, Map<String, List<CATLicenseData>> licKey, boolean modeA) {
    List<DiffLicense> diffLicenseList;
    for (String key : licKey.keySet()) {
      diffLicenseList = new ArrayList<>();
      List<CATLicenseData> licenseList = licKey.get(key);
      Collections.sort(licenseList, this);
      for (CATLicenseData lic_tmp : licenseList) {
        if (modeA)
          diffLicenseList.add(new DiffLicense(null, lic_tmp)); // Supp
        else
          diffLicenseList.add(new DiffLicense(lic_tmp, null)); // Ajout
      }
      mapDifferences.put(key, diffLicenseList);
    }
  }

  @Override
  public int compare(CATLicenseData obj1, CATLicenseData obj2) {
    // All twelve differences are computed up front, so every getter runs even when an earlier
    // field already decides the order.
    int val[] = new int[12];
    val[0] = obj1.getModelType().getMask() - obj2.getModelType().getMask();
    val[1] = obj1.getQuantity() - obj2.getQuantity();
    val[2] = obj1.getCustomerCountry().compareTo(obj2.getCustomerCountry());
    val[3] = diffLongToInt(obj1.getEndDate() - obj2.getEndDate()); // Date droit
    val[4] = obj1.getLicenseType().ordinal() - obj2.getLicenseType().ordinal();
    val[5] = obj1.getEditorName().compareTo(obj2.getEditorName());
    val[6] = obj1.getRelease() - obj2.getRelease();
    val[7] = obj1.getLicenseId().compareTo(obj2.getLicenseId());
    val[8] = obj1.getRepGroupIndex() - obj2.getRepGroupIndex();
    val[9] = obj1.getCustomerId().compareTo(obj2.getCustomerId());
    val[10] = obj1.getCustomerSite().compareTo(obj2.getCustomerSite());
    val[11] = obj1.getFeature().compareTo(obj2.getFeature());
    // first non-zero criterion wins
    int val_return = 0;
    // Scanning from the last index down and overwriting on each non-zero value leaves the
    // lowest-index non-zero value. Model type therefore takes precedence, then quantity, then
    // country, and so on; if all fields are equal the result is 0.
    for (int i = val.length - 1; i >= 0; i--)
      if (val[i] != 0)
        val_return = val[i];

    return val_return;
  }

  /**
   * Collapses a long difference to its sign so that narrowing to int cannot change it. For
   * example, a difference of 2^32 would cast to 0 but yields 1 here.
   */
  final static int diffLongToInt(long v) {
    return v == 0 ? 0 : (v > 0 ? 1 : -1);
  }

}
