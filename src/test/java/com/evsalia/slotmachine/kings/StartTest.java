/*
 * Follows the real launch path. The launcher activity must be SplashActivity, and its timer must
 * start the next activity and finish the splash within 5 seconds. The main screen that opens must
 * show the first-run score of 300 credit and 0 paid.
 */
package com.evsalia.slotmachine.kings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class StartTest
{
	@Test
	public void launcherSplashOpensMainScreenWithFirstRunScore() throws Exception
	{
		Activity splash = Play.launch();
		assertTrue( splash instanceof SplashActivity );

		Intent next = Play.handOver( splash );
		// The splash must finish by itself, not only start the main screen.
		Play.await( splash::isFinishing, 5000 );
		MainActivity main = (MainActivity)Play.open( next );

		assertEquals( 300, Play.number( main, main.numCreditImages ) );
		assertEquals( 0, Play.number( main, main.numPaidImages ) );
	}
}
