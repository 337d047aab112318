// Stand-in for the ad SDK (no registry serves it): an ad that the SDK hands to its listener.
package com.google.ads;

public interface Ad
{
}
