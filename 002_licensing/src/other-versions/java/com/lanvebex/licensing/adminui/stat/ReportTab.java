/*
 * Admin tab showing a license usage report: a row of server checkboxes, a row of filter controls,
 * and a scrollable chart. `buildUI` sets up `Filters`, the title and a default date window, but
 * loads no data. `refreshUI` fetches a new `DataSet` for the window and then calls `refreshSwing`.
 * `refreshSwing` throws away and rebuilds every component from `filters` and `dataSet`. The date
 * chooser and the display-all box reload data through `refreshUI`. The sort, editor, model,
 * country and license-id combos only update `filters` and redraw through `refreshSwing`. Clicking
 * a chart bar opens a `ChartDialog` for that license over the same window.
 */
package com.lanvebex.licensing.adminui.stat;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITab;
import com.lanvebex.licensing.adminui.ComboBoxListElement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

public final class ReportTab extends AdminUITab {

    /**
     * Month names in the default locale, 13 entries each with an empty last one. This class does
     * not read them itself.
     */
    public static final String[] nlsShortMonthNames = new DateFormatSymbols(Locale.getDefault()).getShortMonths();
    public static final String[] nlsLongMonthNames = new DateFormatSymbols(Locale.getDefault()).getMonths();

    private Filters filters;
    private String title;
    /** l'heure de début des stats en millis */
    private long startDate;
    /** l'heure de fin des stats en millis */
    private long endDate;

    /**
     * Localized "no filter" label. It is given to `Filters` and compared against model type
     * entries to spot the unfiltered choice.
     */
    private String any;

    /**
     * Stays null until `refreshUI` runs. `buildTopPanel` dereferences it, so data must be loaded
     * before the first `refreshSwing`.
     */
    private DataSet dataSet;

    public ReportTab(AdminMain adminMain) {
        super(adminMain, "Report");
    }

    // Construit l'IHM
    @Override
    public void buildUI() {
        any = getNls("FilterList.No");
        filters = new Filters(any);
        setLayout(new BorderLayout());
        title = getNls("ChartTitle");
        // Leaves `startDate` on the first day of the month 11 months back and `endDate` at now.
        initStartAndEndDate();
    }

    /**
     * Called only from `refreshSwing` after `removeAll`. Controls are recreated on every redraw,
     * so each combo restores its selection from `filters` rather than holding state itself.
     */
    private void buildTopPanel() {

        // The panel in which all the filters will be added
        JPanel filterPane = new JPanel();
        filterPane.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        filterPane.setBorder(new EmptyBorder(5, 5, 5, 5));

        // on construit les différents filtres

        filterPane.add(createJLabel("StartDateHistoric"));
        filterPane.add(createDateChooser());
        filterPane.add(Box.createHorizontalGlue());

        filterPane.add(createJLabel("SortedBy"));
        filterPane.add(createSortComboBox());
        filterPane.add(Box.createHorizontalGlue());

        filterPane.add(createJLabel("EditorLicType"));
        filterPane.add(createEditorComboBox());
        filterPane.add(Box.createHorizontalGlue());

        filterPane.add(createJLabel("FilterLicType"));
        filterPane.add(createModelComboBox());
        filterPane.add(Box.createHorizontalGlue());

        // The country and license-id filters appear only when `Filters` reports extended
        // attributes, so their handlers never run otherwise.
        if (filters.hasExtendedAttributes()) {
            filterPane.add(createJLabel("CountryLicType"));
            filterPane.add(createCountryComboBox());
            filterPane.add(Box.createHorizontalGlue());

            filterPane.add(createJLabel("LicenseID"));
            filterPane.add(createLicenseIdComboBox());
            filterPane.add(Box.createHorizontalGlue());
        }

        JCheckBox displayAll = new JCheckBox(getNls("DisplayAll.Title"));
        displayAll.setName("DisplayAll");
        displayAll.setToolTipText(getNls("DisplayAll.Text"));
        // Set before the listener is added, so restoring the state does not trigger a reload.
        displayAll.setSelected(filters.displayAll());
        displayAll.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onDisplayAll(displayAll);
            }
        });
        filterPane.add(displayAll);

        ChartPanel chartPanel = new ChartPanel(title);

        // Bars are built from the already loaded data. Clicks are routed back to
        // `onChartBarButton`.
        chartPanel.setData(adminMain, dataSet.getLicenseInfos(), filters, this::onChartBarButton);

        JScrollPane scrollPane2 = new JScrollPane(chartPanel);
        scrollPane2.setBackground(Color.white);
        scrollPane2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane2.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane2.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        scrollPane2.getVerticalScrollBar().setUnitIncrement(20);
        // The scroll pane starts at the chart's full preferred size. The vertical bar appears only
        // once the centre area is smaller.
        scrollPane2.setPreferredSize(chartPanel.getPreferredSize()); // prend la taille de chartpanel

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JScrollPane scrollPane = new JScrollPane(filterPane);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        // Fixed height of 60, with horizontal scrolling when the filters overflow. The width is
        // whatever this tab measures while it is rebuilt.
        scrollPane.setPreferredSize(new Dimension(getWidth(), 60)); // hauteur fixe de 60

        // ajout des elements
        // dans le "this" on rajoute la liste des serveurs.
        add(getServerCollection().getServerCheckBoxes(), BorderLayout.NORTH);
        // et dans "panel" (du center) on met les filtres (au nord), le chart au centre
        panel.add(scrollPane, BorderLayout.NORTH);
        panel.add(scrollPane2, BorderLayout.CENTER);
        add(panel, BorderLayout.CENTER);
    }

    private void onDisplayAll(JCheckBox displayAll) {
        // Display-all changes which data are fetched, so it goes through `refreshUI`, not just
        // `refreshSwing`.
        filters.setDisplayAll(displayAll.isSelected());
        // les donnees doivent etre rechargees
        refreshUI();
    }

    private MonthComboBox createDateChooser() {
        final MonthComboBox dateChooser = new MonthComboBox(startDate, endDate);
        dateChooser.setName("FromCombo");
        dateChooser.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                onDateChooser(dateChooser);
            }
        });

        return dateChooser;
    }

    private void onDateChooser(MonthComboBox monthComboBox) {
        // A new start month always moves the end back to the current (or simulated) time, so the
        // window runs from the chosen month to now.
        startDate = monthComboBox.getCurrentDate();
        endDate = currentTimeMillis();
        refreshUI();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private JComboBox<ComboBoxListElement> createSortComboBox() {

        // "Sorted by" choice menu.
        JComboBox res = new JComboBox();
        res.setName("Sort");
        res.addItem(new ComboBoxListElement("Prod", getNls("SortList.Prod")));
        res.addItem(new ComboBoxListElement("Used", getNls("SortList.Used")));
        res.addItem(new ComboBoxListElement("Avail", getNls("SortList.Avail")));
        res.addItem(new ComboBoxListElement("Percent", getNls("SortList.Percent")));
        // Indices 0–3 match the four items added above, in that order. `setSelectedIndex` throws
        // if the stored comparator is outside that range. It runs before `addActionListener`, so
        // restoring it does not fire a redraw.
        res.setSelectedIndex(filters.getSelectedComparator());
        res.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSortCombo((JComboBox<ComboBoxListElement>)e.getSource());
            }
        });
        return res;
    }

    private void onSortCombo(JComboBox<ComboBoxListElement> c) {
        int selectedIndex = c.getSelectedIndex();
        // -1 means nothing is selected; such events are ignored.
        if (selectedIndex != -1) {
            filters.setSelectedComparator(selectedIndex);
            refreshSwing();
        }
    }

    private JComboBox<String> createEditorComboBox() {

        JComboBox<String> res = new JComboBox<>();
        res.setName("Editor");
        res.setEditable(false);
        for (String editor : filters.getAvailableEditors()) {
            res.addItem(editor);
        }
        // The stored index must fall within the editors just added, or `setSelectedIndex` throws.
        res.setSelectedIndex(filters.getSelectedEditor());
        res.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onEditorCombo((JComboBox<String>)e.getSource());
            }
        });
        return res;
    }

    private void onEditorCombo(JComboBox<String> c) {
        int selectedIndex = c.getSelectedIndex();
        if (selectedIndex != -1) {
            filters.setSelectedEditor(selectedIndex);
            refreshSwing();
        }
    }

    /**
     * Construit la combo des types de modele.
     * 
     * @return la combo des types de modele
     */
    private JComboBox<ComboBoxListElement> createModelComboBox() {
        List<String> localizedModelTypes = filters.getAvailableModelTypes();
        @SuppressWarnings("unchecked")
        ComboBoxListElement[] elements = new ComboBoxListElement[localizedModelTypes.size()];

        for (int i = 0; i < elements.length; i++) {
            // The unfiltered entry gets the fixed key "NoFilter". Every other entry keeps the raw
            // model type string as its key and shows the text of `"FilterList." + type`.
            if (localizedModelTypes.get(i).equals(any))
                elements[i] = new ComboBoxListElement("NoFilter", any);
            else
                elements[i] = new ComboBoxListElement(localizedModelTypes.get(i), getNls("FilterList."
                    + localizedModelTypes.get(i)));
        }

        final JComboBox<ComboBoxListElement> res = new JComboBox<>(elements);
        res.setName("Filter");
        // The renderer draws a swatch only for keys that name a `ModelType` constant.
        res.setRenderer(new ModelTypeRenderer());
        res.setSelectedIndex(filters.getSelectedModelType());

        res.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onModelTypeCombo((JComboBox<ComboBoxListElement>)e.getSource());
            }
        });
        return res;
    }

    private void onModelTypeCombo(JComboBox<ComboBoxListElement> c) {
        int selectedIndex = c.getSelectedIndex();
        if (selectedIndex != -1) {
            filters.setSelectedModelType(selectedIndex);
            refreshSwing();
        }
    }

    private JComboBox<String> createCountryComboBox() {
        JComboBox<String> res = new JComboBox<>();
        res.setName("Country");
        res.setEditable(false);
        for (String country : filters.getAvailableCountries()) {
            res.addItem(country);
        }
        // Same rule as the editor combo: the stored index must be within the countries listed.
        res.setSelectedIndex(filters.getSelectedCountry());
        res.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCountryCombo((JComboBox<String>)e.getSource());
            }
        });
        return res;
    }

    private void onCountryCombo(JComboBox<String> c) {
        int selectedIndex = c.getSelectedIndex();
        if (selectedIndex != -1) {
            filters.setSelectedCountry(selectedIndex);
            refreshSwing();
        }
    }

    private JComboBox<String> createLicenseIdComboBox() {
        JComboBox<String> res = new JComboBox<>();
        res.setEditable(false);
        res.setName("LicenseId");
        for (String licenseId : filters.getAvailableLicenseIds()) {
            res.addItem(licenseId);
        }
        // The stored index must be within the license IDs listed.
        res.setSelectedIndex(filters.getSelectedLicenseId());
        res.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onLicenseIdCombo((JComboBox<String>)e.getSource());
            }
        });
        return res;
    }

    private void onLicenseIdCombo(JComboBox<String> c) {
        int selectedIndex = c.getSelectedIndex();
        if (selectedIndex != -1) {
            filters.setSelectedLicenseId(selectedIndex);
            refreshSwing();
        }
    }

    private void onChartBarButton(ChartBarButton chartBarButton) {
        // The dialog title is the bar's tooltip text. The license comes from the bar's custom
        // data, cast to `LicenseInfos`. The dialog gets the tab's current filters and date window.
        new ChartDialog(ReportTab.this, chartBarButton.getToolTipText(), ((LicenseInfos)chartBarButton.getCustomData()).getLicense(),
            filters, startDate, endDate);
    }

    @Override
    public void setNotActive() {
    }

    /**
     * Recharge les donnees puis met a jour l'IHM
     */
    @Override
    public void refreshUI() {
        // Fetches a fresh data set for the current filters and window, then rebuilds the
        // components.
        dataSet = new DataSet(adminMain, filters, startDate, endDate);
        refreshSwing();
    }

    /**
     * Mise a jour l'IHM avec les donnees deja collectees (dataSet)
     */
    public void refreshSwing() {
        removeAll();
        // `removeAll` leaves the layout in place, so it is set again before rebuilding. `validate`
        // and `repaint` then lay out and paint the new components.
        setLayout(new BorderLayout());
        buildTopPanel();
        invalidate();
        validate();
        repaint();
    }

    private long currentTimeMillis() {
        // When the environment variable `DSLM_StatCurrentTime` is set, its value is used as the
        // current time in milliseconds. A non-numeric value makes `Long.parseLong` throw
        // `NumberFormatException`.
        String simulatedTime = System.getenv("DSLM_StatCurrentTime");
        return (simulatedTime != null) ? Long.parseLong(simulatedTime) : System.currentTimeMillis();
    }

    private void initStartAndEndDate() {
        long currrentTime = currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currrentTime);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        // Steps back 11 months to day 1, so the window spans 12 calendar months including the
        // current one. Example: 15 March 2024 gives 1 April 2023 00:00:00.000. Any December date
        // gives 1 January of the same year. This is the latest start the month chooser allows.
        if (month == 11) {
            month = 0;
        } else {
            year--;
            month++;
        }
        cal.set(year, month, 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        startDate = cal.getTimeInMillis();
        endDate = currrentTime;
    }
}
