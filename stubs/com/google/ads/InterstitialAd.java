// Stand-in for the ad SDK (no registry serves it): no ad service is reached. Every request is
// reported as loaded, once the main thread runs again, and show() only logs what it would show.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad
{
	private final String adUnitId;
	private AdListener listener;

	/**
	 * The activity is ignored in this stub, unlike the SDK, which shows the ad from it.
	 */
	public InterstitialAd( Activity activity, String adUnitId )
	{
		this.adUnitId = adUnitId;
	}

	public void loadAd( AdRequest request )
	{
		new Handler( Looper.getMainLooper() ).post( () ->
		{
			if ( listener != null )
				listener.onReceiveAd( this );
		} );
	}

	public void setAdListener( AdListener listener )
	{
		this.listener = listener;
	}

	public void show()
	{
		Log.i( "Ads", "would show the interstitial " + adUnitId );
	}
}
