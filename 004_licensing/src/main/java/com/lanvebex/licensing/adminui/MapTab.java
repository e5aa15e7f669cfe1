/*
 * Builds the map tab. The constructor loads five images from the classpath and passes them to a
 * UkuMap. refreshUI, also reached through buildUI, rebuilds the panel with the server checkboxes
 * on top and the map in the centre. Before each rebuild, findLocalization asks every connected and
 * selected server for its licenses and groups the reports by customer country, and that table
 * becomes the map's country data. getNLS lazily creates one shared message catalog for the default
 * locale.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IGetLicenses;
import com.lanvebex.licensing.admin.util.MessageCatalog;
import com.lanvebex.licensing.data.LicenseDataReport;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.border.EtchedBorder;

/**
 * This is the swing implementation of the map panel
 */
public class MapTab extends AdminUITab {

  private BufferedImage               bufImg;
  private BufferedImage               bufImgData;
  private BufferedImage               bufImgZoom;
  private BufferedImage               bufImgHand;
  private BufferedImage               bufImgInit;

  private static MessageCatalog       messageCatalog;

  private UkuMap                      map;

  public MapTab(AdminMain adminMain)
  {
    super(adminMain,"Map");

    try
    {
      // The map is created only after all five images have been read without an IOException.
      bufImg=ImageIO.read(AdminMain.class.getResource("/resources/images/BlankMap-World-large.png"));
      bufImgData=ImageIO.read(AdminMain.class.getResource("/resources/images/file_localisation.gif"));
      bufImgZoom=ImageIO.read(AdminMain.class.getResource("/resources/images/zoom.jpg"));
      bufImgHand=ImageIO.read(AdminMain.class.getResource("/resources/images/hand.jpg"));
      bufImgInit=ImageIO.read(AdminMain.class.getResource("/resources/images/reframe.jpg"));

      map=new UkuMap(adminMain, bufImg, bufImgData,
                                bufImgZoom,bufImgHand,bufImgInit);
    }
    catch (IOException iOException){};
  }

  public void buildUI()
  {
    refreshUI();
  }

  /**
   * Get a string with the specified key from the NLS properties file.
   *
   * @param key The key pointing at the NLS value
   */
  public static final String getNLS(String key) {

    // The class lock lets concurrent first callers create a single catalog; the lookup itself runs
    // outside the lock.
    synchronized (MapTab.class) {

      if (messageCatalog == null) {
        messageCatalog = new MessageCatalog(Locale.getDefault());
      }
    }

    return messageCatalog.get("LicenseLocalisation", key);
  }

  private Hashtable<String, List<LicenseDataReport>> findLocalization() {

    Hashtable<String, List<LicenseDataReport>> hashtable = new Hashtable<String, List<LicenseDataReport>>();

    ServerConnection[] listServerCollection=adminMain.getServerCollection().getConnections();

    for(int i=0;i<listServerCollection.length;i++){

      // Servers that are disconnected or unticked in the checkboxes are skipped, so the map
      // reflects only the chosen servers.
      if (listServerCollection[i].isConnected() && listServerCollection[i].isSelected()){

        IGetLicenses getServerLicenses = getMessageFactory().createGetLicensesMessage();

        // If a request to one server throws IOException, reports already grouped from it stay, and
        // the loop continues with the next server.
        try{

          // execute the message
          IGetLicenses answerGetLicenses = listServerCollection[i].executeMessage(getServerLicenses);

          List<LicenseDataReport> finalLicenseList = answerGetLicenses.getLicenses();

          for (int j = 0; j< finalLicenseList.size(); j++) {

            LicenseDataReport licenseDataReport = finalLicenseList.get(j);

            if(licenseDataReport != null) {

              // Null reports and reports without a customer country never reach the table.
              String country = licenseDataReport.getLicenseData().getCustomerCountry();

              if (country != null) {

                if (!hashtable.containsKey(country)) {

                  List<LicenseDataReport> licenseReportList = new ArrayList<LicenseDataReport>();

                  // Each report is tagged with the server it came from, so one country can hold
                  // reports from several servers; for example, one license in the same country on
                  // each of two servers gives that country a list of two reports.
                  licenseDataReport.setServer(listServerCollection[i]);
                  licenseReportList.add(licenseDataReport);
                  hashtable.put(country, licenseReportList);

                }else {

                  List<LicenseDataReport> licenseReportList = hashtable.get(country);

                  licenseReportList.add(licenseDataReport);
                  // The same list is put back under the same key, so the entry ends up holding the
                  // appended report.
                  hashtable.remove(country);

                  licenseDataReport.setServer(listServerCollection[i]);
                  hashtable.put(country, licenseReportList);
                }
              }
            }
          }

        }catch(IOException iOException){}
      }
    }
    return hashtable;
  }

  public void refreshUI()
  {
    // set layout and border
    setLayout(new BorderLayout());
    setBorder(new EtchedBorder());

    // clean panel
    removeAll();

    // add server checkboxes
    add (getServerCollection().getServerCheckBoxes(),BorderLayout.NORTH);

    // The table is rebuilt from live server queries on every refresh.
    Hashtable<String, List<LicenseDataReport>> hashtable = findLocalization();

    map.setCountryData(hashtable);

    // add the current map on the panel
    add(map, BorderLayout.CENTER);
  }
}
