package com.jalsatec.camera.managers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.jalsatec.R;
import com.jalsatec.camera.ClickActivity;
import com.jalsatec.main.SPLApplication;

//create notification class
public class NotificationManager {
	
	//notification id
	int m_id = 1;
	
	//for shared
	static NotificationManager m_shared = null;
	public static NotificationManager shared() {
		if (m_shared != null) return m_shared;
		m_shared = new NotificationManager();
		return m_shared;
	}
	
	//channel
	private static final String CHANNEL_ID = "001";
    private static final String CHANNEL_ID1 = "002";
	
	//builder
    NotificationCompat.Builder m_builder = null;
    float m_duration = 0.0f;
    
    
    //add channel
    private static int m_channel = 0;
    private int m_channelNumber;
    public NotificationManager(){
    	// Each new instance takes the next number from a static counter, giving each its own
    	// channel and notification id.
    	m_channelNumber = m_channel;
    	m_channel ++;
    	
    }
    
    public int getChannelNumber(){
		return m_channelNumber;
	}
    
	
	//show notification
	public void startVideoEncoding(float duration){
		String CHANNEL = Integer.toString(m_channelNumber)+"-"+CHANNEL_ID;
		m_duration = duration;
		// Notification id equals the instance number, so progress and final notices replace each
		// other in place.
		m_id = m_channelNumber;
		
		//Get an instance of NotificationManager//
		Context context = SPLApplication.getAppContext();
		android.app.NotificationManager mNotificationManager =
		   (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		  
		// Android 8.0 or newer
		if (Build.VERSION.SDK_INT >= 26)
		{
		  // Check if the notification channel already exists
		  if (mNotificationManager.getNotificationChannel(CHANNEL) == null)
		  {
		    // Create the channel
		    String name = "SPL_LAB_Notify";
		    int importance = android.app.NotificationManager.IMPORTANCE_LOW;
		    NotificationChannel channel = new NotificationChannel(CHANNEL, name, importance);
		    channel.setLightColor(Color.RED);
		    channel.enableVibration(false);
		    mNotificationManager.createNotificationChannel(channel);
		  }
		  m_builder = new NotificationCompat.Builder(context, CHANNEL);
		}
		// Android 7.1 or older
		else
		{
			m_builder = new NotificationCompat.Builder(context);
		}
		
		  
		// Set the notification parameters
		m_builder.setContentTitle("The video file is encoding...")
		.setContentText("Encode in progress")
		.setSmallIcon(R.drawable.icon);
		
		
		
		//progress
		m_builder.setProgress(100, 0, true);

		
		// Display the notification
		mNotificationManager.notify(m_id, m_builder.build());
	}
	
	//for reset notification
	public void stopVideoEncoding(String video_file){
		String CHANNEL = Integer.toString(m_channelNumber)+"-"+CHANNEL_ID1;
		android.app.NotificationManager mNotificationManager =(android.app.NotificationManager)SPLApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Context context = SPLApplication.getAppContext();

		NotificationCompat.Builder builder;
		if (Build.VERSION.SDK_INT >= 26)
		{
		  //check if channel exists
		  if (mNotificationManager.getNotificationChannel(CHANNEL) == null)
		  {
			    //create channel
			    String name = "SPL_LAB_Notify_End";
			    int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
			    NotificationChannel channel = new NotificationChannel(CHANNEL, name, importance);
			    channel.setLightColor(Color.GREEN);
			    channel.enableVibration(true);
			    mNotificationManager.createNotificationChannel(channel);
		  }
			    builder = new NotificationCompat.Builder(context,CHANNEL);
		}
		else {
			builder = new NotificationCompat.Builder(context);
		}

	    builder.setAutoCancel(false)
        .setDefaults(Notification.DEFAULT_ALL)
        .setWhen(System.currentTimeMillis())
        .setSmallIcon(R.drawable.icon)
        .setTicker("The video file has been encoded")
        .setContentTitle("The video file has been encoded")
        .setContentText("You can find the one in The Gallery!")
        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
        .setContentInfo("Info");


     Intent notificationIntent = new Intent(context, ClickActivity.class);
     notificationIntent.putExtra("filename", video_file);
     notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

     // Request code is the notification id, so each instance keeps its own pending intent; a
     // later video on the same id updates its file name.
     PendingIntent contentIntent = PendingIntent.getActivity(context, m_id, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

     builder.setContentIntent(contentIntent);

     mNotificationManager.notify(m_id, builder.build());
	}
	
	//set time
	public void setVideoEncodingTime(String time){
		// Expects text like hh:mm:ss.ff; a string without a period is skipped.
		String[] timeParts = time.split("\\."); // Split the time string by the period character
        int partsCount = timeParts.length;

        if (partsCount > 1) {
            String mainTime = timeParts[0];
            String milliseconds = timeParts[1];

            String[] mainTimeParts = mainTime.split(":"); // Split the main time string by the colon character

            if (mainTimeParts.length == 3) {
                int hours = Integer.parseInt(mainTimeParts[0]);
                int minutes = Integer.parseInt(mainTimeParts[1]);
                int seconds = Integer.parseInt(mainTimeParts[2]);

                float totalSeconds = hours * 3600 + minutes * 60 + seconds;

                // Add the fractional part to the total seconds
                totalSeconds += Integer.parseInt(milliseconds) / 100.0f;
                setProgress(totalSeconds);
            }
        }
	}
    
    void setProgress(float time){
    	//context
    	android.app.NotificationManager mNotificationManager =(android.app.NotificationManager)SPLApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	//set progress
    	int progress = (int)((time/m_duration)*100.0f);
    	// m_builder is only set by startVideoEncoding, which must run first.
    	m_builder.setProgress(100, progress, false);
    	
    	// Issues the notification
    	mNotificationManager.notify(m_id, m_builder.build());
    }
	
}
