// Stand-in for com.flurry.android.marketing.FlurryMarketingModule (Flurry Marketing is not served): a module that receives no pushes.
package com.flurry.android.marketing;

import android.content.Context;

import com.flurry.android.FlurryModule;
import com.flurry.sdk.db;

// FlurryAgent accepts a module by this class name and starts it through its add-on interface (com.flurry.sdk.db)
public class FlurryMarketingModule implements FlurryModule, db {
	public FlurryMarketingOptions options;

	public FlurryMarketingModule(FlurryMarketingOptions options) {
		this.options = options;
	}

	@Override
	public void init(Context context) {
	}

	@Override
	public void destroy() {
	}
}
