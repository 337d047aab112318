/*
 * Keeps credit, paid amount and a timestamp in one GameInfo and persists them as properties in
 * config.ini in the app's files directory. Startup loads, grants 50 credits per elapsed day, then
 * saves; termination saves again. Each save stamps the current time, so days are counted from the
 * last save.
 */
package com.evsalia.slotmachine.kings;

import android.app.Application;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

public class SlotMachineApplication extends Application
{
	Properties prop;

	GameInfo info;
	
	@Override
	public void onCreate()
	{
	    // Must run before updateInfo, which reads info; loadInfo assigns info even when reading
	    // fails.
	    loadInfo();
	    updateInfo();	
	    saveInfo();
		super.onCreate();
	}

	@Override
	public void onTerminate()
	{
		saveInfo();
		super.onTerminate();
	}

	public GameInfo	getInfo()
	{
		return info;
	}
	
	public void setInfo( GameInfo info )
	{
		this.info = info;
	}
	
	public void loadInfo()
	{
		prop = new Properties();
		try
		{
			FileInputStream	fis = new FileInputStream( getFilesDir().getAbsolutePath() + "/config.ini" );
			prop.load( fis );
			fis.close();
			
			info	=	new GameInfo();
			
			// Missing keys fall back to 300 credits, 0 paid and the current date.
			info.setCredit	( Integer.parseInt( prop.getProperty( "credit","300") ) );
			info.setPaid	( Integer.parseInt( prop.getProperty( "paid", "0" ) ) );
			info.setDate	( new Date( Long.parseLong( prop.getProperty( "date", String.valueOf( info.getDate().getTime() ) ) ) ) );
		}
		catch ( FileNotFoundException e )
		{
			// Reached on first run, before config.ini exists; GameInfo's own defaults then apply.
			info = new GameInfo();
			e.printStackTrace();
		}
		catch ( IOException e )
		{
			info = new GameInfo();
			e.printStackTrace();
		}
	}

	public void saveInfo()
	{
		info.setDate	( new Date() );
		
		prop = new Properties();
		prop.setProperty( "credit", String.valueOf( info.getCredit() ) );
		prop.setProperty( "paid", String.valueOf( info.getPaid() ) );
		prop.setProperty( "date", String.valueOf( info.getDate().getTime() ) );
		try
		{
			FileOutputStream fos = new FileOutputStream( getFilesDir().getAbsolutePath() + "/config.ini" );
			prop.save( fos, "" );
			fos.close();
		}
		catch ( FileNotFoundException e )
		{
			e.printStackTrace();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
	}

	public void	updateInfo()
	{
		Date today		=	new Date();
		Date infoDate	=	info.getDate();
		// Dividing epoch milliseconds by a day's length gives UTC day numbers; stored on day 5 and
		// now day 7 gives nPastDate 2 and 100 extra credits, same day gives 0.
		long d1	=	infoDate.getTime()	/ (24*60*60*1000);
		long d2	=	today.getTime()		/ (24*60*60*1000);
		
		int nPastDate	=	(int)(d2 - d1);
		
		info.setCredit	( info.getCredit() + 50 * nPastDate );
		
		saveInfo();
	}
	
}
