// Stand-in for the online audio service's Android SDK, written from this app's calls. Not the vendor's code.
// One recommended category of the catalogue.
package com.ximalaya.ting.android.opensdk.model.category;

public class HumanRecommendCategory {
    private final long id;
    private final String name;
    private final String coverUrl;

    public HumanRecommendCategory(long id, String name, String coverUrl) {
        this.id = id;
        this.name = name;
        this.coverUrl = coverUrl;
    }

    public long getCategoryId() {
        return id;
    }

    public String getCategoryName() {
        return name;
    }

    public String getCoverUrlLarge() {
        return coverUrl;
    }
}
