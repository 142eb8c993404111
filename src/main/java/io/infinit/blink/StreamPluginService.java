/*
 * Registers a BlinkFeed plugin whose name, label and icon come from app resources, with
 * TimelineProvider supplying its stories; the constructor only logs.
 */
package io.infinit.blink;

import android.util.Log;

import com.htc.blinkfeed.annotation.BlinkFeedPlugin;

import infinit.android.R;

@BlinkFeedPlugin(
  name = "infinit",
  label = R.string.app_name,
  icon = R.drawable.welcome_icon_logo_red,
  timelineProvider = TimelineProvider.class
)
public class StreamPluginService
{
  public StreamPluginService()
  {
    Log.i("blink", "SPS ctor");
  }
}
