/*
 * Holds a score as three plain fields, credit, paid and a date that starts as the moment the
 * object is built, and the constructor runs init so a new object starts at 300 credits and 0 paid.
 */
package com.evsalia.slotmachine.kings;

import java.util.Date;

/**
 * The score that SlotMachineApplication keeps in config.ini: credit, paid and the date of the last save.
 */
public class GameInfo
{
	int		credit;
	int		paid;
	/**
	 * Only the field initializer sets this, so a call to init leaves the date as it was.
	 */
	Date	date = new Date();

	public GameInfo()
	{
		init();
	}

	/**
	 * The start values: 300 credits and nothing paid.
	 */
	public void init()
	{
		credit	= 300;
		paid	= 0;
	}

	public int getCredit()
	{
		return credit;
	}

	public void setCredit( int credit )
	{
		this.credit = credit;
	}

	public int getPaid()
	{
		return paid;
	}

	public void setPaid( int paid )
	{
		this.paid = paid;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}
}
