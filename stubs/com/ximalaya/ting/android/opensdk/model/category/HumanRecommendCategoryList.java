// Stand-in for the online audio service's Android SDK, written from this app's calls. Not the vendor's code.
// The answer to CommonRequest.getRecommendCategory.
package com.ximalaya.ting.android.opensdk.model.category;

import java.util.ArrayList;
import java.util.List;

public class HumanRecommendCategoryList {
    private final ArrayList<HumanRecommendCategory> categories;

    public HumanRecommendCategoryList(ArrayList<HumanRecommendCategory> categories) {
        this.categories = categories;
    }

    /** The list itself (an ArrayList), not a copy. */
    public List<HumanRecommendCategory> getCategories() {
        return categories;
    }
}
