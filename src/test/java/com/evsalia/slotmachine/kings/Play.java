/*
 * Test helpers shared by GameTest and StartTest, plus a play test that prints the main screen.
 * launch, handOver and open follow the path a phone takes: launcher activity, its timed intent,
 * then the activity that intent names. await pumps the main looper so posts from timer threads
 * run. number and screen turn drawable resource ids back into digits and symbol names.
 */
package com.evsalia.slotmachine.kings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The phone's part, run on demand by `mvn -q test -Dtest=Play`: starts the launcher activity that the
 * manifest names, lets the splash hand over, and prints what the main screen shows.
 */
@RunWith( RobolectricTestRunner.class )
public class Play
{
	@Test
	public void play() throws Exception
	{
		Activity main = open( handOver( launch() ) );
		System.out.println( screen( (MainActivity)main ) );
	}

	/** Gives the host's media player its media info, then starts the MAIN/LAUNCHER activity. */
	static Activity launch() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider( ds -> new ShadowMediaPlayer.MediaInfo( 100, 0 ) );
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Returns null if no activity declares MAIN/LAUNCHER, and open then fails on getComponent.
		Intent intent = pm.getLaunchIntentForPackage( RuntimeEnvironment.getApplication().getPackageName() );
		return open( intent );
	}

	/** Waits for the intent that the activity's own timer starts. */
	static Intent handOver( Activity activity )
	{
		// peek leaves the intent in place, so the next line still receives it.
		await( () -> shadowOf( activity ).peekNextStartedActivity() != null, 5000 );
		return shadowOf( activity ).getNextStartedActivity();
	}

	static Activity open( Intent intent ) throws Exception
	{
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> type = Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class );
		// The intent goes to the activity too, so it sees the extras it was started with.
		return Robolectric.buildActivity( type, intent ).setup().get();
	}

	/** Runs the main thread's posts until done holds; the timers post from their own threads. */
	static void await( BooleanSupplier done, long millis )
	{
		long end = System.currentTimeMillis() + millis;
		while ( true )
		{
			// Runs the posts that are due now; the sleep below lets the timer threads post more.
			shadowOf( Looper.getMainLooper() ).idle();
			if ( done.getAsBoolean() )
				return;
			// The condition is tested before the deadline, so a last success still counts. With
			// 5000 ms the loop polls about a hundred times.
			if ( System.currentTimeMillis() > end )
				throw new AssertionError( "timed out" );
			try
			{
				Thread.sleep( 50 );
			}
			catch ( InterruptedException e )
			{
				throw new AssertionError( e );
			}
		}
	}

	/** The number that digit images show, most significant image last in the array. */
	static int number( MainActivity main, ImageView images[] )
	{
		int value = 0;
		// If the images show 2, 9, 5 from index 2 down to 0, the loop builds 2, then 29, then 295.
		for ( int i = images.length - 1; i >= 0; i -- )
		{
			int res = shadowOf( images[i].getDrawable() ).getCreatedFromResId();
			int digit = 0;
			// An id missing from number_res runs past the array and throws.
			while ( main.number_res[digit] != res )
				digit ++;
			value = value * 10 + digit;
		}
		return value;
	}

	static String screen( MainActivity main )
	{
		StringBuilder text = new StringBuilder();
		text.append( "credit " ).append( number( main, main.numCreditImages ) )
			.append( "  bet " ).append( number( main, main.numBetImages ) )
			.append( "  paid " ).append( number( main, main.numPaidImages ) ).append( '\n' );
		for ( int row = 0; row < 3; row ++ )
		{
			for ( ImageView reel[] : new ImageView[][] { main.firstImages, main.secondImages, main.thirdImages } )
			{
				// The drawable's resource entry name, such as cherry, padded to 12 columns.
				String name = main.getResources().getResourceEntryName( shadowOf( reel[row].getDrawable() ).getCreatedFromResId() );
				text.append( String.format( "%-12s", name ) );
			}
			text.append( '\n' );
		}
		return text.toString();
	}
}
