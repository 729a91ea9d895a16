/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads a fade
 * animation. Its listener hides the panel when an animation ends. A nested saved-state parcel
 * carries a visibility value.
 */
package com.mivorio.app400450.sixty.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Taken from the first SlidingPanel styleable attribute, or 300 when that attribute is not
     * set.
     */
    private int animDuration;
    private boolean animating;
    Animation.AnimationListener animationListener;
    private Animation fadeAnimation;

    public SlidingPanel(final Context context, final AttributeSet set) {
        super(context, set);
        this.animDuration = 300;
        this.animating = false;
        this.fadeAnimation = null;
        // On animation end, sets the panel to GONE so it also stops taking layout space. The start
        // and repeat callbacks do nothing.
        this.animationListener = new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(final Animation animation) {
                SlidingPanel.this.setVisibility(View.GONE);
            }

            @Override
            public final void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public final void onAnimationStart(final Animation animation) {
            }
        };
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(set, R.styleable.SlidingPanel, 0, 0);
        this.animDuration = obtainStyledAttributes.getInt(0, 300);
        // The TypedArray is recycled right after its one read, and it must not be used after that.
        obtainStyledAttributes.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Parcels the base view state first and the visibility int after it. The read in the
     * constructor must keep that same order.
     */
    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = (Parcelable.Creator)new Parcelable.Creator() {
            public final Object createFromParcel(final Parcel parcel) {
                // The byte argument only picks the package-visible constructor, which forwards to
                // the private one.
                return new SavedState(parcel, (byte)0);
            }

            public final Object[] newArray(final int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        private SavedState(final Parcel parcel) {
            super(parcel);
            this.visibility = parcel.readInt();
        }

        SavedState(Parcel parcel, byte b) {
            this(parcel);
        }

        public void writeToParcel(final Parcel parcel, final int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.visibility);
        }
    }
}
