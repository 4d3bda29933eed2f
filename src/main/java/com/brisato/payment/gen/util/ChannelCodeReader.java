/*
 * Looks for a five-character channel code that starts with 'N', first in a text file on external
 * storage and, failing that, by asking over a broadcast. requestChannelCode returns at once if any
 * line of the file fits. Otherwise it registers ChannelCodeReceiver for the reply action and then
 * sends the request action, and that registration lasts until close is called. getChannelCode
 * works on its own and reads a stored code from shared preferences.
 */
package com.brisato.payment.gen.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public final class ChannelCodeReader
{
	private Context mContext;
	private BroadcastReceiver receiver = null;
	public ChannelCodeReader(Context context)
	{
		mContext=context;
	}
    public static String getChannelCode(Context context)
    {
        SharedPreferences prefs = null;
        // Above API level 9 the multi-process mode is used, so the preferences are reloaded and
        // values written by another process are seen; the result is null when no code is stored.
        if (Build.VERSION.SDK_INT > 9)
        {
            prefs = context.getSharedPreferences("brisato_config",
                    Context.MODE_MULTI_PROCESS);
        } else
        {
            prefs = context.getSharedPreferences("brisato_config",
                    Context.MODE_PRIVATE);
        }
        return prefs.getString("channel_code", null);
    }
    public final void requestChannelCode()
    {
    	File file = new File(Environment.getExternalStorageDirectory()+
    			"/usr/brisato_channel_code");
    	if (file.exists())
    	{
    		BufferedReader reader = null;
    		try
    		{
    			reader = new BufferedReader(new FileReader(file));
    			String temp = null; 
    			while ((temp = reader.readLine()) != null)
    			{
    				if (temp.length()==5
    						&&temp.charAt(0)=='N')
    				{
    					// a valid code in the file: no broadcast request needed
    					return;
    				}
    			}
    		} catch (FileNotFoundException e)
            {
                e.printStackTrace();
            } catch (Exception e)
            {
                e.printStackTrace();
            }finally
            {
            	try
            	{
            		if (reader!=null)
            			reader.close();
            	} catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
    	}
    	// Unregisters any receiver left from an earlier request before making a new one, so
    	// repeated calls keep only one registered; a missing file, no matching line or a read
    	// error all lead here.
    	close();
    	receiver = new ChannelCodeReceiver();
    	IntentFilter intentfilter = new IntentFilter("com.brisato.config.actionback");
    	mContext.registerReceiver(receiver,intentfilter);
    	Intent intent = new Intent("com.brisato.config.action");
    	mContext.sendBroadcast(intent);
    }
    class ChannelCodeReceiver extends BroadcastReceiver
    {
    	private ChannelCodeReader owner;
    	ChannelCodeReceiver()
    	{
    		super();
    		owner=ChannelCodeReader.this;
    	}
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A null action returns early so that equals is never called on null; a received code
			// must pass the same five-character 'N' check as the file lines.
			if (intent.getAction()==null)
				return;
			if (intent.getAction().equals("com.brisato.config.actionback"))
			{
				String code = intent.getStringExtra("channel_code");
				if (code!=null&&code.length()==5
						&&code.charAt(0)=='N')
				{
					// a valid code is received but not stored
				}
			}
		}
    }
    public final void close()
    {
    	// Skips unregistering when nothing is registered, since the platform throws
    	// IllegalArgumentException for a receiver that is not registered.
    	if (receiver!=null)
    	{
    		mContext.unregisterReceiver(receiver);
    	}
    	receiver=null;
    }
}
