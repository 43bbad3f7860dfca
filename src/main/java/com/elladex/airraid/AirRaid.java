/*
 * Hosts the Unity game and gives it java* entry points that each post a Message to a static
 * Handler, so the actual work runs in handleMessage on the thread that created it in onCreate.
 * Notifications are scheduled as AlarmManager broadcasts whose PendingIntents are kept in
 * senderList so one cancel can remove them all. Clipboard text and billing results go back to the
 * game through UnityPlayer.UnitySendMessage, with fields joined by "` ". Billing needs
 * javaInAppInfo first: it stores the user id as developer payload, sets up IabHelper on first use,
 * then queries inventory. javaInAppPurchase relies on that setup having created mHelper.
 */
package com.elladex.airraid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elladex.airraid.util.IabHelper;
import com.elladex.airraid.util.IabResult;
import com.elladex.airraid.util.Inventory;
import com.elladex.airraid.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

public class AirRaid extends UnityPlayerActivity 
{
	/**
	 * Created in onCreate; every java* method posts to it, so they must only be called after the
	 * activity is created.
	 */
	public static Handler handler;
	public static AlarmManager alarmManager;
	/**
	 * Scheduled alarms in order; its size is the next request code, and cancelNotification empties
	 * it so codes start again at 0.
	 */
	public static ArrayList<PendingIntent> senderList;
	public static ClipboardManager clipboardManager;
	/**
	 * Written on the main thread, from the set message and by getClipboard. It holds the text to
	 * set, or the last value read.
	 */
	public static String clipboard_message = "init_clip";
	 
	/**
	 * Message.what codes that handleMessage uses to route each java* call; a message with any
	 * other code is ignored.
	 */
	private static final int TAG_NOTIFICATION = 1;
	private static final int TAG_CANCEL_NOTIFICATION = 2;
	private static final int TAG_SET_CLIPBOARD = 3;
	private static final int TAG_GET_CLIPBOARD= 4;
	private static final int TAG_OPEN_URL = 5;
	private static final int TAG_IN_APP_INFO = 6;
	private static final int TAG_IN_APP_PURCHASE = 7;
	private static final int TAG_LINK_PLAY_STORE = 8;

	
    /**
     * In-app billing
     */
    static final String TAG = "AirRaid In app";
    /**
     * Request code for the purchase screen; onActivityResult hands results to mHelper, which
     * recognises its own request.
     */
    static final int RC_REQUEST = 10001;	
    
    /**
     * The index into this array is the item number the game passes to javaInAppPurchase, and
     * prices are reported in this order.
     */
    static final String[] SKU_CREDITS = {		
    	"com.elladex.airraid.medal0", "com.elladex.airraid.medal1", 
    	"com.elladex.airraid.medal2", "com.elladex.airraid.medal3",
    	"com.elladex.airraid.medal4"
    };
    private IabHelper mHelper = null;
    /**
     * Empty until requestInAppInfo stores the user id; it is attached to new purchases and
     * compared in verifyDeveloperPayload.
     */
    private String developer_payload="";
    /**
     * Name of the game object that receives every billing callback.
     */
    private final String InAppObjName = "InAppVC";
    
	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);				
    	Point size = new Point();
        // getRealSize includes the system bars, so the ratio uses the full screen.
        getWindowManager().getDefaultDisplay().getRealSize(size);
        int width = size.x;
        int height = size.y;
        
        // Limit the Unity view to a 1.8 aspect ratio, centered on a black background
        if( (float)width/height > 1.8f )
        {
        	width = (int) ( height * 1.8f );
    		ViewGroup view_group = findViewById(android.R.id.content);
			view_group.setBackgroundColor(Color.BLACK);
			// The cast assumes the content view's first child is a FrameLayout.
			FrameLayout layout = (FrameLayout)view_group.getChildAt(0);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
			
			layout.setLayoutParams(params);
		}			
        
        // Alarm request codes come from this list's size, so it outlives a create to keep them distinct.
        if (senderList == null) senderList = new ArrayList<PendingIntent>();					
		alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
					
	    initHandler();			
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        
    	// dispose is called only when billing was set up, and the field is cleared so late billing
    	// callbacks see null and report failure.
    	if (mHelper != null) 
    	{
    		mHelper.dispose();
    		mHelper = null;
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {        
    	// Pass on the activity result to the helper for handling
    	if (mHelper == null) return;
    	
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) 
        {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }	
	
	private void initHandler()
	{
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if ( msg.what == TAG_NOTIFICATION )
				{
					// arg1 carries the delay in seconds; obj carries the text.
					postNotification(msg.obj.toString(),msg.arg1);					
				}
				else if( msg.what == TAG_CANCEL_NOTIFICATION )
				{
					cancelNotification();
				}				
				else if ( msg.what == TAG_SET_CLIPBOARD )
				{
					clipboard_message = (String)msg.obj;
					setClipboard();					
				}
				else if ( msg.what == TAG_GET_CLIPBOARD )
				{
					getClipboard();
				}
				else if ( msg.what == TAG_OPEN_URL)
				{
					openURL(msg.obj.toString());
				}
				else if ( msg.what == TAG_LINK_PLAY_STORE)
				{
					linkPlayStore(msg.obj.toString());
				}
				else if ( msg.what == TAG_IN_APP_INFO)
				{
					requestInAppInfo(msg.obj.toString());
				}
				else if ( msg.what == TAG_IN_APP_PURCHASE)
				{
					buyItem(msg.arg1);
				}
			}
		};	
	}
	
	public void javaPostNotification(String msg,int interval)
	{		
		Message message= Message.obtain(handler, TAG_NOTIFICATION,interval,0,msg);
		handler.sendMessage(message);						
	}
	
	private void postNotification(String msg,int interval)
	{
		Intent intent = new Intent(this, AlarmReceive.class);
		intent.putExtra("msg", msg);

		// Intents that differ only in extras count as equal, so each alarm gets its own request
		// code. A code used before a cancel gets the new text.
		final PendingIntent sender = PendingIntent.getBroadcast(this, senderList.size(), intent,PendingIntent.FLAG_UPDATE_CURRENT);		
        senderList.add(sender);
        // Multiplying by 1000L keeps the sum in long; 3600 seconds gives a trigger 3,600,000 ms
        // from now.
        final long noti_time = System.currentTimeMillis()+interval*1000L;

		// RTC does not wake the device; an alarm due while it sleeps is delivered when it next
		// wakes.
		alarmManager.set(AlarmManager.RTC, noti_time, sender);
	}
	
	public void javaCancelNotification()
	{	
		handler.sendEmptyMessage(TAG_CANCEL_NOTIFICATION);					
	}
	
	private void cancelNotification()
	{		
		// Each alarm is cancelled through its own PendingIntent before the list is cleared.
		for( int loop = senderList.size() - 1; loop>= 0; --loop)
		{
			alarmManager.cancel(senderList.get(loop));
		}
		senderList.clear();		
	}
	
	public void javaSetClipboard(String s)
	{		
		// The text goes in the message, so a get still queued cannot overwrite it.
		Message message= Message.obtain(handler, TAG_SET_CLIPBOARD,s);
		handler.sendMessage(message);		
	}
	
	private void setClipboard()
	{
		clipboardManager.setPrimaryClip(ClipData.newPlainText("message", clipboard_message));
		
		// Reading the clipboard back sends the stored text to the game, so a set is confirmed
		// through unitySetClipboard like a get.
		getClipboard();
	}
	
	public void javaGetClipboard()
	{	
		handler.sendEmptyMessage(TAG_GET_CLIPBOARD);		
	}
	
	private void getClipboard()
	{	
	  // An empty clipboard, or a first item with no text, is reported to the game as "".
	  if (clipboardManager.hasPrimaryClip())					
	  {
		  if(clipboardManager.getPrimaryClip().getItemCount()>0 && clipboardManager.getPrimaryClip().getItemAt(0).getText()!=null)
		  {
		  	clipboard_message=clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
		  }
		  else
		  {	  
			clipboard_message="";
		  }
	   }
	   else
	   {
		   clipboard_message = "";
	   }
	  
	  UnityPlayer.UnitySendMessage("_GameManager", "unitySetClipboard", clipboard_message);					
	}
	
	public void javaOpenURL(String url)
	{
		Message message= Message.obtain(handler, TAG_OPEN_URL,url);
		handler.sendMessage(message);					
	}
	
	private void openURL(String url)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		try
		{
			startActivity(i);
		}
		catch (ActivityNotFoundException anfe)
		{
			// No app opens the link: the game goes on.
		}
	}
	
	public void javaLinkPlayStore(String url)
	{
		Message message= Message.obtain(handler, TAG_LINK_PLAY_STORE,url);
		handler.sendMessage(message);					
	}
	
	private void linkPlayStore(String url)
	{
	    try 
	    {	    	
	        // The argument is an app id; the market scheme opens the store app, and if no app
	        // handles it the web page is opened instead.
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url)));	        
	    }
	    catch (ActivityNotFoundException anfe) 
	    {
	        openURL("http://play.google.com/store/apps/details?id=" + url);	        
	    } 		
	}
	
	private void initBilling() 
	{        
		String base64pkey = "YOUR_BASE64_PUBLIC_KEY";		
		
		mHelper = new IabHelper(this, base64pkey);
        mHelper.enableDebugLogging(false);
		// Setup finishes asynchronously; on success the inventory query runs exactly as
		// requestInAppInfo would run it.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			@Override
			public void onIabSetupFinished(IabResult result) 
			{
		        if (!result.isSuccess()) 
		        { 
		        	unityInAppInfoFail();		        	
		            return;
		        }
		        
		        if (mHelper == null) 
		        {
		        	unityInAppInfoFail();
		        }
		        else
		        {
		        	ArrayList<String> skuList = new ArrayList<String> ();
		        	for(int i=0; i<SKU_CREDITS.length; i++)
					{
		        		skuList.add(SKU_CREDITS[i]);
		        	}		        		         
		        	mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);										
		        }
			}
		});				
	}
	
	/**
	 * Reports failure if any listed item lacks details. Otherwise, when an owned purchase carries
	 * the current payload, it is consumed and the method returns without reporting prices; the
	 * consume callback reports that purchase instead, so the game has to ask again for prices. For
	 * example, an owned medal2 with a matching payload triggers consumeAsync and
	 * unityInAppPurchase, but no unityInAppInfo.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		@Override
	    public void onQueryInventoryFinished(IabResult result,
	                                         Inventory inventory) 
	    {		 
			if (mHelper == null) 
			{
				unityInAppInfoFail();				
			}
	        // Is it a failure?
	        else if ( result.isFailure()) 
	        {
				unityInAppInfoFail();
	            return;
	        }	 
	        else
	        {
	        	boolean isInfoEmpty = false;
		        for(int i = 0; i < SKU_CREDITS.length; i++)
		        {
		        	if( inventory.getSkuDetails(SKU_CREDITS[i]) == null )
		        	{
		        		isInfoEmpty = true;
		        		break;
		        	}
		        }
		        
		        if ( isInfoEmpty )
		        {
		        	unityInAppInfoFail();
		        }	        			        	        
		        else
		        {
		        	// Consume a pending owned purchase before reporting prices
		        	for(int i=0; i<SKU_CREDITS.length; i++)
					{
		        		Purchase purchase = inventory.getPurchase(SKU_CREDITS[i]);
						// Owned purchases whose payload differs are skipped and stay owned; only
						// the first match is consumed per query.
						if( (purchase != null) && verifyDeveloperPayload(purchase))  
						{  
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);						
				            return;
			            }   
					}
		        	
					unityInAppInfo(inventory);
		        }
	        }
						
	    }
	};

	/**
	 * Exact comparison against the payload stored by the latest requestInAppInfo.
	 */
	boolean verifyDeveloperPayload(Purchase p) 
	{
		String payload = p.getDeveloperPayload();
	
		if(payload.equals(developer_payload))
			return true;
		else
			return false;	
	}	
	
	public void javaInAppInfo(String userid)
	{
		Message message= Message.obtain(handler, TAG_IN_APP_INFO,userid);
		handler.sendMessage(message);					
	}
	
	private void requestInAppInfo(String userid)
	{		
		// Stored before any query so that pending purchases are checked against this user.
		developer_payload = userid;
		
		if( mHelper != null )
		{
	    	ArrayList<String> skuList = new ArrayList<String> ();
	    	
	    	for(int i=0; i<SKU_CREDITS.length; i++)
			{
	    		skuList.add(SKU_CREDITS[i]);			    		
	    	}			    		
			      	
	    	mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);	    						    	
		}
		else
		{
			// First request only sets billing up; the inventory is queried once setup succeeds.
			initBilling();			        
		}				
	}
	
	public void javaInAppPurchase(int item)
	{
		Message message= Message.obtain(handler, TAG_IN_APP_PURCHASE,item,0);
		handler.sendMessage(message);					
	}	
	
	/**
	 * item must be 0 to 4, and mHelper must already exist from an earlier javaInAppInfo.
	 */
	private void buyItem(int item)
	{
		// launch the purchase UI flow.
		mHelper.launchPurchaseFlow(this,
			SKU_CREDITS[item], RC_REQUEST,
			mPurchaseFinishedListener, developer_payload);		
	}
	
	private void unityInAppInfo(Inventory inventory)
	{
		// The result is "0" followed by five "` "-prefixed prices, such as "0` p0` p1` p2` p3` p4"
		// for the five items in order.
		StringBuilder str = new StringBuilder("0");
		
		for(int i=0; i<SKU_CREDITS.length; i++)
		{
			str.append("` ");
			str.append(inventory.getSkuDetails(SKU_CREDITS[i]).getPrice());			    		
		}					
        
        UnityPlayer.UnitySendMessage(InAppObjName, "unityInAppInfo", str.toString());        
	}
	
	private void unityInAppInfoFail()
	{
		UnityPlayer.UnitySendMessage(InAppObjName, "unityInAppInfoFail", "");				
	}	

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{		
			if (mHelper == null) 
			{
				unityInAppPurchaseFail();
			}
			else if (result.isFailure()) 
			{				
				unityInAppPurchaseFail();
				return;
			}			
			else if ( verifyDeveloperPayload(purchase))  
			{	
				// A verified purchase whose SKU is not listed is neither consumed nor reported to
				// the game.
				boolean correct_item = false;
				
				for(int i=0; i<SKU_CREDITS.length; i++)
				{
					if( purchase.getSku().equals( SKU_CREDITS[i] ) )
					{						
						correct_item = true;
						break;
					}
				}				
				if( correct_item )
				{
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);									
				}
				
				return;
			}
			else
			{
				unityInAppPurchaseFail();
			}	
		}
	};  
	
	/**
	 * Only a successful consume reports the purchase, so the game gets the item after the store
	 * has cleared ownership.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
    {
        public void onConsumeFinished(Purchase purchase, IabResult result) 
        {                   	
			if (mHelper == null) 
			{
				unityInAppPurchaseFail();
	            return;
	        }
            
            if (result.isSuccess()) 
            {                
                unityInAppPurchase(purchase.getSignature(), purchase.getOriginalJson(), purchase.getDeveloperPayload() );
            	
            }
            else
            {            	
            	unityInAppPurchaseFail();
            }
        }
    };		
    
	private void unityInAppPurchase(String signature, String originalJson, String developerPayload)
	{				
		// For example, signature "s", JSON "{...}" and payload "u" become "s` {...}` u".
		String str = String.format("%s` %s` %s", signature, originalJson, developerPayload);	
		
        UnityPlayer.UnitySendMessage(InAppObjName,"unityInAppPurchase", str );             
	}
	
	private void unityInAppPurchaseFail()
	{	    	
        UnityPlayer.UnitySendMessage(InAppObjName, "unityInAppPurchaseFail", "" );        
	}
}
