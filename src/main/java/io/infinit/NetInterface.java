/*
 * Plain holder for one network interface's IP address, MAC address and name.
 */
package io.infinit;

public class NetInterface
{
	public String ip;
	public String mac;
	public String name;
}
