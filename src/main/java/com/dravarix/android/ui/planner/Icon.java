/*
 * Pairs a PlanIcon with a changeable selected flag and exposes the icon's image URL; the class is
 * registered with Parse under the name "Icon" and extends Model.
 */
package com.dravarix.android.ui.planner;

import com.dravarix.android.models.Model;
import com.dravarix.android.models.PlanIcon;
import com.parse.ParseClassName;

@ParseClassName("Icon")
public class Icon extends Model {
    /**
     * Set once in the constructor; getUrl reads its image URL, so it must not be null.
     */
    private final PlanIcon mPlanIcon;
    private boolean mIsSelected;

    public Icon(PlanIcon planIcon, boolean isSelected) {
        mPlanIcon = planIcon;
        mIsSelected = isSelected;
    }

    public PlanIcon getmPlanIcon() {
        return mPlanIcon;
    }

    public String getUrl() {
        return mPlanIcon.getImageUrl();
    }

    public boolean ismIsSelected() {
        return mIsSelected;
    }

    public void setmIsSelected(boolean mIsSelected) {
        this.mIsSelected = mIsSelected;
    }
}
