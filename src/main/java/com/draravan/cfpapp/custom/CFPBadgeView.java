package com.draravan.cfpapp.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Count badge laid over an icon in a FrameLayout; it appears and disappears with a circular reveal
 * where the platform has one (API 21+), otherwise at once.
 */
public class CFPBadgeView extends TextView {

    /** Gravity for badge positions 1 to 5: top left, top right, bottom left, bottom right, centre. */
    private static final int[] POSITION_GRAVITY = {
            Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
            Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER};

    /** True while a hiding reveal runs; a show in the meantime clears it so the badge stays. */
    private boolean mHiding = false;

    public CFPBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Moves the badge to a corner of its FrameLayout parent (2 = top right, see POSITION_GRAVITY). */
    public void setBadgePosition(int position) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Only FrameLayout params have a gravity. Under another parent, or before the badge has
        // params, this does nothing.
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = POSITION_GRAVITY[position - 1];
            setLayoutParams(params);
        }
    }

    @SuppressWarnings("deprecation")
    public void setBadgeBackground(Drawable background) {
        // setBackgroundDrawable works on every API level; the suppression covers only its
        // deprecation.
        setBackgroundDrawable(background);
    }

    public void showWithCircularReveal() {
        // Cleared before the early return, so a hide reveal still running (the view is VISIBLE)
        // won't end in hide().
        mHiding = false;
        if (getVisibility() == VISIBLE) return;
        setVisibility(VISIBLE);
        if (canReveal()) {
            // The circle grows from radius 0 at the centre out to the half-diagonal, uncovering
            // the whole badge.
            ViewAnimationUtils.createCircularReveal(this, getWidth() / 2, getHeight() / 2, 0, revealRadius()).start();
        }
    }

    public void hideWithCircularReveal() {
        // Ignoring repeat calls keeps a second hide animator from stacking on the first.
        if (getVisibility() != VISIBLE || mHiding) return;
        if (!canReveal()) {
            hide();
            return;
        }
        mHiding = true;
        Animator animator = ViewAnimationUtils.createCircularReveal(this, getWidth() / 2, getHeight() / 2, revealRadius(), 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A show during the animation clears mHiding, so the badge stays visible.
                if (mHiding) hide();
            }
        });
        animator.start();
    }

    public void hide() {
        mHiding = false;
        // INVISIBLE keeps the badge's layout space, so nothing around it moves.
        setVisibility(INVISIBLE);
    }

    private boolean canReveal() {
        // A circular reveal cannot start on a detached view, and a zero width gives nothing to
        // reveal.
        return Build.VERSION.SDK_INT >= 21 && ViewCompat.isAttachedToWindow(this) && getWidth() > 0;
    }

    private float revealRadius() {
        // For example, a 40x20 badge gives hypot(20, 10) ≈ 22.4, the distance from its centre to a
        // corner. The halves are integer divisions.
        return (float) Math.hypot(getWidth() / 2, getHeight() / 2);
    }
}
