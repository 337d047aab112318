/*
 * Robolectric tests that drive MainActivity through its buttons, options menu and touch events.
 * Each test checks two things: what the digit and reel images show, and what config.ini holds.
 * Before each test, open builds a fresh activity with sound on and media info for every data
 * source. Helpers read shown numbers through Play.number and read or replace config.ini in the
 * application's files directory. Several tests set MainActivity fields directly to reach a state
 * quickly, then call the activity's own handlers.
 */
package com.evsalia.slotmachine.kings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.ads.InterstitialAd;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith( RobolectricTestRunner.class )
public class GameTest
{
	/**
	 * Item ids that the tests click or look up in the options menu, each an offset from
	 * Menu.FIRST.
	 */
	static final int MENU_MORE = Menu.FIRST + 2, RESET = Menu.FIRST + 3, SOUND_ON = Menu.FIRST + 76, SOUND_OFF = Menu.FIRST + 77;

	ActivityController<MainActivity> controller;
	MainActivity main;
	SlotMachineApplication app;

	@Before
	public void open()
	{
		// Gives every data source a 100 ms length with no preparation delay, so the shadow players
		// the activity creates can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider( ds -> new ShadowMediaPlayer.MediaInfo( 100, 0 ) );
		// The field is static and soundSoundMenu turns it off, so it is set here before each
		// activity is built.
		MainActivity.isSound = true;
		// setup takes the activity through create, start and resume, so its views, score and
		// timers exist before any test step.
		controller = Robolectric.buildActivity( MainActivity.class ).setup();
		main = controller.get();
		app = main.app;
	}

	int credit()
	{
		return Play.number( main, main.numCreditImages );
	}

	int bet()
	{
		return Play.number( main, main.numBetImages );
	}

	int paid()
	{
		return Play.number( main, main.numPaidImages );
	}

	/**
	 * Reads the file anew on each call, so it shows the last save and not a cached copy.
	 */
	Properties config() throws Exception
	{
		Properties prop = new Properties();
		try ( FileInputStream in = new FileInputStream( app.getFilesDir() + "/config.ini" ) )
		{
			prop.load( in );
		}
		return prop;
	}

	/**
	 * Replaces the whole file, so a key left out of text is absent afterwards; the restart test
	 * depends on this.
	 */
	void writeConfig( String text ) throws Exception
	{
		try ( FileOutputStream out = new FileOutputStream( app.getFilesDir() + "/config.ini" ) )
		{
			out.write( text.getBytes() );
		}
	}

	/** With no bet pending, the screen and config.ini hold the same credit and paid. */
	void assertShownAndSaved( int credit, int paid ) throws Exception
	{
		assertEquals( credit, credit() );
		assertEquals( paid, paid() );
		assertEquals( String.valueOf( credit ), config().getProperty( "credit" ) );
		assertEquals( String.valueOf( paid ), config().getProperty( "paid" ) );
	}

	/**
	 * A bare event at (0, 0) with time 0; only the action matters to the spin button.
	 */
	void touch( int action )
	{
		main.btnSpin.dispatchTouchEvent( MotionEvent.obtain( 0, 0, action, 0, 0, 0 ) );
	}

	@Test
	public void mainScreenShowsScoreReelsAndScalesTheLayout()
	{
		// One score line, then three rows of three symbol names, each padded by Play.screen.
		assertTrue( Play.screen( main ).matches( "credit 300  bet 0  paid 0\n(((bar|bell|cherry|orange|seven|watermalon) +){3}\n){3}" ) );
		assertScaled();
	}

	@Test
	@Config( qualifiers = "land" )
	public void landscapeDisplayIsScaledByItsShorterSide()
	{
		assertScaled();
	}

	/**
	 * Expected values use the shorter display side over 480 for widths and the longer side over
	 * 800 for heights, so a landscape display scales as if it were portrait. On 480 x 800 both
	 * factors are 1 and the spin button keeps 140 x 80 at margins 320, 530.
	 */
	void assertScaled()
	{
		int width = main.getWindowManager().getDefaultDisplay().getWidth();
		int height = main.getWindowManager().getDefaultDisplay().getHeight();
		ViewGroup.MarginLayoutParams spin = (ViewGroup.MarginLayoutParams)main.btnSpin.getLayoutParams();
		assertEquals( (int)( 140 * ( Math.min( width, height ) / 480f ) ), spin.width );
		assertEquals( (int)( 80 * ( Math.max( width, height ) / 800f ) ), spin.height );
		assertEquals( (int)( 320 * ( Math.min( width, height ) / 480f ) ), spin.leftMargin );
		assertEquals( (int)( 530 * ( Math.max( width, height ) / 800f ) ), spin.topMargin );
	}

	/**
	 * The bet climbs 1 to 5 and then wraps to 1, and the credit always shows 300 less the current
	 * bet, so the old stake comes back each time. With the credit forced to 2 the bet ends at 2,
	 * not 3.
	 */
	@Test
	public void betOneCyclesOneToFiveWhileCreditCoversIt()
	{
		for ( int expected : new int[] { 1, 2, 3, 4, 5, 1 } )
		{
			main.btnBetOne.performClick();
			assertEquals( expected, bet() );
			assertEquals( 300 - expected, credit() );
		}
		main.credit = 2;
		main.btnBetOne.performClick();
		main.btnBetOne.performClick();
		assertEquals( 2, main.bet );
	}

	/**
	 * Bet max takes min(5, credit): 5 from 300, 3 from 3, and nothing from 0.
	 */
	@Test
	public void betMaxBetsFiveOrAllTheCredit()
	{
		main.btnBetMax.performClick();
		assertEquals( 5, bet() );
		assertEquals( 295, credit() );
		main.credit = 3;
		main.btnBetMax.performClick();
		assertEquals( 3, main.bet );
		main.credit = 0;
		main.bet = 0;
		main.btnBetMax.performClick();
		assertEquals( 0, main.bet );
	}

	/**
	 * A touch with no bet starts no timer and takes no credit.
	 */
	@Test
	public void spinTakesTheStakeStopsTheReelsAndPaysTheMiddleRow() throws Exception
	{
		touch( MotionEvent.ACTION_DOWN );
		assertNull( main.spinTimer );
		assertEquals( 300, main.credit );

		main.btnBetMax.performClick();
		touch( MotionEvent.ACTION_DOWN );
		// The stake is saved to config.ini at the touch, before the reels stop.
		assertEquals( 295, main.credit );
		assertEquals( "295", config().getProperty( "credit" ) );
		assertFalse( main.btnBetOne.isEnabled() || main.btnBetMax.isEnabled() || main.btnReset.isEnabled() );
		assertTrue( main.spinPlayer.isPlaying() );
		touch( MotionEvent.ACTION_UP );

		Play.await( () -> main.btnBetOne.isEnabled(), 10000 );
		assertTrue( main.btnBetMax.isEnabled() && main.btnReset.isEnabled() );
		// END means the spin player was released once the reels stopped.
		assertEquals( ShadowMediaPlayer.State.END, shadowOf( main.spinPlayer ).getState() );
		// The middle image shows the slot one past the reel position, modulo ARRAY_COUNT.
		int symbol = main.secondObjectArray[( main.secondObjectPos + 1 ) % MainActivity.ARRAY_COUNT];
		assertEquals( main.image_res[symbol][0], shadowOf( main.secondImages[1].getDrawable() ).getCreatedFromResId() );
		assertEquals( main.paid, paid() );
		assertEquals( String.valueOf( main.paid ), config().getProperty( "paid" ) );
		// 290 is 300 less two stakes of 5: the one this spin took, and the one calculate places
		// again for the next round.
		assertEquals( 290, credit() );
	}

	@Test
	public void paytablePaysTheMiddleRow()
	{
		int rows[][] = {
			{ MainActivity.SEVEN_INDEX, MainActivity.SEVEN_INDEX, MainActivity.SEVEN_INDEX, 40 },
			{ MainActivity.BAR_INDEX, MainActivity.CHERRY_INDEX, MainActivity.CHERRY_INDEX, 5 },
			{ MainActivity.BAR_INDEX, MainActivity.BAR_INDEX, MainActivity.CHERRY_INDEX, 0 },
			{ MainActivity.CHERRY_INDEX, MainActivity.BAR_INDEX, MainActivity.BELL_INDEX, 2 },
			{ MainActivity.BAR_INDEX, MainActivity.BELL_INDEX, MainActivity.ORANGE_INDEX, 0 } };
		// With every position at ARRAY_COUNT - 1, the middle row reads index 0 of each reel, which
		// the loop overwrites.
		main.firstObjectPos = main.secondObjectPos = main.thirdObjectPos = MainActivity.ARRAY_COUNT - 1;
		for ( int row[] : rows )
		{
			main.firstObjectArray[0] = row[0];
			main.secondObjectArray[0] = row[1];
			main.thirdObjectArray[0] = row[2];
			main.paid = 0;
			main.bet = 2;
			main.calculate();
			// The payout is the bet times the row's multiplier: bet 2 on three sevens gives 80.
			assertEquals( 2 * row[3], main.paid );
		}
		// After paying, calculate places the same bet again, but no more than the credit: with 1
		// credit left, the bet is 1 and 0 credit shows.
		main.credit = 1;
		main.calculate();
		assertEquals( 1, bet() );
		assertEquals( 0, credit() );
	}

	/**
	 * No symbol repeats either of the two slots before it, and the wrap from slot 99 back to 0 and
	 * 1 is checked the same way, which assumes 100 slots.
	 */
	@Test
	public void everyReelIsDrawnWithoutRepeatsInNeighbouringSlots()
	{
		for ( int reel[] : new int[][] { main.firstObjectArray, main.secondObjectArray, main.thirdObjectArray } )
		{
			boolean barEveryThird = true;
			for ( int i = 0; i < MainActivity.ARRAY_COUNT; i ++ )
			{
				if ( i > 0 )
					assertNotEquals( reel[i - 1], reel[i] );
				if ( i > 1 )
					assertNotEquals( reel[i - 2], reel[i] );
				barEveryThird &= i % 3 != 0 || i == 99 || reel[i] == MainActivity.BAR_INDEX;
			}
			assertFalse( reel[99] == reel[0] || reel[99] == reel[1] );
			// Fails only if every third slot before 99 holds a bar, so a reel must not follow that
			// fixed pattern.
			assertFalse( barEveryThird );
		}
	}

	@Test
	public void payoutMovesPaidIntoCredit() throws Exception
	{
		main.paid = 20;
		main.btnPayout.performClick();
		// 300 + 20 = 320 credit, paid back to 0, and both values saved.
		assertShownAndSaved( 320, 0 );
	}

	@Test
	public void resetFromButtonAndMenuRestoresTheStartValues() throws Exception
	{
		// The same steps run once with the reset button and once with the reset menu item.
		for ( Runnable reset : new Runnable[] { () -> main.btnReset.performClick(), () -> shadowOf( main ).clickMenuItem( RESET ) } )
		{
			// Before the reset, the credit moves away from 300 and a bet is pending, so the reset
			// has to undo both.
			main.paid = 40;
			main.btnPayout.performClick();
			main.btnBetOne.performClick();
			reset.run();
			assertShownAndSaved( 300, 0 );
			assertEquals( 0, bet() );
		}
	}

	@Test
	public void scoreSurvivesARestartAndEachDayAddsFifty() throws Exception
	{
		// A save dated three days back gives 100 + 3 * 50 = 250 credit, and paid is kept.
		writeConfig( "credit=100\npaid=7\ndate=" + ( System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L ) + "\n" );
		app.onCreate();
		assertEquals( 250, app.getInfo().getCredit() );
		assertEquals( 7, app.getInfo().getPaid() );
		// A second onCreate adds nothing, so the first one must have stored a fresh date.
		app.onCreate();
		assertEquals( 250, app.getInfo().getCredit() );

		// With only today's date saved, the missing keys give the start values of 300 and 0.
		writeConfig( "date=" + System.currentTimeMillis() + "\n" );
		app.onCreate();
		assertEquals( 300, app.getInfo().getCredit() );
		assertEquals( 0, app.getInfo().getPaid() );

		// With no date saved, the credit is kept and no daily credit is added.
		writeConfig( "credit=100\npaid=7\n" );
		app.onCreate();
		assertEquals( 100, app.getInfo().getCredit() );

		main.info.setCredit( 1234 );
		main.info.setPaid( 56 );
		// A pause and resume redraws the digits from the info object, not from the activity's own
		// fields.
		controller.pause().resume();
		assertEquals( 1234, credit() );
		assertEquals( 56, paid() );
	}

	@Test
	public void paytableButtonOpensTheDialogAndCloseShutsIt()
	{
		// The button is found by its text, since the test holds no field for it.
		ViewGroup layout = main.findViewById( R.id.main_layout );
		for ( int i = 0; i < layout.getChildCount(); i ++ )
		{
			View child = layout.getChildAt( i );
			if ( child instanceof Button && "Paytable".equals( ( (Button)child ).getText().toString() ) )
				child.performClick();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue( dialog.isShowing() );
		assertEquals( "Paytable", shadowOf( dialog ).getTitle().toString() );
		dialog.getButton( AlertDialog.BUTTON_NEUTRAL ).performClick();
		// The dismiss is waited for because it finishes on a later pass of the main looper.
		Play.await( () -> !dialog.isShowing(), 1000 );
	}

	@Test
	public void moreGamesViewsTheMarketUrl()
	{
		shadowOf( main ).clickMenuItem( MENU_MORE );
		Intent intent = shadowOf( main ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, intent.getAction() );
		assertEquals( main.getString( R.string.market_url ), intent.getDataString() );
	}

	/**
	 * Round one has sound on: the Sound Off item is visible and playSound returns a playing
	 * player. Clicking Sound Off makes round two expect the opposite and a null player.
	 */
	@Test
	public void soundMenuShowsTheItemThatChangesTheSetting()
	{
		for ( boolean on : new boolean[] { true, false } )
		{
			RoboMenu menu = new RoboMenu( main );
			main.onCreateOptionsMenu( menu );
			main.onPrepareOptionsMenu( menu );
			assertEquals( on, menu.findItem( SOUND_OFF ).isVisible() );
			assertEquals( !on, menu.findItem( SOUND_ON ).isVisible() );
			MediaPlayer mp = main.playSound( R.raw.win, false );
			assertTrue( on ? mp.isPlaying() : mp == null );
			shadowOf( main ).clickMenuItem( on ? SOUND_OFF : SOUND_ON );
		}
	}

	@Test
	public void latestInterstitialIsShownOnceLoaded()
	{
		// The ad stub logs once per show, so exactly one log means the loaded ad was shown once.
		Play.await( () -> ShadowLog.getLogsForTag( "Ads" ).size() == 1, 1000 );
		// An ad that is not the latest one requested is not shown, so no second log appears.
		main.onReceiveAd( new InterstitialAd( main, "older" ) );
		assertEquals( 1, ShadowLog.getLogsForTag( "Ads" ).size() );
	}
}
