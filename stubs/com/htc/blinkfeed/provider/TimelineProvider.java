// Plain stand-in for the HTC BlinkFeed SDK TimelineProvider interface; only the method the app implements.
package com.htc.blinkfeed.provider;

import android.accounts.Account;

import com.htc.blinkfeed.data.Timeline;

public interface TimelineProvider<T>
{
	Timeline getTimeline(Account account, String typeFilter, T oldness);
}
