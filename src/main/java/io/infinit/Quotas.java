/*
 * Plain data holder for send-to-self usage and limit, and the peer-to-peer limit.
 */
package io.infinit;

public class Quotas
{
  public long send_to_self_limit;
  public long send_to_self_current;
  public long p2p_limit;
}
