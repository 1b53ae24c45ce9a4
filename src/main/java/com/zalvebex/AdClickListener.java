/*
 * Single-method callback that receives the URL of a clicked ad.
 */
package com.zalvebex;

public interface AdClickListener
{
	public void handleAdClickWithUrl(final String url);
}
