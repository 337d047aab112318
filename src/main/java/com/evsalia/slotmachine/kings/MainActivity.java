/*
 * Runs a three-reel slot machine screen: it fills three random 100-slot reels, shows a
 * three-symbol window of each, and draws the credit, bet and paid counters as digit images.
 * Pressing the spin button deducts the bet, saves it, and starts a Timer that advances the reels
 * every 200 ms on a background thread. Releasing the button sets spinClicked so each reel slows
 * for a fixed number of extra steps. When the third reel settles, the timer is torn down and
 * calculate scores the middle row on the UI thread. Winnings accumulate in paid until payout moves
 * them into credit, and each balance change is written back through the application's shared
 * GameInfo.
 */
package com.evsalia.slotmachine.kings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click, touch and ad listener, so each handler compares the source view or ad
 * against its fields to decide what to do.
 */
public class MainActivity extends Activity implements View.OnClickListener, View.OnTouchListener, AdListener
{
	private final static int PREFERENCES = Menu.FIRST;
	private final static int QUIT = Menu.FIRST + 1;
	private static final int MENU_MORE = Menu.FIRST + 2;
	/**
	 * Menu item ids; onOptionsItemSelected switches on these, so they must stay distinct.
	 */
	private static final int MENU_SOUND_ON = Menu.FIRST + 76;
	private static final int MENU_SOUND_OFF = Menu.FIRST + 77;
	private static final int RESET = Menu.FIRST + 3;
     
    Button btnBetOne = null;
	Button btnBetMax = null;
	Button btnSpin = null;
	Button btnSound = null;
	Button btnPayout = null;
	Button btnReset = null;

	/**
	 * Digit image slots; index 0 holds the ones digit, index 1 the tens, and so on.
	 */
	ImageView numPaidImages[] = new ImageView[5];
	ImageView numBetImages[] = new ImageView[2];
	ImageView numCreditImages[] = new ImageView[5];
	
	/**
	 * Visible cells of each reel; cell i shows reel slot pos+i, and cell 1 (the middle row) is the
	 * one calculate scores.
	 */
	ImageView firstImages[] = new ImageView[3];
	ImageView secondImages[] = new ImageView[3];
	ImageView thirdImages[] = new ImageView[3];

	/**
	 * Reel length; every reel position wraps modulo this value.
	 */
	public static final int ARRAY_COUNT = 100;
	
	/**
	 * Thresholds in milliseconds, compared with ticks times SPIN_TIME_INTERVAL to pick light or
	 * strong blur.
	 */
	public static final int SPIN_SPEED_UPGRADE_TIME_1 = 0;
	public static final int SPIN_SPEED_UPGRADE_TIME_2 = 2000;
	public static final int SPIN_TIME_INTERVAL = 200;
	
	/**
	 * Extra slots each reel travels after release before it stops, so reels settle one after
	 * another.
	 */
	public static final int SPIN_FIXING1_COUNT = 6;
	public static final int SPIN_FIXING2_COUNT = 10;
	public static final int SPIN_FIXING3_COUNT = 17;
	
	/**
	 * Symbol codes stored in the reel arrays; each code is also the row of image_res, so this
	 * order must match image_res.
	 */
	public static final int BAR_INDEX = 0;
	public static final int BELL_INDEX = 1;
	public static final int CHERRY_INDEX = 2;
	public static final int ORANGE_INDEX = 3;
	public static final int SEVEN_INDEX = 4;
	public static final int WATERMALON_INDEX = 5;
	
	public static final int BETONE_AMOUNT = 1;
	public static final int BETMAX_AMOUNT = 5;
	
	/**
	 * Reel contents, each entry a symbol code from 0 to 5.
	 */
	int firstObjectArray[] = new int[ARRAY_COUNT];
	int secondObjectArray[] = new int[ARRAY_COUNT];
	int thirdObjectArray[] = new int[ARRAY_COUNT];
	
	/**
	 * Indexed by digit value, so number_res[7] is the seven image.
	 */
	int number_res[] = {R.drawable.numzero, R.drawable.numone, R.drawable.numtwo, R.drawable.numthree, R.drawable.numfour,
	             R.drawable.numfive, R.drawable.numsix, R.drawable.numseven, R.drawable.numeight, R.drawable.numnine};
	
	int bar_res[] = {R.drawable.bar, R.drawable.bar_blur, R.drawable.bar_blur2};
	int bell_res[] = {R.drawable.bell,  R.drawable.bell_blur, R.drawable.bell_blur2};
	int cherry_res[] = {R.drawable.cherry, R.drawable.cherry_blur, R.drawable.cherry_blur2};
	int orange_res[] = {R.drawable.orange, R.drawable.orange_blur, R.drawable.orange_blur2};
	int seven_res[] = {R.drawable.seven, R.drawable.seven_blur, R.drawable.seven_blur2};
	int watermalon_res[] = {R.drawable.watermalon, R.drawable.watermalon_blur, R.drawable.watermalon_blur2};
	
	/**
	 * image_res[symbol][level]: level 0 sharp, 1 light blur, 2 strong blur.
	 */
	int image_res[][] = {bar_res, bell_res, cherry_res, orange_res, seven_res, watermalon_res};
	
	/**
	 * credit is already net of every spin started; bet is the standing bet, not yet deducted until
	 * a spin starts; paid holds winnings until payout.
	 */
	int credit = 0;
	int bet = 0;
	int paid = 0;
	
	/**
	 * Static, so the sound setting is shared by every instance of this activity in the process.
	 */
	static boolean isSound = true; 
	
	/**
	 * Index of the top visible slot of each reel.
	 */
	int firstObjectPos = 0;
	int secondObjectPos = 0;
	int thirdObjectPos = 0;
	
	/**
	 * Slow-down steps taken by each reel since release.
	 */
	int firstDegradePos = 0;
	int secondDegradePos = 0;
	int thirdDegradePos = 0;
	
	SlotMachineApplication app;
	GameInfo info;
	
	/**
	 * Non-null only while a spin runs; onSpinDown checks it so a new spin cannot start during one.
	 */
	Timer spinTimer = null;
	int spinClicked = 0;
	
	/**
	 * Looping spin sound, stopped and released by the timer's final tick; null when sound is off.
	 */
	MediaPlayer spinPlayer = null;
	
	private InterstitialAd interstitial;
	private AlertDialog paytableAlert;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Loads the persisted credit and paid before any counter is drawn.
        app = (SlotMachineApplication)getApplication();
        info = app.getInfo();
        credit = info.getCredit();
        paid = info.getPaid();
        app.updateInfo();

        {
        	// Built once here and reused by showPayTable.
        	AlertDialog.Builder payBuilder = new AlertDialog.Builder(this);
        	payBuilder.setTitle("Paytable");
            
            LayoutInflater factory = LayoutInflater.from(this);
            final View view = factory.inflate(R.layout.paytable, null);
            
            payBuilder.setNeutralButton("Close", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dlg, int which) {
					// Refers to the field, which is assigned below before the dialog can ever be
					// shown or clicked.
					paytableAlert.dismiss();
				}});
            
            payBuilder.setView(view);
            paytableAlert = payBuilder.create();
            paytableAlert.setCanceledOnTouchOutside(true);
        }
        
        btnBetOne = (Button)findViewById(R.id.btn_bet_one);
        btnBetMax = (Button)findViewById(R.id.btn_bet_max);
        btnSpin  = (Button)findViewById(R.id.btn_spin);
        btnPayout = (Button)findViewById(R.id.btn_payout);
        btnReset = (Button)findViewById(R.id.btn_reset);
        
        btnPayout.setOnClickListener(this);
        btnBetOne.setOnClickListener(this);
        btnBetMax.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        btnSpin.setOnTouchListener(this);
        
        numPaidImages[0] = (ImageView)findViewById(R.id.img_paid_0);
        numPaidImages[1] = (ImageView)findViewById(R.id.img_paid_1);
        numPaidImages[2] = (ImageView)findViewById(R.id.img_paid_2);
        numPaidImages[3] = (ImageView)findViewById(R.id.img_paid_3);
        numPaidImages[4] = (ImageView)findViewById(R.id.img_paid_4);
        
        numBetImages[0] = (ImageView)findViewById(R.id.img_bet_0);
        numBetImages[1] = (ImageView)findViewById(R.id.img_bet_1);
        
        numCreditImages[0] = (ImageView)findViewById(R.id.img_credits_0);
        numCreditImages[1] = (ImageView)findViewById(R.id.img_credits_1);
        numCreditImages[2] = (ImageView)findViewById(R.id.img_credits_2);
        numCreditImages[3] = (ImageView)findViewById(R.id.img_credits_3);
        numCreditImages[4] = (ImageView)findViewById(R.id.img_credits_4);
        
        firstImages[0] = (ImageView)findViewById(R.id.img_1_1);
        firstImages[1] = (ImageView)findViewById(R.id.img_1_2);
        firstImages[2] = (ImageView)findViewById(R.id.img_1_3);
        
        secondImages[0] = (ImageView)findViewById(R.id.img_2_1);
        secondImages[1] = (ImageView)findViewById(R.id.img_2_2);
        secondImages[2] = (ImageView)findViewById(R.id.img_2_3);
		
        thirdImages[0] = (ImageView)findViewById(R.id.img_3_1);
        thirdImages[1] = (ImageView)findViewById(R.id.img_3_2);
        thirdImages[2] = (ImageView)findViewById(R.id.img_3_3);
        
        // Fill the reels so that a symbol never repeats within two neighbouring slots (wrapping at the end)
        for (int i = 0; i < ARRAY_COUNT; i ++)
        {
        	// Any three consecutive slots, wrapping past the end, end up holding different
        	// symbols, so every visible window shows three distinct symbols; e.g. slot 98 must
        	// differ from slot 0 and slot 99 from slots 0 and 1. At most four symbols are excluded
        	// out of six, so each retry loop can always finish.
        	firstObjectArray[i] = (int)(Math.random() * 6);
        	secondObjectArray[i] = (int)(Math.random() * 6);
        	thirdObjectArray[i] = (int)(Math.random() * 6);
        	
        	if (i > 0)
        	{
        		if (i == 1)
        		{
        			while (firstObjectArray[i] == firstObjectArray[i - 1])
                	{
                		firstObjectArray[i] = (int)(Math.random() * 6);
                	}
        			
        			while(secondObjectArray[i] == secondObjectArray[i - 1])
        			{
        				secondObjectArray[i] = (int)(Math.random() * 6);
        			}
        			
        			while(thirdObjectArray[i] == thirdObjectArray[i - 1])
        			{
        				thirdObjectArray[i] = (int)(Math.random() * 6);
        			}
        		}
        		else if(i < ARRAY_COUNT - 1)
        		{
        			while (firstObjectArray[i] == firstObjectArray[i - 1] || firstObjectArray[i] == firstObjectArray[i - 2] ||
        					(i == ARRAY_COUNT - 2 && firstObjectArray[i] == firstObjectArray[0]))
                	{
        				firstObjectArray[i] = (int)(Math.random() * 6);
                	}
        			
        			while(secondObjectArray[i] == secondObjectArray[i - 1] || secondObjectArray[i] == secondObjectArray[i - 2] ||
        					(i == ARRAY_COUNT - 2 && secondObjectArray[i] == secondObjectArray[0]))
        			{
        				secondObjectArray[i] = (int)(Math.random() * 6);
        			}
        			
        			while(thirdObjectArray[i] == thirdObjectArray[i - 1] || thirdObjectArray[i] == thirdObjectArray[i - 2] ||
        					(i == ARRAY_COUNT - 2 && thirdObjectArray[i] == thirdObjectArray[0]))
        			{
        				thirdObjectArray[i] = (int)(Math.random() * 6);
        			}
        		}
        		else
        		{
        			while (firstObjectArray[i] == firstObjectArray[i - 1] || firstObjectArray[i] == firstObjectArray[i - 2] || 
        					firstObjectArray[i] == firstObjectArray[0] || firstObjectArray[i] == firstObjectArray[1])
                	{
        				firstObjectArray[i] = (int)(Math.random() * 6);
                	}
        			
        			while(secondObjectArray[i] == secondObjectArray[i - 1] || secondObjectArray[i] == secondObjectArray[i - 2] ||
        					secondObjectArray[i] == secondObjectArray[0] || secondObjectArray[i] == secondObjectArray[1])
        			{
        				secondObjectArray[i] = (int)(Math.random() * 6);
        			}
        			
        			while(thirdObjectArray[i] == thirdObjectArray[i - 1] || thirdObjectArray[i] == thirdObjectArray[i - 2] ||
        					thirdObjectArray[i] == thirdObjectArray[0] || thirdObjectArray[i] == thirdObjectArray[1])
        			{
        				thirdObjectArray[i] = (int)(Math.random() * 6);
        			}
        		}
        	}
        	
        }
        
        firstObjectPos = 0;
        secondObjectPos = 0;
        thirdObjectPos = 0;
        
        // Time 0 makes getImageRes pick sharp images for the first draw.
        refreshImages(0, true);
        
        setBet(bet);
        setPaid(paid);
        setCredit(credit);
        
        // Sets a 480x800 base, then passes the shorter display side first so a landscape report is
        // treated as portrait before the main layout is handed to iterateChild.
        ResolutionSet.fXpro = 1;
    	ResolutionSet.fYpro = 1;
    	ResolutionSet.nWidth = 480;
    	ResolutionSet.nHeight = 800;
    	ResolutionSet._instance = new ResolutionSet();
        
        WindowManager winManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    	
        Display display = winManager.getDefaultDisplay();
    	
    	int nWidth = display.getWidth();
		int nHeight = display.getHeight();
		
		if (nWidth > nHeight)
			ResolutionSet._instance.setResolution(nHeight, nWidth);
		else
			ResolutionSet._instance.setResolution(nWidth, nHeight);
		ResolutionSet._instance.iterateChild(findViewById(R.id.main_layout));
		
		// The ad is only requested here; onReceiveAd shows it once it arrives.
		interstitial = new InterstitialAd(this, getResources().getString(R.string.admob_id));
	    AdRequest adRequest = new AdRequest();
	    interstitial.loadAd(adRequest);
	    interstitial.setAdListener(this);
    }
    
    @Override
	public void onDismissScreen(Ad ad) {
		
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		
	}

	@Override
	public void onPresentScreen(Ad ad) {
		
	}

	@Override
	public void onReceiveAd(Ad ad) {
		Log.d("OK", "Received ad");
		
		// Shows only the latest interstitial; a request that arrives after calculate replaced the
		// field is ignored.
		if (ad == interstitial)
		{
			interstitial.show();
		}
	}
	
    @Override
	protected void onResume() {
		if (app != null)
		{
			app.updateInfo();
			// Reloads stored values and draws credit minus the standing bet, the same display
			// convention the bet handlers use.
			credit = info.getCredit();
			paid = info.getPaid();
			setCredit(credit - bet);
			setPaid(paid);
		}
		
		super.onResume();
	}

	public void showPayTable(View view)
    {
    	paytableAlert.show();
    }
    
    public void onBetOne (View v)
    {
    	int nPreBet = 0;
    	
    	// Cycles 1..5 and back to 1, e.g. bet 5 becomes 1 and bet 2 becomes 3; the new bet is
    	// applied only if credit covers it.
    	if (bet == BETMAX_AMOUNT)
    		nPreBet = BETONE_AMOUNT;
    	else
    		nPreBet = bet + 1;
    	
    	if (credit - nPreBet >= 0)
    	{
	    	bet = nPreBet;
	    	setBet(bet);
	    	setCredit(credit - bet);
	    	setPaid(paid);
    	}
    }
    
    public void onBetMax (View v)
    {
    	int nPreBet = 0;
    	
    	nPreBet = BETMAX_AMOUNT;
    	
    	// Falls back to all remaining credit, e.g. credit 3 gives bet 3; with credit 0 nothing
    	// changes.
    	if (credit - nPreBet < 0)
    		nPreBet = credit;
    	
    	if (nPreBet > 0)
    	{
	    	bet = nPreBet;
	    	setBet(bet);
	    	setCredit(credit - bet);
	    	setPaid(paid);
    	}
    }
    
    public void onSpinDown (View v)
    {
    	Log.d("app", "onSpinDown called");
    	// Requires a standing bet and no spin in progress.
    	if (bet > 0 && spinTimer == null)
    	{
    		// Betting and reset stay disabled until the timer's final tick re-enables them.
    		btnBetOne.setEnabled(false);
			btnBetMax.setEnabled(false);
			btnReset.setEnabled(false);
			
			spinPlayer = playSound(R.raw.spin, true);
	    	
			// Credit is deducted and saved before the outcome is known, so leaving mid-spin keeps
			// the deduction.
			credit -= bet;
			info.setCredit(credit);
			app.saveInfo();
			
	    	// Starting from 0 lets all three reels run until the button is released.
	    	spinClicked = 0;
	    	
	    	setBet(bet);
	    	setCredit(credit);
	    	
	    	startTimer();
    	}
    }
    
    public void onSpinUp (View v)
    {
    	Log.d("app", "onSpinUp called");
    	// One release moves spinClicked from 0 to 3, past every switch case and every slow-down
    	// threshold, so all reels begin slowing on the next tick. A release while idle is harmless
    	// because onSpinDown resets the counter.
    	spinClicked += 3;
    	
    }
    
    public void onSound (View v)
    {
    	// The flag flips first, so playSound sounds only when turning sound on; when turning off
    	// it returns null and plays nothing.
    	isSound = !isSound;
    	if (isSound)
    	{
    		playSound(R.raw.reset, false);
    	}
    	else
    	{
    		playSound(R.raw.reset, true);
    	}
    }
    
    public void xecho(String message)
    {
    	Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
    }
    
    public void onmSound()
    {
    	// Plays before flipping, so the sound is heard only when turning sound off; turning on
    	// plays nothing because isSound is still false.
    	if (isSound)
    	{
    		playSound(R.raw.reset, false);
    		isSound = false;
    	}
    	else
    	{
    		playSound(R.raw.reset, true);
    		isSound = true;
    	}
    }
    
    public void onPayout (View v)
    {
    	Log.d("app", "onPayout called");
    	
    	// Moves all winnings into credit, e.g. credit 10 and paid 40 become credit 50 and paid 0,
    	// then saves.
    	credit += paid;
    	paid = 0;
    	
    	info.setCredit(credit);
    	info.setPaid(paid);
    	
    	app.saveInfo();
    	setCredit(credit - bet);
    	setPaid(paid);
    }
    
    public void onReset (View v)
    {
    	
    	// Starting credit and paid come from info after init; the standing bet is cleared.
    	info.init();
    	
		credit = info.getCredit();
		bet = 0;
        paid = info.getPaid();
		app.saveInfo();
        
    	setCredit(credit - bet);
        setPaid(paid);
        setBet(bet);
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == btnSpin)
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				onSpinUp(v);
			}
			else if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (isSound)
				{
					// Only the press plays the click; the release only triggers the slow-down.
					playSound(R.raw.button, false);
				}
				
				onSpinDown(v);
			}
		}
		
		// Returning false leaves the touch unconsumed, so the button still handles its own pressed
		// state.
		return false;
	}

	@Override
	public void onClick(View v) {
		
		// Every click plays this sound; payout and reset add their own sound on top.
		playSound(R.raw.button, false);
		
		if (v == btnBetOne)
		{
			onBetOne(v);
		}
		else if (v == btnBetMax)
		{
			onBetMax(v);
		}
		else if (v == btnSound)
		{
			onSound(v);
		}
		else if (v == btnPayout)
		{
			playSound(R.raw.payout, false);
			onPayout(v);
		}
		else if (v == btnReset)
		{
			playSound(R.raw.reset, false);
			onReset(v);
		}
	}
    
	public void setPaid(int paid)
    {
    	// Five digit images cap the display at 99999. The value must not be negative, since a
    	// negative digit would index outside number_res.
    	if (paid > 99999)
    		paid = 99999;
    	
    	int paids[] = new int[5];
        boolean isNonZero = false;
        
        for (int i = 0 ; i < 5; i ++)
        {
        	// Splits least significant digit first, e.g. 1234 gives {4,3,2,1,0}.
        	paids[i] = paid % 10;
        	paid /= 10;
        }
        
        for (int i = 4; i >= 0; i --)
        {
        	// Both branches set the same digit image, so leading zeros are drawn.
        	if (isNonZero || paids[i] != 0)
        	{
        		numPaidImages[i].setImageResource(number_res[paids[i]]);
        		isNonZero = true;
        	}
        	else
        	{
        		numPaidImages[i].setImageResource((number_res[paids[i]]));
        	}
        }
    }
    
    public void setBet(int bet)
    {
    	int bets[] = new int[2];
        boolean isNonZero = false;
        
        for (int i = 0 ; i < 2; i ++)
        {
        	// Only two digits are kept, so values above 99 lose their higher digits.
        	bets[i] = bet % 10;
        	bet /= 10;
        }
        
        for (int i = 1; i >= 0; i --)
        {
        	if (isNonZero || bets[i] != 0)
        	{
        		numBetImages[i].setImageResource(number_res[bets[i]]);
        		isNonZero = true;
        	}
        	else
        	{
        		numBetImages[i].setImageResource((number_res[bets[i]]));
        	}
        }
    }
    
    public void setCredit(int credit)
    {
    	// Same five-digit layout and cap as setPaid.
    	if (credit > 99999)
    		credit = 99999;
    	
    	int credits[] = new int[5];
        boolean isNonZero = false;
        
        for (int i = 0 ; i < 5; i ++)
        {
        	credits[i] = credit % 10;
        	credit /= 10;
        }
        
        for (int i = 4; i >= 0; i --)
        {
        	if (isNonZero || credits[i] != 0)
        	{
        		numCreditImages[i].setImageResource(number_res[credits[i]]);
        		isNonZero = true;
        	}
        	else
        	{
        		numCreditImages[i].setImageResource((number_res[credits[i]]));
        	}
        }
    }
    
	public void startTimer ()
	{
		// Slow-down counters restart at 0 so every reel travels its full extra distance again.
		firstDegradePos = 0;
		secondDegradePos = 0;
		thirdDegradePos = 0;
		
		spinTimer = new Timer();
    	
    	// First tick runs immediately, then every SPIN_TIME_INTERVAL ms on the timer's thread; the
    	// views are touched only through runOnUiThread.
    	spinTimer.schedule(new TimerTask() {

			// Counts active ticks; times SPIN_TIME_INTERVAL it is the elapsed time used for blur.
			int time = 0;
			
			@Override
			public void run() {
				
				// Runs until the button has been released and the third reel, the one with the
				// longest slow-down, has finished.
				if (spinClicked < 3 || thirdDegradePos < SPIN_FIXING3_COUNT)
				{
					time ++;
					
					// reels not yet stopped keep advancing (intentional fall-through)
					switch (spinClicked)
					{
					// With spinClicked at 3 or more no case matches, so released reels move only
					// through the slow-down steps below.
					case 0:
						firstObjectPos = (firstObjectPos + 1) % ARRAY_COUNT;
					case 1:
						secondObjectPos = (secondObjectPos + 1) % ARRAY_COUNT;
					case 2:
						thirdObjectPos = (thirdObjectPos + 1) % ARRAY_COUNT;
						break;
					default:
						break;
					}
					
					// degrade pos
					if (spinClicked > 0 && firstDegradePos < MainActivity.SPIN_FIXING1_COUNT)
					{
						// With counts 6, 10 and 17, the first reel settles 6 ticks after release,
						// the second after 10 and the third after 17.
						firstDegradePos ++;
						firstObjectPos = (firstObjectPos + 1) % ARRAY_COUNT;
					}
					
					if (spinClicked > 1 && secondDegradePos < MainActivity.SPIN_FIXING2_COUNT)
					{
						secondDegradePos ++;
						secondObjectPos = (secondObjectPos + 1) % ARRAY_COUNT;
					}
					
					if (spinClicked > 2 && thirdDegradePos < MainActivity.SPIN_FIXING3_COUNT)
					{
						thirdDegradePos ++;
						thirdObjectPos = (thirdObjectPos + 1) % ARRAY_COUNT;
					}
				}
				else
				{
					// Stops both task and timer; clearing the field lets the next onSpinDown start
					// a spin.
					cancel();
					spinTimer.cancel();
					
					spinTimer = null;
					
					// calculate is posted before this tick's refresh below, so the two run on the
					// UI thread in that order.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							
							if (spinPlayer != null)
							{
								spinPlayer.stop();
								spinPlayer.release();
							}
							
							btnBetOne.setEnabled(true);
							btnBetMax.setEnabled(true);
							btnReset.setEnabled(true);
							
							calculate();
						}
					});
				}
		    	
				// Posted on every tick, the final one included, so the stopped reels are redrawn
				// with sharp images.
				runOnUiThread(new Runnable ()
				{
					@Override
					public void run() {
						
						refreshImages(time * SPIN_TIME_INTERVAL, true);
					}
				});
			}
    	}, 0, SPIN_TIME_INTERVAL);
	}
	
	public void refreshImages(int time, boolean start)
	{
		for (int i = 0; i < 3; i ++)
		{
			// Wraps past the end, e.g. position 99 shows slots 99, 0 and 1.
			firstImages[i].setImageResource(getImageRes((firstObjectPos + i) % ARRAY_COUNT, 0, time, start));
			secondImages[i].setImageResource(getImageRes((secondObjectPos + i) % ARRAY_COUNT, 1, time, start));
			thirdImages[i].setImageResource(getImageRes((thirdObjectPos + i) % ARRAY_COUNT, 2, time, start));
		}
	}
	
	public int getImageRes(int pos, int which, int time, boolean start)
	{
		int res = 0;
		boolean fixed = false;
		boolean fixing = false;
		int objectArray[] = null;
		
		// A released reel counts as settled unless its slow-down is still running, which the
		// switch below checks.
		if (which < spinClicked)
		{
			fixed = true;
		}
		
		switch(which)
		{
		case 0:
			objectArray = firstObjectArray;
			
			// Mid slow-down (between 1 and its count minus 1) the reel shows light blur.
			if (firstDegradePos > 0 && firstDegradePos < SPIN_FIXING1_COUNT)
			{
				fixing = true;
				fixed = false;
			}
			break;
		case 1:
			objectArray = secondObjectArray;
			
			if (secondDegradePos > 0 && secondDegradePos < SPIN_FIXING2_COUNT)
			{
				fixing = true;
				fixed = false;
			}
			break;
		case 2:
			objectArray = thirdObjectArray;
			
			if (thirdDegradePos > 0 && thirdDegradePos < SPIN_FIXING3_COUNT)
			{
				fixing = true;
				fixed = false;
			}
			break;
		}
		
		int imageKind = objectArray[pos];
		
		// 0: sharp image, 1: light blur, 2: strong blur
		if (start)
		{
			// For a moving reel, tick 5 (1000 ms) gives light blur and tick 12 (2400 ms) strong
			// blur; time 0 or a settled reel gives the sharp image.
			if (time > 0 && !fixed)
			{
				if ((time < MainActivity.SPIN_SPEED_UPGRADE_TIME_2 && time > MainActivity.SPIN_SPEED_UPGRADE_TIME_1) || fixing)
				{
					res = image_res[imageKind][1];
				}
				else if (time >= MainActivity.SPIN_SPEED_UPGRADE_TIME_2)
				{
					res = image_res[imageKind][2];
				}
			}
			else
			{
				res = image_res[imageKind][0];
			}
		}
		
		// With start false no image is chosen and 0 is returned.
		return res;
	}
	
	public void calculate()
	{
		// Scores the middle row, one slot below each top position.
		int firstPos = (firstObjectPos + 1) % ARRAY_COUNT;
		int secondPos = (secondObjectPos + 1) % ARRAY_COUNT;
		int thirdPos = (thirdObjectPos + 1) % ARRAY_COUNT;
		
		int first = firstObjectArray[firstPos];
		int second = secondObjectArray[secondPos];
		int third = thirdObjectArray[thirdPos];
		
		int get = 0;
		
		// Three of a kind pay bet times 40, 30, 25, 20, 15 or 10 for seven, bar, watermelon, bell,
		// orange and cherry; e.g. bet 5 with three sevens pays 200.
		if (first == second && second == third)
		{
			if (first == SEVEN_INDEX)
			{
				get = bet * 40;
				
				playSound(R.raw.jackpot, false);
				
				// Each triple win requests a fresh interstitial, which replaces the field and is
				// shown by onReceiveAd.
				interstitial = new InterstitialAd(this, getResources().getString(R.string.admob_id));
			    AdRequest adRequest = new AdRequest();
			    interstitial.loadAd(adRequest);
			    interstitial.setAdListener(this);
			}
			
			if (first == BAR_INDEX)
			{
				get = bet * 30;
				
				playSound(R.raw.jackpot, false);
				
				interstitial = new InterstitialAd(this, getResources().getString(R.string.admob_id));
			    AdRequest adRequest = new AdRequest();
			    interstitial.loadAd(adRequest);
			    interstitial.setAdListener(this);
			}
			
			if (first == WATERMALON_INDEX)
			{
				get = bet * 25;
				
				playSound(R.raw.jackpot, false);
				
				interstitial = new InterstitialAd(this, getResources().getString(R.string.admob_id));
			    AdRequest adRequest = new AdRequest();
			    interstitial.loadAd(adRequest);
			    interstitial.setAdListener(this);
			}
			
			if (first == BELL_INDEX)
			{
				get = bet * 20;
				
				playSound(R.raw.jackpot, false);
				
				interstitial = new InterstitialAd(this, getResources().getString(R.string.admob_id));
			    AdRequest adRequest = new AdRequest();
			    interstitial.loadAd(adRequest);
			    interstitial.setAdListener(this);
			}
			
			if (first == ORANGE_INDEX)
			{
				get = bet * 15;
				
				playSound(R.raw.jackpot, false);
				
				interstitial = new InterstitialAd(this, getResources().getString(R.string.admob_id));
			    AdRequest adRequest = new AdRequest();
			    interstitial.loadAd(adRequest);
			    interstitial.setAdListener(this);
			}
			
			if (first == CHERRY_INDEX)
			{
				get = bet * 10;
				
				playSound(R.raw.jackpot, false);
				
				interstitial = new InterstitialAd(this, getResources().getString(R.string.admob_id));
			    AdRequest adRequest = new AdRequest();
			    interstitial.loadAd(adRequest);
			    interstitial.setAdListener(this);
			}
		}
		else if (first == second || second == third)
		{
			// Pays five times bet only when the middle symbol is a cherry matching a neighbour; a
			// match of first and third alone falls to the last branch.
			if ((second == CHERRY_INDEX))
			{
				get = bet * 5;
				playSound(R.raw.win, false);
			}
		}
		else
		{
			if (first == CHERRY_INDEX || second == CHERRY_INDEX || third == CHERRY_INDEX)
			{
				// With no adjacent match, any cherry in the row pays twice the bet.
				get = bet * 2;
				
				playSound(R.raw.win, false);
			}
		}
		
		// Winnings go into paid only; credit was already reduced when the spin started.
		paid += get;
		
		info.setCredit(credit);
		info.setPaid(paid);
		app.saveInfo();
		
		// Shrinks the standing bet to what remains, so the displayed credit minus bet never goes
		// negative.
		if (bet > credit)
			bet = credit;
		
		setBet(bet);
		setCredit(credit - bet);
		setPaid(paid);
	}
	
	/**
	 * A player is created only while sound is on, and released on completion; otherwise the caller
	 * receives null.
	 */
	public MediaPlayer playSound(int res, boolean looping)
	{
		MediaPlayer mp = null;
		
		if (isSound)
		{
			mp = MediaPlayer.create(this, res);
			mp.seekTo(0);
	    	mp.start();
	    	// A looping player never completes, so it is not released by this listener; the spin
	    	// player is released by the timer's final tick.
	    	mp.setLooping(looping); // Set looping 
	    	mp.setOnCompletionListener( 
	    	new MediaPlayer.OnCompletionListener() {
	    	    public void onCompletion(MediaPlayer mp) { 
	    	        mp.release(); 
	    	    } 
	    	 });
		}
        
        return mp;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		menu.add(0, MENU_MORE, 0, "More Games");
		menu.add(0, MENU_SOUND_ON, 0, "Sound On").setIcon(R.drawable.icm_sounds_on);
		menu.add(0, MENU_SOUND_OFF, 0, "Sound Off").setIcon(R.drawable.icm_sounds_on);
		menu.add(0, RESET, 0, "Reset");
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Only the item that changes the current state is visible: Sound On while sound is off,
		// Sound Off while it is on.
		menu.findItem(MENU_SOUND_ON).setVisible(!getSoundOn());
		menu.findItem(MENU_SOUND_OFF).setVisible(getSoundOn());
		return true;
	}
	
	public static synchronized boolean getSoundOn() {
		return isSound;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		
		Intent intent = null;
		
		switch (item.getItemId()) {
		case QUIT:
			finish();
			System.exit(0);
			break;
		case MENU_MORE:
			intent = new Intent(Intent.ACTION_VIEW);
		    // Opens the market address from resources in whatever app handles ACTION_VIEW.
		    intent.setData(Uri.parse(getResources().getString(R.string.market_url)));
		    startActivity(intent);
		    break;
		case MENU_SOUND_ON:
			// Both items toggle through onmSound; menu visibility decides which one the player
			// sees.
			onmSound();
			break;
		case MENU_SOUND_OFF:
			onmSound();
			break;
		case RESET:
			// Same steps as onReset, without the reset sound.
			info.init();
			
			credit = info.getCredit();
			bet = 0;
	        paid = info.getPaid();
			app.saveInfo();
			
	    	setCredit(credit - bet);
	        setPaid(paid);
	        setBet(bet);
			
			break;
		}
		return true;
	}
}
