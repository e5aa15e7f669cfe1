/*
 * A text field that forwards focus changes, content edits and caret moves to callbacks given at
 * construction. Each callback receives the field itself, so one callback can serve several fields
 * told apart by name.
 */
package com.lanvebex.licensing.adminui.swing;

import com.lanvebex.licensing.adminui.AdminMain;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextField extends JTextField implements FocusListener, DocumentListener, CaretListener
{
	private BiConsumer<JTextField, Boolean> focusConsumer;
	private Consumer<JTextField> contentConsumer;
	private Consumer<JTextField> caretConsumer;
	
	public TextField(String name, String text, int columns, BiConsumer<JTextField, Boolean> focusConsumer, Consumer<JTextField> contentConsumer, Consumer<JTextField> caretConsumer)
	{
		super(text, columns);
		setName(name);
		// A listener is registered only when its callback is non-null, so the handlers below never
		// run with a null callback.
		if(focusConsumer!=null)
		{
			this.focusConsumer=focusConsumer;
			addFocusListener(this);
		}
		if(contentConsumer!=null)
		{
			this.contentConsumer=contentConsumer;
			getDocument().addDocumentListener(this);
		}
		if(caretConsumer!=null)
		{
			this.caretConsumer=caretConsumer;
			addCaretListener(this);
		}
	}

	@Override
	public void caretUpdate(CaretEvent e)
	{
		caretConsumer.accept(this);
	}
	
	@Override
	public void insertUpdate(DocumentEvent e)
	{
		contentConsumer.accept(this);
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		contentConsumer.accept(this);
	}

	/**
	 * Attribute changes reach the same content callback as inserts and removes.
	 */
	@Override
	public void changedUpdate(DocumentEvent e)
	{
		contentConsumer.accept(this);
	}

	/**
	 * The boolean tells the callback whether focus was gained (true) or lost (false).
	 */
	@Override
	public void focusGained(FocusEvent e)
	{
		focusConsumer.accept(this, true);
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		focusConsumer.accept(this, false);
	}
}
