/*
 * Resizes a view tree that was laid out for a 480 x 800 screen. setResolution turns the display
 * size into two static factors, and iterateChild applies them to every view's size and margins.
 * Because the factors are static, setResolution must run before iterateChild; until then both are
 * 1 and nothing changes.
 */
package com.evsalia.slotmachine.kings;

import android.view.View;
import android.view.ViewGroup;

/**
 * Scales a layout made in px for an nWidth x nHeight screen to the display: widths and left/right
 * margins by fXpro, heights and top/bottom margins by fYpro. match_parent and wrap_content stay.
 */
public class ResolutionSet
{
	public static float fXpro = 1;
	public static float fYpro = 1;
	public static int nWidth = 480;
	public static int nHeight = 800;
	public static ResolutionSet _instance;

	public void setResolution( int x, int y )
	{
		// For a 720 x 1280 display, fXpro is 720 / 480 = 1.5 and fYpro is 1280 / 800 = 1.6.
		fXpro = (float)x / nWidth;
		fYpro = (float)y / nHeight;
	}

	public void iterateChild( View view )
	{
		// Children go first, then the view itself, so each view in the tree is scaled exactly once
		// per call. A second call on the same tree scales everything again.
		if ( view instanceof ViewGroup )
		{
			ViewGroup group = (ViewGroup)view;
			for ( int i = 0; i < group.getChildCount(); i ++ )
				iterateChild( group.getChildAt( i ) );
		}

		ViewGroup.LayoutParams params = view.getLayoutParams();
		if ( params == null )
			return;

		// match_parent (-1) and wrap_content (-2) are negative and 0 stays 0, so only real pixel
		// sizes get multiplied. The cast truncates: 140 * 1.5 gives 210.
		if ( params.width > 0 )
			params.width = (int)( params.width * fXpro );
		if ( params.height > 0 )
			params.height = (int)( params.height * fYpro );

		if ( params instanceof ViewGroup.MarginLayoutParams )
		{
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams)params;
			margins.leftMargin		= (int)( margins.leftMargin * fXpro );
			margins.rightMargin		= (int)( margins.rightMargin * fXpro );
			margins.topMargin		= (int)( margins.topMargin * fYpro );
			margins.bottomMargin	= (int)( margins.bottomMargin * fYpro );
		}
		view.setLayoutParams( params );
	}
}
