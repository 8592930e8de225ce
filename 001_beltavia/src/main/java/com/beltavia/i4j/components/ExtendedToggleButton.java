/*
 * Builds a toggle button whose label shows the text in bold above a description, left-aligned
 * beside the icon; both strings are kept in fields and a change to either one rebuilds the label.
 */
package com.beltavia.i4j.components;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * A toggle button that shows its text in bold with a description below it, beside its icon.
 */
public class ExtendedToggleButton extends JToggleButton
{
	private String m_text;
	private String m_description;

	public ExtendedToggleButton()
	{
		this(null, null, null);
	}

	public ExtendedToggleButton(Icon icon, String text, String description)
	{
		super(icon);
		m_description = description;
		setText(text);
		setHorizontalAlignment(SwingConstants.LEFT);
		setIconTextGap(12);
	}

	@Override
	public void setText(String text)
	{
		m_text = text;
		updateLabel();
	}

	public void setDescription(String description)
	{
		m_description = description;
		updateLabel();
	}

	private void updateLabel()
	{
		String text = m_text == null ? "" : m_text;
		// Text "A" with description "B" gives "<html><b>A</b><br>B</html>"; a null description
		// shows the plain text.
		super.setText(m_description == null ? text : "<html><b>" + text + "</b><br>" + m_description + "</html>");
	}
}
