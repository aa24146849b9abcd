package com.mivorio.dev459376.app636508;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market116297 {

    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();

        String packageStub = resources.getString(R.string.Market116297_sublink);
        String amazonId;
        if (UrlHelper.isAmazonStore()) {
            amazonId = UrlHelper.getAmazonId(packageStub);
            // An empty Amazon id shows a toast instead of opening a link.
            if (amazonId.length() > 0)
                UrlHelper.openStoreLink(context,
                        "amzn://apps/" + amazonId,
                        "http://www.amazon.com/gp/mas/dl/" + amazonId);
            else
                Toast.makeText(context,
                        R.string.unable_to_open_market_link,
                        Toast.LENGTH_SHORT).show();
        } else if (UrlHelper.isSamsungStore()) {
            amazonId = UrlHelper.getSamsungId(context, packageStub);
            // The Samsung id serves as both link and fallback; when it is missing, nothing
            // happens.
            if (amazonId != null && !amazonId.equals(""))
                UrlHelper.openStoreLink(context, amazonId, amazonId);
        } else {
            // Stubs starting with "details?" or "developer?" go under the store's apps/ path; all
            // others go directly under store/.
            UrlHelper.openStoreLink(context,
                    "market://" + packageStub,
                    packageStub.startsWith("details?")||packageStub.startsWith("developer?") ? "http://play.google.com/store/apps/" + packageStub : "http://play.google.com/store/" + packageStub);
        }
    }
}
