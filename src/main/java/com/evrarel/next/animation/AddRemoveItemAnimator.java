/*
 * Item animator for a RecyclerView of alarm cards. Added rows slide up from one row height below
 * their slot while fading in over 200 ms. Removed rows either shrink to a tenth of their size, or,
 * for non-clickable alarm holders, are tinted and collapsed by a circular reveal from the card's
 * centre. The target and secondaryTarget fields are filled from the holder type at the start of
 * each removal. Both removal paths end through RemoveAnimatorListener; the add path ends through
 * AddAnimatorListener.
 */
package com.evrarel.next.animation;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Interpolator;

import com.evrarel.next.viewholder.AlarmViewHolder;
import com.evrarel.next.viewholder.CountDownViewHolder;
import com.evrarel.next.utils.CommonUtils;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

public class AddRemoveItemAnimator extends BaseItemAnimator {

    /**
     * Card view the removal animates; rewritten at the start of each animateRemove call for
     * AlarmViewHolder rows.
     */
    private View target = null;

    /**
     * Inner view that takes the tint instead of target; null for alarm holders that are not
     * count-down holders.
     */
    private View secondaryTarget;

    public AddRemoveItemAnimator() {
    }

    public AddRemoveItemAnimator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    protected void prepareAdd(RecyclerView.ViewHolder holder) {
        // Puts the row one full height below its slot and fully transparent, which is the state
        // animateAdd animates back from.
        ViewCompat.setTranslationY(holder.itemView, holder.itemView.getHeight());
        ViewCompat.setAlpha(holder.itemView, 0);
    }

    /**
     * 计算半径
     */
    private float hypot(int x, int y) {
        // Length of the diagonal. It is used as the reveal radius so that a circle starting at the
        // card's centre covers all of it; a 300 by 400 card gives 500.
        return ((float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)));
    }

    /**
     * 缩放消失变换
     */
    private void animateRemoveScale(final RecyclerView.ViewHolder holder) {
        // Shrinks the row to 10% on both axes over 300 ms, after the base class's start delay for
        // this holder; the listener reports the removal when the shrink ends.
        ViewCompat.animate(holder.itemView)
                .scaleX(0.1f)
                .scaleY(0.1f)
                .setDuration(300)
                .setInterpolator(interpolator)
                .setListener(new RemoveAnimatorListener(holder))
                .setStartDelay(getStartDelay(holder))
                .start();
    }

    @Override
    protected void animateRemove(final RecyclerView.ViewHolder holder) {

        if (holder instanceof AlarmViewHolder) {

            // Count-down holders tint contentCard and reveal cardView. Other alarm holders use
            // card for both, because the tint falls back to it when secondaryTarget is null.
            if (holder instanceof CountDownViewHolder) {
                target = ((CountDownViewHolder) holder).cardView;
                secondaryTarget = ((CountDownViewHolder) holder).contentCard;
            } else {
                target = ((AlarmViewHolder) holder).card;
                secondaryTarget = null;
            }
            // Clickable rows take the plain shrink; only non-clickable rows get the tint and
            // reveal.
            if (((AlarmViewHolder) holder).clickable) {
                animateRemoveScale(holder);
            } else {
                // red coat; the listeners keep this holder's own views, as removals overlap
                final View card = target;
                final View tint = secondaryTarget;
                // Captured before the tint starts, so the original background can be put back once
                // the row is done.
                final Drawable background = (tint != null ? tint : card).getBackground();
                // Centre of the card in its parent's coordinates, read from the field right after
                // it was set for this holder.
                int cx = (target.getLeft() + target.getRight()) / 2;
                int cy = (target.getTop() + target.getBottom()) / 2;
                float radius = hypot(target.getWidth(), target.getHeight());

                final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1f);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // The fraction 0 to 1 maps to alpha 0 to 255 by truncation, so 0.5 gives
                        // 127. The hex string from CommonUtils.toHex becomes the alpha part of an
                        // #AARRGGBB string with fixed RGB.
                        String alpha = CommonUtils.toHex((int) ((float) valueAnimator.getAnimatedValue() * 255));
                        String color = "#" + alpha + "fd5f4d";
                        if (tint != null) {
                            tint.setBackgroundColor(Color.parseColor(color));
                        } else {
                            card.setBackgroundColor(Color.parseColor(color));
                        }
                    }
                });

                valueAnimator.setInterpolator(interpolator);
                valueAnimator.setDuration(600);
                valueAnimator.start();

                // Runs alongside the 600 ms tint, which it ends, and shrinks the radius to 0 over
                // 500 ms.
                SupportAnimator animator = ViewAnimationUtils.createCircularReveal(target, cx, cy, radius, 0);
                animator.setInterpolator(interpolator);
                animator.setDuration(500);
                animator.addListener(new SupportAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd() {
                        // The item view is hidden as well, so the row stays invisible after the
                        // card collapses, until the removal is finished and the holder recycled
                        // with its row, card and background back.
                        card.setVisibility(View.GONE);
                        holder.itemView.setVisibility(View.GONE);
                        // The tint lasts 100 ms longer than the reveal, so it is stopped here;
                        // otherwise it would keep recolouring a view whose background is restored
                        // just below.
                        valueAnimator.cancel();
                        // SupportAnimator is not a ViewPropertyAnimator, so the listener used by
                        // the shrink path is called directly with the row view.
                        new RemoveAnimatorListener(holder).onAnimationEnd(holder.itemView);
                        card.setVisibility(View.VISIBLE);
                        holder.itemView.setVisibility(View.VISIBLE);
                        (tint != null ? tint : card).setBackground(background);
                    }

                    @Override
                    public void onAnimationStart() {

                    }

                    @Override
                    public void onAnimationCancel() {
                    }

                    @Override
                    public void onAnimationRepeat() {

                    }
                });
                animator.start();
            }
        } else {
            // Holders of any other type always shrink.
            animateRemoveScale(holder);
        }
    }

    @Override
    protected void animateAdd(final RecyclerView.ViewHolder holder) {
        // Animates back to the slot and full opacity over 200 ms, undoing prepareAdd, with no
        // start delay.
        ViewCompat.animate(holder.itemView)
                .translationY(0)
                .alpha(1)
                .setDuration(200)
                .setInterpolator(interpolator)
                .setListener(new AddAnimatorListener(holder))
                .setStartDelay(0)
                .start();
    }
}
