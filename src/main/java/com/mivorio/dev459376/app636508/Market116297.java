/*
 * Opens the store page named by the Market116297_sublink string, choosing by store. Amazon gets an
 * amzn link and a web URL built from the Amazon id. Samsung gets its looked-up id passed as both
 * arguments. Otherwise the stub is turned into a market: URI and a Play web URL.
 */
package com.mivorio.dev459376.app636508;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market116297 {

    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();

        String packageStub = resources.getString(R.string.Market116297_sublink);
        String storeId;
        if (UrlHelper.isAmazonStore()) {
            storeId = UrlHelper.getAmazonId(packageStub);
            // An empty Amazon id shows a toast, while an empty or null Samsung id below does
            // nothing.
            if (storeId.length() > 0)
                UrlHelper.openStoreLink(context,
                        "amzn://apps/" + storeId,
                        "http://www.amazon.com/gp/mas/dl/" + storeId);
            else
                Toast.makeText(context,
                        R.string.unable_to_open_market_link,
                        Toast.LENGTH_SHORT).show();
        } else if (UrlHelper.isSamsungStore()) {
            storeId = UrlHelper.getSamsungId(context, packageStub);
            if (storeId != null && !storeId.equals(""))
                UrlHelper.openStoreLink(context, storeId, storeId);
        } else {
            UrlHelper.openStoreLink(context,
                    "market://" + packageStub,
                    packageStub.startsWith("details?")||packageStub.startsWith("developer?") ? "http://play.google.com/store/apps/" + packageStub : "http://play.google.com/store/" + packageStub);
        }
    }
}
