/*
 * Shows the splash layout while a Timer task polls every 100 ms on its own thread; once over 1000
 * ms have passed since tmBegin, it opens MainActivity and finishes the splash.
 */
package com.evsalia.slotmachine.kings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity
{
	Timer 	timer = new Timer();
	long	tmBegin, tmNow;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate	( savedInstanceState );
		setContentView	( R.layout.splash );

		// 當時間大於0表示尚未切換，則透過timer循環呼叫方法
		tmBegin = System.currentTimeMillis();

		timer.schedule( new TimerTask()
		{
			int nImageNo = 0;
	
			@Override
			public void run()
			{
				try
				{
					tmNow = System.currentTimeMillis();
					
					if ( tmBegin > 0 && tmNow - tmBegin > 1000 )
					{
						showMainActivity();
						this.cancel();
					}
				}
				catch ( Exception e )
				{
					this.cancel();
				}
			}
	
		}, 0, 100 );

		// Restarts the 1000 ms count from here, since the first poll runs with no delay.
		tmBegin = System.currentTimeMillis();
	}

	@Override
	protected void onDestroy()
	{
		// Leaving the splash early must not open the main screen afterwards.
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * 切換到主畫面
	 */
	public void showMainActivity()
	{
		// Zeroing tmBegin makes later polls skip the switch to MainActivity.
		tmBegin = 0;
		// 依據MainActivity元件產生Intent物件
		Intent mainIntent = new Intent( this, MainActivity.class );
		startActivity( mainIntent );
		
		timer.cancel();
		finish();
	}
}
