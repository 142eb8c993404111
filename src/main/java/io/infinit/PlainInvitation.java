/*
 * Plain data holder for an invitation's ghost code, ghost profile URL and identifier.
 */
package io.infinit;

public class PlainInvitation
{
    public String ghostCode;
    public String ghostProfileUrl;
    public String identifier;
}
