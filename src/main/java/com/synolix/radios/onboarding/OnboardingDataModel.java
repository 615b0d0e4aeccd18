package com.synolix.radios.onboarding;

import java.io.Serializable;

public class OnboardingDataModel implements Serializable {

    /**
     * Special type corresponding to the splash items of viewpager.
     */
    public static final int TYPE_SPLASH = 1;

    /**
     * Type corresponding to the tutorial items of viewpager.
     */
    public static final int TYPE_ONBOARDING = 2;

    /**
     * What's New type
     */
    public static final int TYPE_WHATS_NEW = 3;

    /**
     * The title of the model.
     */
    public String title;

    /**
     * The description of the model.
     */
    public String subtitle;

    /**
     * The resource id associated with the provided illustrative image.
     */
    public int imageResId;

    /**
     * The type of the model.
     */
    public int type;

    public OnboardingDataModel(String title, String subtitle, int imageResId, int type) {
        this.title = title;
        this.subtitle = subtitle;
        this.imageResId = imageResId;
        this.type = type;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }
}
