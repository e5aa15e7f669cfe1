package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JViewport;

/** This class represents graphically a data set of {@link ILicenseDataSet} type. */
public class ChartPanel extends JLabel {
	/**
	 * Recreated on every paint from a fresh off-screen image.
	 */
	private Graphics2D g2d;
	/**
	 * The title of the panel.
	 */
    private String _title;
    /**
     * The data set.
     */
    private List<Object> _listData;
    /**
     * Data to display.
     */
    private ILicenseDataSet _data;
    /**
     * Default width value.
     */
    public static int DEFAULT_WIDTH=750;
	/**
	 * Default height value, matching with DEFAULT_WIDTH.
	 */
	public static int DEFAULT_HEIGHT=300;
	/**
	 * Default title font value.
	 */
	public static final Font DEFAULT_TITLE_FONT = new Font("SansSerif", Font.BOLD, 16);
	/**
	 * Default paint value for the grid.
	 */
    public static final Paint DEFAULT_GRID_PAINT = Color.lightGray;
    /**
	 * Default stroke value for the grid.
	 */
    public static final Stroke DEFAULT_GRID_STROKE = new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, new float[]{2f,2f}, 0f);
    
    /**
     * Constructor.
     * @param title The title of the panel.
     */
	public ChartPanel( String title){
		_title=title;
		setName("ChartPanel");
	}
	
	/**
	 * Sets the data to display on the panel.
	 * @param data the data set to display.
	 * @param modeltype the model type used to filter the data.
	 * @param sortType the sorting type.
	 * @param editorId the editor unique identifier.
	 * @param country the country name.
	 * @param licenseID the license unique identifier.
	 * @param listener The action listener class.
	 */
	public void setData(ILicenseDataSet data,
			ModelType modeltype,
			byte sortType,UID editorId,String country,String licenseID,
			ActionListener listener){
		_data=data;
		//Data filtered according to the model type.
		_data.applyFilter(modeltype);
		//Data filtered according to the chosen editor(s).
		if (editorId!=UID.nullUID)
			_data.chooseEditor(editorId);
		//Data filtered according to the chosen country.
		if (country!=null)
			_data.chooseCountry(country);
		//Data filtered according to the chosen license ID.
		if(licenseID!=null)
			_data.chooseLicenseID(licenseID);
		// Sorting runs after all filters have been applied to the data set.
		_listData=_data.sortBy(sortType);
		
		//Manage incomplete serial numbers.
		DataSet data_set = (DataSet)_data;
		if (data_set!=null)
			data_set.check_data();
		//Button management.
		removeAll();
		if (_listData!=null){
			int size=_listData.size();	//Once calculus made, _listData is set with the sorted data.
			for (int index=0;index<size;index++){
				/*The button initialization.*/
				Object key= _listData.get(index);
				// The button label is the key text up to its first dot or space, e.g. "AB12.3"
				// gives "AB12".
				String shortserial=String.valueOf(key).replace(".", " ");
				int lindex=shortserial.indexOf(' ');
				if (lindex!=-1)
					shortserial=shortserial.substring(0, lindex);
				
				LicenseInfos infos=_data.getValue(key);
				// Keys with no LicenseInfos get no button.
				if(infos!=null){
					String name=shortserial+"_"+infos.getModelType();
					ChartBarButton button=new ChartBarButton(name, shortserial, infos,true, listener);
					
					add(button);
				}
			}
		}
	}
	@Override
	public Dimension getPreferredSize() {
		if (_listData != null)
			return new Dimension(getMaximumSize().width,_listData.size()*45+120/*int margin*/);
		return null;
	}
	@Override
	public void paint(Graphics gc) {
		//Searching and getting viewport informations.
		JViewport view=(JViewport)getParent();
		Dimension dimport = view.getSize();
		Point pos = view.getViewPosition();
		
		int iDX= dimport.width;
		int iDY=dimport.height;
		/*
		Image memory: it eliminates the lack of image fluidity.*/
		BufferedImage offscreen = (BufferedImage) createImage( iDX, iDY );
		g2d=offscreen.createGraphics();
		
		int padding=50;
		// The start row position is in viewport coordinates, shifted up by the scroll offset so
		// bars scroll with the view.
		int scaledY=100 - pos.y;	//Y point of the current bar (buttons included).
			
		int max=_data.getMaxLicAvailable();
		g2d.clearRect(0, 0, iDX, iDY);
		g2d.setColor(Color.white);
		g2d.fillRect(0, 0, iDX, iDY);
		//Title position set relative to the width. This is of course reassessed when the window is resized.
		g2d.setFont(DEFAULT_TITLE_FONT);
		g2d.setColor(Color.black);
		g2d.drawString(_title, iDX/3, 30);
		// The compound division truncates back to int, so max 250 gives ticks 25, 2, 0 and divides
		// 100, labelling 0, 100, 200; any max below 20 keeps a step of 1.
		int ticks =max / 10;
		
		int divides=1;
		while (ticks > 1) {
		   ticks /= 10.0;
		   divides *= 10;
		}
		//Conversion factor, between license count and pixels number.
		float ratio=0;
		// Pixels per license across the width minus both paddings, e.g. (750-100)/250 = 2.6. It
		// stays 0 when max is 0, so nothing divides by zero and every tick lands on the left
		// padding.
		if (max!=0) ratio = (iDX-2*padding)/ (float) max;

		/*Axis drawing.*/
		Line2D.Double axis;
		g2d.setFont(new Font("SansSerif", Font.PLAIN, 12));
		axis=new Line2D.Double(padding, 80, iDX-padding, 80);
		g2d.draw( axis );
		
		for (int i=0; i<=max; i+=divides) {
			 String s = Integer.toString(i);
			 float x=padding  +(i* ratio );
			 axis=new Line2D.Double(x, 75, x, 80 );
			 g2d.draw( axis );
		  
			 String label = s;
			 if ( label != null ) g2d.drawString( label, x - 3, 70 );
		}
		  /*Drawing the grid & the bars.*/
		//Grid drawing.
		g2d.setStroke(DEFAULT_GRID_STROKE);
		g2d.setPaint(DEFAULT_GRID_PAINT);
		float ygrid=80;
		ygrid+=_listData.size()*(ratio+30);	
		for (int i=0; i<=max; i+=divides) {	//Drawing vertical lines, according to divides.
			float x=padding+(i* ratio);
			Line2D.Double line = new Line2D.Double(x, 80, x, ygrid );
			g2d.draw(line);
		}				
		//Grid bars references.
		ChartBarButton[] _buttons=new ChartBarButton[_listData.size()];
		//filling _buttons variable with current components.
		int indexbutt=0;
		// Buttons are gathered in the order setData added them, so _buttons[index] is paired with
		// the key at index.
		Component[] components=getComponents();
		for (Component component:components) {
			if (component instanceof ChartBarButton)
				_buttons[indexbutt++]=(ChartBarButton)component;
		}
		
		for (int index=0;index<_listData.size();index++)  {
			/*The chart bar drawing*/
			Object key= _listData.get(index);
			LicenseInfos infos=_data.getValue(key);
			
			String shortserial=(String) key;	//That's true for a String. In other cases, shortserial is not used.
			shortserial=shortserial.replace(".", " ");
			String[] sf=shortserial.split(" ");
			if (sf!=null) shortserial=sf[0];
			String country=null;
			// Each row moves 15 pixels of gap plus 30 of bar height, the 45 per row that
			// getPreferredSize reserves.
			scaledY+=15;
			/*Creation of the graphic bar.*/
			IDrawable bar=new ChartBar(infos, shortserial, new Point2D.Float(padding, scaledY),ratio, 30, max);
			/*Button management*/
			Rectangle butRect=bar.getRectangle();
			// The bar is placed in viewport coordinates; adding the scroll offset back gives the
			// button's bounds in this panel's coordinates.
			butRect.y+=pos.y;
			// Bounds are reset only when they differ, so an unchanged row moves no component on
			// repaint.
			if (!_buttons[index].getBounds().equals(butRect)){
				_buttons[index].setBounds(butRect);
			}
			
			/*Test to see whether the chart bar is in the clip area.*/                 
			if (scaledY > 76.5 && scaledY<iDY) {
				bar.draw(g2d,RectangleEdge.LEFT,true);
				_buttons[index].softEnable(true);
			}
			else
				_buttons[index].softEnable(false);
			scaledY+=30;
		}
		/*Display the image in memory in a visible component*/
		gc.clearRect( 0, 0, iDX, iDY );
		// The image is drawn at the view position, covering exactly the visible part of the
		// scrolled panel.
		gc.drawImage( offscreen, pos.x , pos.y, iDX, iDY,this);	
	}
}
