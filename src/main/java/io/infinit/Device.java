/*
 * Plain data holder for a device's id, model, name and operating system.
 */
package io.infinit;

public class Device
{
  public String id;
  public String model;
  public String name;
  public String os;
}
