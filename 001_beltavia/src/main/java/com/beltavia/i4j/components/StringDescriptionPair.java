/*
 * Immutable value and description pair whose equality and hash use only the value, so two pairs
 * with the same value but different descriptions are equal; toString joins them as value -
 * description.
 */
package com.beltavia.i4j.components;

public class StringDescriptionPair
{
	private final String m_value;
	private final String m_description;
	
	public StringDescriptionPair (String value, String description)
	{ m_value=value; m_description=description; }
	
	public String getValue ()
	{ return m_value; }
	
	public String getDescription ()
	{ return m_description; }
	
	public int hashCode()
	{ return m_value.hashCode(); }
	
	public String toString ()
	{ return m_value+" - "+m_description; }
	
	public boolean equals (Object obj)
	{
		if ( obj==null )
			return false;
		else if ( !(obj instanceof StringDescriptionPair) )
			return false;
		
		StringDescriptionPair o2 = (StringDescriptionPair)obj;
		return m_value.equals(o2.m_value);
	}
}
