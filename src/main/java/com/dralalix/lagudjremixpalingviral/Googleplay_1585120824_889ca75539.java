/*
 * Opens the store page named by a sublink string resource. It picks the Amazon store, an alternate
 * store or Google Play, tested in that order through ShareIntents, and passes two links to
 * ShareIntents.openMarketLink.
 */
package com.dralalix.lagudjremixpalingviral;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1585120824_889ca75539
{
	public void runIntent(Context context)
	{
		String subLink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1585120824_889ca75539_sublink);

		// Amazon Appstore
		if (ShareIntents.useAmazonAppstore())
		{
			// converts the link to Amazon url scheme
			String packageName = ShareIntents.extractPackageName(subLink);
			// An empty package name shows a toast instead of opening a link.
			if ( packageName.length() > 0)
				ShareIntents.openMarketLink(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
		else if (ShareIntents.useAlternateStore())
		{
			// link resolved for the alternate store
			String storeLink = ShareIntents.getAlternateStoreLink(context, subLink);
			// A null or empty link opens nothing and shows nothing.
			if ( storeLink != null && storeLink.equals("") == false)
				ShareIntents.openMarketLink(context, storeLink, storeLink);
		}
		else
		{
			// Google Play
			ShareIntents.openMarketLink(context,
						"market://" + subLink,
						(subLink.startsWith("details?") || subLink.startsWith("developer?")) ?
								("http://play.google.com/store/apps/" + subLink)
								:
								(subLink.startsWith("dev?") ? ("https://play.google.com/store/apps/" + subLink) : ("http://play.google.com/store/" + subLink)));
		}
	}
}
