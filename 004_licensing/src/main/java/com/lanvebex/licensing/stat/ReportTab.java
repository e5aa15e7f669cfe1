/*
 * Builds a Swing admin tab that charts license-usage statistics. buildUI must run first: it
 * computes a twelve-month window that ends today and builds the controls, chart panel and scroll
 * pane. Every control reports to actionPerformed, which first sends a get-config message to each
 * selected server, then updates the shared filter state (sort, model type, editor, country,
 * license id, start date, expired flag) and calls refreshUI. refreshUI builds a new DataSet from
 * that state, recreates the editor, country and license-id combo boxes from the data, and passes
 * the result to the ChartPanel. Clicking a chart bar opens a ChartDialog for that bar's model
 * type.
 */
package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetConfig;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITab;
import com.lanvebex.licensing.adminui.ComboBoxListElement;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.adminui.licenseusage.Server;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;

/**
 * Report tab displaying license usage statistics.
 */
public final class ReportTab extends AdminUITab implements ActionListener, PropertyChangeListener 
{
  /** 
   * Trace output date format
   */
  private static SimpleDateFormat traceDateFormatter = new SimpleDateFormat("yyyy'/'MM'/'dd HH':'mm':'ss':'SSS"); 
  
  /**
   * Milliseconds in one day (86,400,000); the L suffix makes the last multiplication long, and the
   * earlier products already fit in an int.
   */
  private static final long ONEDAY = 1000*60*60*24L;

  /**
   * Sort code passed to the chart: 0 until the user picks an entry, then 1 to 4 for the four
   * sort-list entries in order.
   */
  private byte _sort = 0;

  private JPanel _topPanel;
  private JPanel _centerPane;

  /**
   * Combo boxes and labels below are recreated by refreshUI whenever the data changes, so only the
   * selected indexes are kept across refreshes.
   */
  private JComboBox<ComboBoxListElement> _sortList;
  private JComboBox<ComboBoxListElement> _filterList;
  private JComboBox<String> _editorList;
  private JComboBox<String> _countryList;
  private JComboBox<String> _licenseIdList;
  private MonthComboBox _fromDate;
  private JCheckBox _expiredStat;

  /**
   * Selected indexes, kept so a rebuilt combo box can restore the previous choice.
   */
  private int _selectedEditor;
  private int _selectedCountry;
  private int _selectedLicID;
  private UID _editorId;
  private JLabel _editorLabel;
  private JLabel _countryLabel;
  private JLabel _licenseIdLabel;
  private JLabel _startDateLabel;

  private ChartPanel pane;
  private JScrollPane scrollpane;
  private String title;
  /**
   * Period bounds in epoch milliseconds: startDate is the first day of the earliest month shown,
   * and endDate is today's local midnight (or the overridden time).
   */
  private long startDate;
  private long endDate;
  /**
   * Mirrors the "display all" checkbox and is passed to DataSet.
   */
  private boolean _expiredLic;
  /**
   * Recomputed on every refreshUI; when false, the country and license-id combos are neither built
   * nor reset.
   */
  private boolean _filterCountry = true;
  private String _chosenCountry;
  /**
   * Null means no license-type filter; otherwise it is the model type picked in the filter combo.
   */
  private ModelType _filterModel = null;
  private String _chosenLicId;
  private Server[] servers;

  /**
   * Create a new tab that displays graph and array with informations on license usages.
   * @param main the admin main application
   */
  public ReportTab(AdminMain main) 
  {
    // The "Report" string is passed to AdminUITab together with the main application.
    super(main, "Report");
  }

  /**
   * Build the GUI.
   */
  public void buildUI() 
  {
    // Chart title and the date window are computed before any control is created, because
    // MonthComboBox needs both bounds.
    setLayout(new BorderLayout());
    title = getString("ChartTitle");

    long currentTime = System.currentTimeMillis();
    // Window length and the month (0-based) that avoids going back one year; both are bumped by
    // one when the current time is overridden.
    int nb_month = 12;
    int current_month = 11;


    // A test override: when both environment variables are set, the current time comes from
    // DSLS_Stat_CurrentTime in milliseconds.
    if (System.getenv("ADL_ODT_TMP") != null) {
      String tmp = System.getenv("DSLS_Stat_CurrentTime");
      if (tmp != null) {
        currentTime = new Long(tmp).longValue();
        nb_month++;
        current_month++;
      }
      Calendar.getInstance().setTimeInMillis(currentTime);
    } else { // no override, get current day without hour.
      // midnight GMT shifted to midnight locale
      currentTime = (currentTime/ONEDAY)*ONEDAY - traceDateFormatter.getCalendar().getTimeZone().getOffset(currentTime);
    }

    // Default path: truncating to a whole UTC day and subtracting the zone offset gives local
    // midnight; with a +1h offset, 10:30 UTC becomes 00:00 UTC minus 1h, which is 23:00 UTC, or
    // 00:00 local.
    endDate = currentTime;

    // Start date is derived from endDate's month and year.
    Calendar calFrom = Calendar.getInstance();
    calFrom.setTimeInMillis(endDate);

    int currentYear = calFrom.get(Calendar.YEAR);
    int currentMonth = calFrom.get(Calendar.MONTH);

    _expiredLic = false;

    // Unless the end month is December, the window starts in the previous year.
    if(currentMonth != current_month)
      currentYear = currentYear -1;

    // Example: end in March 2020 (month 2) gives April 1 2019, so twelve months April through
    // March; end in December 2020 gives (11+1)%12 = 0, January 1 2020. With the override, the year
    // always drops by one and December yields month 12, which lenient Calendar rolls to January of
    // the end year.
    calFrom.set(currentYear,(currentMonth+1)%nb_month,1,0,0,0);
    // set(year, month, day, h, m, s) leaves milliseconds untouched, so they are cleared to get an
    // exact month start.
    calFrom.set(Calendar.MILLISECOND, 0);

    startDate = calFrom.getTimeInMillis();

    _topPanel = new JPanel();
    _topPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    _topPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

    _topPanel.add(createJLabel("SortedBy"));
    // Entry order matters: actionPerformed maps selected index 0..3 to _sort 1..4.
    ComboBoxListElement[] sortList = new ComboBoxListElement[4];
    sortList[0] = new ComboBoxListElement("Prod", getString("SortList.Prod"));
    sortList[1] = new ComboBoxListElement("Used", getString("SortList.Used"));
    sortList[2] = new ComboBoxListElement("Avail", getString("SortList.Avail"));
    sortList[3] = new ComboBoxListElement("Percent", getString("SortList.Percent"));

    _sortList = new JComboBox<ComboBoxListElement>(sortList);
    _sortList.setName("Sort");
    Dimension size = new Dimension(170, 20);
    _sortList.setPreferredSize(size);
    _sortList.addActionListener(this);
    _topPanel.add(_sortList);

    _topPanel.add(Box.createHorizontalGlue()); // Place a glue between the label and the combo box

    _topPanel.add(createJLabel("FilterLicType"));
    // The filter is matched by its displayed text in actionPerformed, so these localized strings
    // must stay distinct.
    ComboBoxListElement[] filterList = new ComboBoxListElement[5];

    filterList[0] = new ComboBoxListElement("NoFilter", getString("FilterList.No"));
    filterList[1] = new ComboBoxListElement("NamedUser",getString("FilterList.NamedUser"));
    filterList[2] = new ComboBoxListElement("Concurrent", getString("FilterList.Concurrent"));
    filterList[3] = new ComboBoxListElement("Token", getString("FilterList.Token"));
    filterList[4] = new ComboBoxListElement("Site", getString("FilterList.Site"));

    _filterList = new JComboBox<ComboBoxListElement>(filterList);
    _filterList.setName("Filter");
    size = new Dimension(150, 20);
    _filterList.setPreferredSize(size);
    LicenseTypeRenderer renderer = new LicenseTypeRenderer(filterList);
    renderer.setPreferredSize(new Dimension(70, 20));
    _filterList.setRenderer(renderer);
    _filterList.addActionListener(this);
    _topPanel.add(_filterList);


    _topPanel.add(Box.createHorizontalGlue()); // Place a glue between filter and time choice

    // Period
    _topPanel.add(Box.createHorizontalGlue()); // Place a glue between filter and time choice
    _startDateLabel = createJLabel("StartDateHistoric");
    _topPanel.add(_startDateLabel);

    // Offers months between startDate and endDate; its selection later replaces startDate.
    _fromDate = new MonthComboBox(startDate,endDate);
    _fromDate.setName("FromCombo");
    _fromDate.setMaximumSize(new Dimension(100,100));
    _fromDate.addActionListener(this);
    _topPanel.add(_fromDate);

    _topPanel.add(Box.createHorizontalGlue()); // Place a glue between from  and change server

    // show all licenses checkbox
    _expiredStat = new JCheckBox(AdminMain.getString("Report.DisplayAll.Title"));
    _expiredStat.setName("DisplayAll");
    _expiredStat.setToolTipText(AdminMain.getString("Report.DisplayAll.Text"));
    _expiredStat.setSelected(false);
    _expiredStat.addActionListener(this);
    _topPanel.add(_expiredStat);

    // editor combo list

    _editorList = new JComboBox<String>();
    _editorList.setName("Editor");
    _editorList.setEditable(false);
    size = new Dimension(150, 20);
    _editorList.setPreferredSize(size);
    _editorList.addActionListener(this);
    _editorList.repaint();
    _editorLabel = createJLabel("EditorLicType");
    _topPanel.add(_editorLabel);
    _topPanel.add(_editorList);
    _selectedEditor = 0;

    // Chart panel and its scroll pane are created once and reused; refreshUI only adds the scroll
    // pane when the DataSet has data.
    pane = new ChartPanel(title);

    scrollpane = new JScrollPane(pane);
    scrollpane.setBackground(Color.white);
    // Horizontal scrolling is disabled so the chart is laid out to the viewport width; vertical
    // scrolling appears as needed.
    scrollpane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollpane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
    scrollpane.getVerticalScrollBar().setUnitIncrement(20);
    scrollpane.setPreferredSize( pane.getPreferredSize());

    // Server checkboxes sit on top and the filter controls above the chart area.
    add( getServerCollection().getServerCheckBoxes(),BorderLayout.NORTH);
    _centerPane = new JPanel();
    _centerPane.setLayout(new BorderLayout());
    _centerPane.add(_topPanel,BorderLayout.NORTH);
    add(_centerPane,BorderLayout.CENTER);
  }

  /* PropertyChangeListener interface */

  /**
   * Property change notification; nothing to do for this tab.
   * @param evt the event
   */
  public void propertyChange(PropertyChangeEvent evt) 
  {

  }

  /* ActionListener interface */

  /**
   * Called when some element GUI updated. Implemented for the interface {@link ActionListener}.
   * @param evt the event
   */
  public void actionPerformed(ActionEvent evt) 
  {

    // Get config to get the servercollection and to know if the server is well connected
    ServerConnection servers[] = adminMain.getServerCollection().getConnections(); 
    // One config message is created and sent to each selected, connected server.
    IGetConfig msg = getMessageFactory().createGetConfigMessage(); 

    // A server that refuses the request or has lost its connection is reported to the main
    // application; the tab is refreshed and the event is then dropped without being handled.
    for (int i = 0; i < servers.length; ++i) {
      try {
        if (servers[i] != null)
        {
          // Send the config request to each selected connected server
          if (servers[i].isConnected() && servers[i].isSelected()) { 
            servers[i].executeMessage(msg);                      
          }
        }
      } catch (OperationNotPermitted e) {
        adminMain.operationNotPermitted(servers[i].getHostConnection());
        refreshUI();
        return;
      } catch (IOException e) {
        adminMain.lostConnection(servers[i].getHostConnection());
        refreshUI();
        return;
      }
    }
    // The remaining branches are chosen by which control fired the event.
    if (evt.getSource() == _sortList) {

      switch (_sortList.getSelectedIndex()) {
      case 0: this._sort = 1; break;
      case 1: this._sort = 2; break;
      case 2: this._sort = 3; break;
      case 3: this._sort = 4; break;
      default: break;
      }
      refreshUI();

    } else if (evt.getSource() == _filterList) {

      // The localized display text is mapped back to a ModelType; any other text, including "no
      // filter", clears the filter.
      String filter = _filterList.getSelectedItem().toString();

      if(filter.compareTo(getString("FilterList.NamedUser"))== 0)
        _filterModel = ModelType.NamedUser;
      else if(filter.compareTo(getString("FilterList.Concurrent"))== 0)
        _filterModel = ModelType.ConcurrentUser;
      else if(filter.compareTo(getString("FilterList.Token"))== 0)
        _filterModel = ModelType.Token;
      else if(filter.compareTo(getString("FilterList.Site"))== 0)
        _filterModel = ModelType.Site;
      else
        _filterModel = null;

      // Country and license-id combos exist only when _filterCountry is true, so they are reset
      // only then, back to their "no filter" entry at index 0.
      if (_filterCountry) { // Reinitialize combo box at 0
        _countryList.setSelectedIndex(0);
        _licenseIdList.setSelectedIndex(0);
      }
      refreshUI();

    } else if (evt.getSource() == _editorList) {
      // Only the index is stored; refreshUI rebuilds the editor combo and reselects it.
      _selectedEditor = _editorList.getSelectedIndex(); 
      refreshUI();
    } else if (evt.getSource() == _countryList) {
      _selectedCountry =  _countryList.getSelectedIndex();
      // A new country makes the previous license-id choice meaningless, so it returns to "no
      // filter".
      if (_filterCountry) // Reinitialize combo box at 0
        _licenseIdList.setSelectedIndex(0);
      refreshUI();
    } else if (evt.getSource() == _licenseIdList) {
      _selectedLicID =  _licenseIdList.getSelectedIndex();
      refreshUI();
    } else if (evt.getSource() == _fromDate) {

      // A new start month changes the period handed to DataSet; endDate stays unchanged.
      this.startDate = _fromDate.getCurrentDate();
      refreshUI();

    } else if (evt.getSource() instanceof ChartBarButton) {

      // Bar buttons carry their data; only LicenseInfos bars open a detail dialog, titled with the
      // button name, showing its tooltip text, for the current editor and period.
      ChartBarButton clicked = (ChartBarButton) evt.getSource();
      Object data = clicked.getCustomData();
      if(data instanceof LicenseInfos) {
        ModelType mt = ((LicenseInfos)data).getModelType();
        String title = clicked.getName();
        String text = clicked.getToolTipText();
        new ChartDialog(this, title, text, _editorId, mt , this.startDate, this.endDate); 

      }

    } else if (evt.getSource() == _expiredStat) {
      // The checkbox state decides whether DataSet includes expired licenses.
      if (_expiredStat.isSelected())
        _expiredLic = true;
      else 
        _expiredLic = false;

      refreshUI();
    }
  } 

  /**
   * Empties the servers array so addServer can grow it from zero.
   */
  public void setNotActive() {
    servers = new Server[0];
  }

  /**
   * Update the GUI with the license usages informations.
   */
  public void refreshUI() 
  {
    // The whole tab is cleared and rebuilt, so every child is added again below.
    Calendar.getInstance().setTimeInMillis(System.currentTimeMillis());

    this.removeAll();
    this.setLayout(new BorderLayout());

    // Check if Stat with CountryLicenseID
    _filterCountry = true;
    // Country and license-id filtering needs the environment variable set to "CountryLicenseID"
    // and every selected, connected server to have the ActiveLicenses ability; with no such server
    // it stays true.
    String chosen = System.getenv("DSLS_LicenseStatisticFilter");
    if (chosen != null) {
      if ((chosen.compareTo("CountryLicenseID")) == 0) { 
        ServerConnection servers[] = adminMain.getServerCollection().getConnections(); 
        for (int i = 0; i < servers.length; ++i) {
          if (servers[i] != null && servers[i].isConnected() && servers[i].isSelected()) {
            if (servers[i].hasAbility(IAdminTransport.Abilities.ActiveLicenses))
              _filterCountry = _filterCountry;
            else
              _filterCountry = false;
          }
        }
      } else {
        // Any other variable value turns the country filter off.
        _filterCountry = false;
      }
    } else {
      _filterCountry = false;
    }

    // Statistics are computed again from the current filter state and startDate.
    DataSet stats = new DataSet(this.adminMain, _filterModel , _expiredLic , startDate, _filterCountry); 

    // change editor combo list on dataset change

    int nEdtList = stats.getNbEditor();
    // The editor combo is rebuilt from the DataSet's editors in enumeration order; an index beyond
    // the new list falls back to the first editor.
    if (nEdtList > 0) {

      Enumeration e =  stats.getEnumEditor();
      String[] editorList = new String[nEdtList];

      int h = 0;


      if( _editorList != null) {
        _topPanel.remove(_editorList);
        _topPanel.remove(_editorLabel);
        _editorList.removeAll();
        _editorLabel.removeAll();
        _editorList = null;
        _editorLabel = null;
      }
      while(e.hasMoreElements()) {
        editorList[h] = (String)e.nextElement();
        h++;
      }

      _editorList = new JComboBox<String>(editorList);
      _editorList.setName("Editor");
      _editorList.setEditable(false);
      if (_selectedEditor >= nEdtList) // keep selection in range
        _selectedEditor = 0;
      _editorList.setSelectedIndex(_selectedEditor);
      Dimension size = new Dimension(150, 20);
      _editorList.setPreferredSize(size);
      _editorList.addActionListener(this);
      _editorList.repaint();
      _editorLabel = createJLabel("EditorLicType");
      _topPanel.add(_editorLabel);
      _topPanel.add(_editorList);

    } else if (_editorList != null) {
      _topPanel.remove(_editorList);
      _topPanel.remove(_editorLabel);
      _editorList.removeAll();
      _editorLabel.removeAll();
      _topPanel.repaint();
      _centerPane.remove(0);
    }

    // Country & licensId
    int nbCountryAux = 0;
    // Country combo: entry 0 is "no filter", followed by the countries of the selected editor; for
    // example, two countries give a three-entry list.
    if (_filterCountry) {
      if (_countryLabel != null) {
        _countryLabel.removeAll();
        _topPanel.remove(_countryLabel);
      }

      if (_countryList != null) {
        _countryList.removeAll();
        _topPanel.remove(_countryList);
      }

      _countryLabel = createJLabel("CountryLicType");
      _topPanel.add(_countryLabel);
      // Create country list CB
      String editor = _editorList.getItemAt(_selectedEditor);
      List listCountry = stats.getListCountry(editor);
      if (listCountry != null)
        nbCountryAux = listCountry.size();
      String[] countryList = new String[nbCountryAux +1]; // first entry is "no filter"
      countryList[0] = new String(getString("FilterList.No"));
      int i = 1;
      if (listCountry != null) {
        Iterator it = listCountry.iterator();
        String length;
        String aux;
        while (it.hasNext()){
          length = (String) it.next();
          aux = new String(length);
          countryList[i]= new String(aux);
          i++;
        }
      }
      _countryList = new JComboBox<String>(countryList);
      _countryList.setName("Country");
      _countryList.setEditable(false); 
      _countryList.setSelectedIndex(_selectedCountry);
      Dimension size = new Dimension(150, 20);
      _countryList.setPreferredSize(size);
      _countryList.addActionListener(this);
      _topPanel.add(_countryList);

      // License-id combo is built only when the DataSet reports license ids; its contents are
      // narrowed by model type, editor and, unless "no filter" is chosen, the selected country.
      int nbLicenseID = stats.getNbLicenseID();
      if (nbLicenseID > 0) {

        if (_licenseIdLabel != null) {
          _licenseIdLabel.removeAll();
          _topPanel.remove(_licenseIdLabel);
        }

        if (_licenseIdList != null) {
          _licenseIdList.removeAll();
          _topPanel.remove(_licenseIdList);
        }

        _licenseIdLabel = createJLabel("LicenseID");
        _topPanel.add(_licenseIdLabel);

        // An empty string stands for "no country chosen" in the license-id lookup.
        String chosenCountry = "";
        if (_selectedCountry > 0) {
          //Retrieve previous chosen country
          chosenCountry = _countryList.getItemAt(_selectedCountry);
        }
        // Obtain list of license id for selected country and product
        List listLicenseID = stats.getListLicenseID(_filterModel, editor, chosenCountry);
        // The real list size replaces the DataSet count, so the array always fits the list plus
        // the "no filter" entry; three ids give four entries.
        if (listLicenseID != null) //May be 0 
          nbLicenseID = listLicenseID.size();

        int count = 1;
        String[] list = new String[nbLicenseID +1]; // first entry is "no filter"
        count = 1;
        list[0] = new String(getString("FilterList.No"));
        String lengthLID;
        String auxLID;
        if (listLicenseID != null) {

          Iterator it = listLicenseID.iterator();
          while (it.hasNext()){
            lengthLID = (String) it.next();
            auxLID = new String(lengthLID);
            list[count]= new String(auxLID);
            count++;
          }
        }

        _licenseIdList = new JComboBox<String> (list);
        _licenseIdList.setSelectedIndex(_selectedLicID);
        _licenseIdList.setPreferredSize(new Dimension(230,20));
        _licenseIdList.setEditable(false);
        _licenseIdList.addActionListener(this);
        _topPanel.add(_licenseIdList);

      }
    } //end if filter

    // Chart area, editor id and chosen country and license id are updated only when the DataSet
    // has data; otherwise the previous values are reused by setData.
    if (stats.getSize() > 0) {
      _centerPane.add(scrollpane,BorderLayout.CENTER);
      if (stats.getNbEditor() > 0)
        _editorId = stats.getEditorId((String)_editorList.getSelectedItem());
      else
        _editorId = UID.nullUID; //Empty

      // The chosen country or license id can be the "no filter" text when index 0 is selected;
      // null is used when the list has no real entries or the filter is off.
      if (_filterCountry) {
        if (nbCountryAux > 0)
          _chosenCountry = (String) _countryList.getSelectedItem();
        else
          _chosenCountry = null;

        if (stats.getNbLicenseID() > 0)
          _chosenLicId = (String) _licenseIdList.getSelectedItem();
        else
          _chosenLicId = null;

      } else {
        _chosenCountry = null;
        _chosenLicId = null;
      }
    } 

    // The chart receives the data, filters and sort code together with this tab, whose
    // actionPerformed handles ChartBarButton clicks.
    pane.setData(stats, _filterModel, _sort, _editorId, _chosenCountry, _chosenLicId, this);

    pane.repaint();
    // Server checkboxes and the top panel are added again because removeAll cleared the tab.
    add(getServerCollection().getServerCheckBoxes(),BorderLayout.NORTH);
    _centerPane.add(_topPanel,BorderLayout.NORTH);

    add(_centerPane,BorderLayout.CENTER);

    // Layout is recomputed after components were removed and added, then the tab is redrawn.
    invalidate();
    validate();
    repaint();
  }

  /**
   * Grows servers by one and appends s; servers must already be non-null, as setNotActive ensures,
   * or reading its length fails.
   */
  private final void addServer(Server s)
  {
    Server[] a = servers;
    servers = new Server[a.length+1];
    if (a.length > 0)
      System.arraycopy(a, 0, servers, 0, a.length);
    servers[a.length] = s;
  }

}
