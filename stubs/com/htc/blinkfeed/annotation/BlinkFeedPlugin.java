// Plain stand-in for the HTC BlinkFeed SDK plug-in annotation; only the elements the app sets.
package com.htc.blinkfeed.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BlinkFeedPlugin
{
	String name();

	int label();

	int icon();

	Class<?> timelineProvider();
}
