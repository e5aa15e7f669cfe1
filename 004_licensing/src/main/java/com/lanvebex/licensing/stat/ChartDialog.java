/*
 * Shows a modal dialog that loads licence-usage data in the background and charts it for one
 * feature, model and period, with Previous, Print and Close buttons. The constructor starts a
 * DataWorker, and propertyChange hands its maps to the DChart once progress reaches 100; those
 * maps are kept and reused for every later redraw. Clicks on ChartBarButtons zoom the shared
 * _pinfo in place from a year or several months to one month, then to one day, and Previous steps
 * back out, a day to its month and a month to the original period held in _oldestinfo. After each
 * change displayInformation rewrites the title and the chart is updated.
 */
package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.SortedMap;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Display chart main dialog.
 *
 */
public class ChartDialog implements ActionListener, PropertyChangeListener {
    /**
     * the report tab
     */
    private ReportTab reportTab;

    private JDialog dialog;
    /**
     * feature name
     */
    private String _name;
    /**
     * specific period information for "this" instance (whole period). 
     */
    private PeriodInfo _pinfo;
    /**
     * specific period information (oldest date) to compare if Previous is possible.
     */
    private PeriodInfo _oldestinfo;
    /**
     * requested model type
     */
    private ModelType _model;
    private UID _editorId;
    /**
     * Close button
     */
    private JButton _close;
    /**
     * Previous button
     */
    private JButton _previous;
    /**
     * Print button
     */ 
    private JButton _print;

    private JLabel _comment;


    private JPanel middlepane;
    /**
     * task to execute background
     */
    private DataWorker _task;

    private JProgressBar _bar;
    /**
     * the chart
     */
    private DChart _chart;
    /**
     * Our language
     */
    private static Locale currentLocal=Locale.getDefault();
    /**
     * Map intervals
     */
    @SuppressWarnings("unchecked")
	private SortedMap<Long, LicenseInfos> _listMap[];
    /**
     * Font used for the title.
     */
    private static final Font DEFAULT_TITLE_FONT =
	new Font(Font.SANS_SERIF, Font.BOLD, 18);

    /**
     * Create and display chart windows.
     * @param reportTab
     * @param parent
     * @param name
     * @param editorId
     * @param model
     * @param startDate
     * @param endDate
     */
    public ChartDialog(ReportTab reportTab,final String parent, final String name, final UID editorId,
	    final ModelType model, final long startDate, final long endDate) {
    	this.reportTab = reportTab;
    	//We have to create and use a period here.
	    	_name = name;
	    	_model = model;
	    	_editorId = editorId;

    	//by default
    	_pinfo = new PeriodInfo(_name,_model,startDate,endDate);
    	// This copy is never changed afterwards, so Previous can restore the requested period
    	// after _pinfo has been changed in place by zooming.
    	_oldestinfo = new PeriodInfo(_pinfo);


	// The dialog is modal and owned by the report tab's frame; because of that, setVisible at the
	// end of the constructor does not return until the dialog is disposed.
	dialog = new JDialog(this.reportTab.getFrame(),_name, true);
	dialog.setName(parent);
	dialog.setSize(1000, 620);
	dialog.setFocusableWindowState(true);
	dialog.setFocusable(true);
	ImageIcon mlIcon = AdminMain.createImageIcon("administrator.gif");
	dialog.setIconImage(mlIcon.getImage());
	dialog.setLocationRelativeTo(null);
	dialog.setLayout(new BorderLayout());

	_bar = new JProgressBar();
	_bar.setValue(0);
	_bar.setMaximumSize(new Dimension(10, 75));
	_bar.setAlignmentX(Component.CENTER_ALIGNMENT);
	_bar.setAlignmentY(Component.CENTER_ALIGNMENT);
	_bar.setVisible(true);

	// In background
	_task = new DataWorker(reportTab.adminMain, _pinfo, _name, _model, _editorId);
	// The load starts before the dialog is shown; its progress events go to propertyChange, which
	// fills the chart at 100.
	_task.addPropertyChangeListener(this);
	_task.execute();
	dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

	middlepane = new JPanel();
	middlepane.setBackground(Color.white);
	middlepane.setAlignmentX(Component.CENTER_ALIGNMENT);
	middlepane.setAlignmentY(Component.CENTER_ALIGNMENT);
	middlepane.add(_bar,BorderLayout.SOUTH);


	String cptt = new String(name);
	//get width of the title //
	double maxwidth = dialog.getSize().getWidth() - 400; //400 space for the rest
	String dummy = cptt;
	int nbPixel = dialog.getFontMetrics(DEFAULT_TITLE_FONT).charsWidth(dummy.toCharArray(), 0, cptt.length());
	// Truncation keeps the share of characters that fits in 600 px (dialog width minus 400); a
	// 30-character name measuring 900 px gives ratio 0.667 and keeps 20 characters plus "...".
	double ratio = maxwidth / nbPixel;
	if(nbPixel>maxwidth){
	    cptt = cptt.substring(0,new Double(cptt.length()*ratio).intValue()).concat("...");
	}
	// This text goes to the chart and carries no period; the period wording is appended below only
	// for the comment label.
	cptt = cptt.concat(AdminMain.getString("ChartDialog.ChartTitle.Lic"));
	if(_model == ModelType.NamedUser)
	cptt = cptt.concat(AdminMain.getString("Report.FilterList.NamedUser"));
	else if(_model == ModelType.ConcurrentUser)
		cptt = cptt.concat(AdminMain.getString("Report.FilterList.Concurrent"));
	else if(_model == ModelType.Token)
	cptt = cptt.concat(AdminMain.getString("Report.FilterList.Token"));
	cptt = cptt.concat(AdminMain.getString("ChartDialog.PrintBoard.Semicolon"));

	_previous = new JButton(AdminMain.getString("ChartDialog.PreviousBut"));
	_previous.setName("Previous");
	// Previous stays off until a bar click zooms in, and Print stays off until the data has
	// arrived.
	_previous.setEnabled(false);
	_previous.addActionListener(this);
	_print = new JButton(AdminMain.getString("ChartDialog.PrintBut"));
	_print.setName("Print");
	_print.setEnabled(false);
	_print.addActionListener(this);
	_close = new JButton(AdminMain.getString("ChartDialog.CloseBut"));
	_close.setName("Close");
	_close.addActionListener(this);

	_chart = new DChart(cptt,_model);
	// The chart stays hidden behind the progress bar until propertyChange has filled it.
	_chart.setVisible(false);
	middlepane.add(_chart);

	//print the comments //
	switch(_pinfo.getFrequence()){
	case 2 : // one year
	    cptt = cptt.concat(AdminMain.getString("ChartDialog.ChartTitle.ForYear"));
	break;
	case 3: // last months
	    cptt = cptt.concat("Last ");
	    cptt = cptt.concat(new Integer(
	    		PeriodInfo.getNbMonthForPeriod(
	    			    	_pinfo.getStartTime(),
	    			    	_pinfo.getStopTime())).toString());
	    cptt = cptt.concat(" months");
	break;
	default: break;
	}
	_comment = new JLabel(cptt);
	_comment.setBackground(Color.WHITE);
	_comment.setFont(DEFAULT_TITLE_FONT);

	_comment.setAlignmentX(Component.CENTER_ALIGNMENT);

	JScrollPane scrollpane = new JScrollPane(middlepane,
		ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
		ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	scrollpane.setPreferredSize(new Dimension(1000, 620));
	dialog.getContentPane().add(scrollpane,BorderLayout.CENTER);

	JPanel commentpanel = new JPanel();
	commentpanel.setBackground(Color.white);
	commentpanel.setLayout(new BoxLayout(commentpanel,
		BoxLayout.PAGE_AXIS));
	commentpanel.add(_comment);
	JPanel pane = new JPanel();
	pane.setBackground(Color.white);
	pane.setLayout(new BoxLayout(pane,
		BoxLayout.LINE_AXIS));
	pane.add(_previous);
	pane.add(_print);
	pane.add(_close);

	commentpanel.add(pane);
	dialog.getContentPane().add(commentpanel, BorderLayout.SOUTH);

	dialog.setVisible(true);
    }
    /**
     * Tracks the progress of the background task.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
		// Close sets the task to null, so events that arrive after it are ignored.
		if(_task == null) {
		    return;
		}
	
		if (evt.getPropertyName().compareTo("progress") == 0) {
		    Integer progress = (Integer) evt.getNewValue();
		    _bar.setValue(progress);
	
		    // At 100 the maps are fetched once and stored in _listMap; zooming and Previous later
		    // redraw from them without reloading.
		    if (progress.compareTo(new Integer(100)) == 0) {
			_bar.setIndeterminate(false);
			_bar.setValue(100);
			_listMap = _task.getMaps();
			_chart.update(_pinfo,_listMap,this);
			_print.setEnabled(true);
			dialog.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			dialog.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	
			_bar.setVisible(false);
			_chart.setVisible(true);
		    }
		}
    }
    
    /**
     * Handles the user action
     */
    @Override
    public void actionPerformed(final ActionEvent eve) {
		if(eve.getSource() == _close) {
		    // The task is cancelled and then set to null, which makes propertyChange drop any
		    // later progress events.
		    _task.cancel(true);
		    _task=null;
		    dialog.dispose();
		}
		else if (eve.getSource() == _previous) {			
		    
		    int freq = 0;
		    Calendar start = Calendar.getInstance();
		    long timestart = _pinfo.getStartTime();
		    start.setTimeInMillis(timestart);
		    int month = start.get(Calendar.MONTH);
		    int year = start.get(Calendar.YEAR);
		    // A whole year is the widest view, so Previous does nothing from there.
		    if (_pinfo.getFrequence() == 2) {
			// Nothing before a whole year.
		    }
		    else {
			switch (_pinfo.getFrequence()) {
			case 0 : // one day: go back to its month
			freq = 1;
			int day = PeriodInfo.getNbDaysInMonth(month,year);
			// The stop time is the last second of the day's month, e.g. 23:59:59 on the 29th for
			// February of a leap year.
			start.set(year, month, day, 23, 59, 59);
			long newStartDate = start.getTimeInMillis();
			_pinfo.setStopTime(newStartDate);
			start.set(year, month, 1, 0, 0, 0);
			newStartDate = start.getTimeInMillis();
			_pinfo.setStartTime(newStartDate);
			break;
			case 1 : // one month: go back to the original period
			// Returning to the original period is the top level, so Previous is switched off.
			_previous.setEnabled(false);
			freq  = _oldestinfo.getFrequence();
			if(_oldestinfo.getFrequence() == 2){
			    Calendar now = Calendar.getInstance();
			    now.setTimeInMillis(System.currentTimeMillis());
			    int curMonth = now.get(Calendar.MONTH);
			    int curYear = now.get(Calendar.YEAR);
			    // A year view is rebuilt as twelve months ending with the current month: if it is
			    // May of year Y, stop is the end of May Y and start is 1 June of Y-1; in December
			    // the year is kept and start is 1 January of the same year.
			    start.set(curYear, curMonth, PeriodInfo.getNbDaysInMonth(curMonth,curYear),
				    23, 59, 59);
			    newStartDate = start.getTimeInMillis();
			    _pinfo.setStopTime(newStartDate);
			    if(curMonth < Calendar.DECEMBER)curYear--;
			    now.set(curYear, (curMonth + 1) % 12, 1, 0, 0, 0);
			    now.set(Calendar.MILLISECOND, 0);
			    newStartDate = now.getTimeInMillis();
			    _pinfo.setStartTime(newStartDate);
			}
			else if(_oldestinfo.getFrequence() == 3){
			    	// A last-months period gets back its stored bounds unchanged.
			    	_pinfo.setStopTime(_oldestinfo.getStopTime());
			    	_pinfo.setStartTime(_oldestinfo.getStartTime());							    							
			}
			break;
			default: break;
			}

			// Frequency is set only after the bounds, then the title and the chart are refreshed
			// from the already loaded maps.
			_pinfo.setFrequence(freq);
			displayInformation();
			_chart.update(_pinfo,_listMap,this);
			
		    }
		}
		else if (eve.getSource() == _print) {
		    PrinterJob job=PrinterJob.getPrinterJob();
		    // Print is blocked while the print dialog is open. It is enabled again after a print,
		    // a failed print (the error is shown) or a cancel.
		    _print.setEnabled(false);
		    PageFormat landscape = job.defaultPage();
		    landscape.setOrientation(PageFormat.LANDSCAPE);
		    PageFormat portrait = job.defaultPage();
		    portrait.setOrientation(PageFormat.PORTRAIT);
		    // The book holds three pages, one landscape followed by two portrait, all painted by
		    // the chart.
		    Book b=new Book();
		    b.append(_chart, landscape,1);
		    b.append(_chart, portrait,2);
		    job.setPageable(b);
		    job.setJobName(AdminMain.getString("ChartDialog.PrintJobName"));
		    // printDialog returns false when the user cancels, and that path also turns Print back
		    // on.
		    if (job.printDialog()) {
			try {
			    job.print();
			    _print.setEnabled(true);
			} catch (PrinterException e) {
			    _print.setEnabled(true);
			    JOptionPane.showMessageDialog(dialog, e.getMessage(),
				    AdminMain.getString("ChartDialog.PrintJobName"), JOptionPane.ERROR_MESSAGE);
			}
		    }
		    else
			_print.setEnabled(true);
		}
		else if(eve.getSource() instanceof ChartBarButton) {
		    Object data = ((ChartBarButton)eve.getSource()).getCustomData();
		    // A bar's custom data is a time in milliseconds inside the period that the bar stands
		    // for; other data is ignored.
		    if (data instanceof Long) {
			long msecs = ((Long) data).longValue();
			Calendar start = Calendar.getInstance();
			start.setTimeInMillis(msecs);
			int month = start.get(Calendar.MONTH);
			int day = start.get(Calendar.DAY_OF_MONTH);
			int year = start.get(Calendar.YEAR);
			long newStartDate;
			switch (_pinfo.getFrequence()) {
			case 0 : // already showing one day
			return;
			case 1 : // one month: zoom on the clicked day
			start.set(year, month, day, 0, 0, 0);
			_pinfo.setFrequence(0);
			newStartDate = start.getTimeInMillis();
			_pinfo.setStartTime(newStartDate);
			// The day ends one second before the next midnight, whatever the length of the day.
			start.add(Calendar.DAY_OF_MONTH, 1);
			_pinfo.setStopTime(start.getTimeInMillis()-1000);
			break;
			case 2 :
			case 3 : // year or several months: zoom on the clicked month
			// The clicked month becomes the period, from the 1st at 00:00:00 to its last day at
			// 23:59:59.
			_pinfo.setFrequence(1);
			start.set(year, month, PeriodInfo.getNbDaysInMonth(
				month,year), 23, 59, 59);
			long newStopDate = start.getTimeInMillis();
			start.set(year, month, 1, 0, 0, 0);
			newStartDate = start.getTimeInMillis();
			_pinfo.setStopTime(newStopDate);
			_pinfo.setStartTime(newStartDate);
			break;
			default: break;
			}

			// After any zoom there is a wider period to go back to, so Previous is enabled.
			_previous.setEnabled(true);
			displayInformation();
			_chart.update(_pinfo,_listMap,this);
			
		    }
		}
    }

    /**
     * Updates the chart title and the comment label for the current period.
     */
    private void displayInformation() {
		if(_pinfo == null) return;
		
		String licName = _pinfo.getFeatureName();
		long timestart = _pinfo.getStartTime();
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(timestart);
		SimpleDateFormat smdf = new SimpleDateFormat("EEE d MMM yyyy",currentLocal );
		smdf.setCalendar(start);
	
		int day = start.get(Calendar.DAY_OF_MONTH);
		String dayStr = new Integer(day).toString();
		DateFormatSymbols dfs = smdf.getDateFormatSymbols();
		String[] dfnm = dfs.getMonths();
		// getWeekdays is indexed by DAY_OF_WEEK, which starts at 1 with index 0 empty, and
		// getMonths by the 0-based MONTH, so the Calendar fields index them directly in the
		// current locale.
		String a = dfs.getWeekdays()[start.get(Calendar.DAY_OF_WEEK)];
		String b = dfnm[start.get(Calendar.MONTH)];
		String c = new Integer(start.get(Calendar.YEAR)).toString();
		ModelType md = _pinfo.getModelType();
		// The title here is feature, model, the Lic text and the separator, then the wording for
		// the period.
		String cur = new String(licName);
		  if(md == ModelType.NamedUser)
		cur = cur.concat(AdminMain.getString("Report.FilterList.NamedUser"));
		  else if(md == ModelType.ConcurrentUser)
		cur = cur.concat(AdminMain.getString("Report.FilterList.Concurrent"));
		  else if(md == ModelType.Token)
			  cur = cur.concat(AdminMain.getString("Report.FilterList.Token"));
		  cur = cur.concat(AdminMain.getString("ChartDialog.ChartTitle.Lic"));
		  cur = cur.concat(AdminMain.getString("ChartDialog.PrintBoard.Semicolon"));
		switch(_pinfo.getFrequence()){
		case 0: // one day
		     // A day view reads as weekday, day number, month name and year, separated by single
		     // spaces.
		     cur = cur.concat(a).concat(" ").concat(dayStr).concat(" ").concat(b).concat(" ").concat(c);
		    break;
		case 1: // one month
		    // A month view reads as month name and year.
		    cur = cur.concat(b).concat(" ").concat(c);
		break;
		case 2 : // one year
		    cur = cur.concat(AdminMain.getString("ChartDialog.ChartTitle.ForYear"));
		break;
		case 3: // last months
			cur = cur.concat("Last ");
		    cur = cur.concat(new Integer(
		    		PeriodInfo.getNbMonthForPeriod(
		    			    	_pinfo.getStartTime(),
		    			    	_pinfo.getStopTime())).toString());
		    cur = cur.concat(" months");
		break;
		default:break;
		}
		// Chart title and comment label get the same text, so both show the period now displayed.
		_chart.setTitle(cur);
		_comment.setText(cur);
		_comment.setFont(DEFAULT_TITLE_FONT);		
		_comment.setAlignmentX(Component.CENTER_ALIGNMENT);
    }

}
