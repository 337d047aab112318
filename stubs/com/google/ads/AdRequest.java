// Stand-in for the ad SDK (no registry serves it): a request for an ad. The stand-in never fails one.
package com.google.ads;

public class AdRequest
{
	/**
	 * An enum with no constants in this stub, unlike the SDK's, which names error kinds such as
	 * NO_FILL.
	 */
	public enum ErrorCode
	{
	}
}
