// Plain stand-in for the Facebook Android SDK 3.x Response; the app only receives it as a parameter.
package com.facebook;

public class Response
{
}
