/*
 * Queues each RecyclerView change as a removal, move or add in the pending lists;
 * runPendingAnimations then starts them and moves each holder into the running list of the same
 * kind. A holder leaves the running lists either when its animation listener sees the end or when
 * endAnimation is called. Each exit resets the view and reports that holder finished, and once all
 * six lists are empty the whole pass is reported finished.
 */
package com.evrarel.next.animation;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Item animator that leaves the add and remove animations to subclasses (animateAdd,
 * animateRemove, which must end with an AddAnimatorListener / RemoveAnimatorListener) and slides
 * moved items itself. Removals run first, then moves, then adds.
 */
public abstract class BaseItemAnimator extends RecyclerView.ItemAnimator {

    protected Interpolator interpolator = new LinearInterpolator();

    /**
     * A holder sits in one pending list from the animate callbacks until runPendingAnimations,
     * then in the running list of the same kind until it ends.
     */
    private final List<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> pendingMoves = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> pendingAdds = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> runningRemovals = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> runningMoves = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> runningAdds = new ArrayList<>();
    /**
     * The removals started together by the last runPendingAnimations, for getStartDelay.
     */
    private final List<RecyclerView.ViewHolder> removeBatch = new ArrayList<>();

    /**
     * Puts the view in its state before the add animation.
     */
    protected void prepareAdd(RecyclerView.ViewHolder holder) {
    }

    protected abstract void animateAdd(RecyclerView.ViewHolder holder);

    protected abstract void animateRemove(RecyclerView.ViewHolder holder);

    /**
     * Removals started together follow each other a quarter of the remove duration apart.
     */
    protected long getStartDelay(RecyclerView.ViewHolder holder) {
        // Example: three removals in one batch with a remove duration of 120 ms get delays of 0,
        // 30 and 60 ms. A holder outside the batch gives indexOf -1, which is clamped to 0.
        return Math.max(0, removeBatch.indexOf(holder)) * getRemoveDuration() / 4;
    }

    @Override
    public boolean animateDisappearance(RecyclerView.ViewHolder holder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
        // A holder still in the adapter whose place changed was pushed off screen, not removed, so
        // it is laid out at its new place and slid there instead of being animated as a removal.
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION && postInfo != null
                && (preInfo.left != postInfo.left || preInfo.top != postInfo.top)) {
            // scrolled out of view by the change: slide it there
            holder.itemView.layout(postInfo.left, postInfo.top,
                    postInfo.left + holder.itemView.getWidth(), postInfo.top + holder.itemView.getHeight());
            return move(holder, preInfo.left, preInfo.top, postInfo.left, postInfo.top);
        }
        // Any earlier animation on this view is ended first, so the holder is queued only once.
        endAnimation(holder);
        pendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateAppearance(RecyclerView.ViewHolder holder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
        // A view that had a place before the change slides in from there; only a view with no
        // earlier place gets the add animation.
        if (preInfo != null && (preInfo.left != postInfo.left || preInfo.top != postInfo.top)) {
            return move(holder, preInfo.left, preInfo.top, postInfo.left, postInfo.top);
        }
        endAnimation(holder);
        prepareAdd(holder);
        pendingAdds.add(holder);
        return true;
    }

    @Override
    public boolean animatePersistence(RecyclerView.ViewHolder holder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
        return move(holder, preInfo.left, preInfo.top, postInfo.left, postInfo.top);
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
        // The same holder means only its position changed, which is handled as a move.
        if (oldHolder == newHolder) {
            return move(newHolder, preInfo.left, preInfo.top, postInfo.left, postInfo.top);
        }
        // no cross-fade: the new view shows at once
        dispatchAnimationFinished(oldHolder);
        dispatchAnimationFinished(newHolder);
        return false;
    }

    /**
     * Puts the view back at its old place and queues the slide to the new one.
     */
    private boolean move(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        // Nothing to slide: the holder is reported finished at once, and false means nothing was
        // queued.
        if (fromX == toX && fromY == toY) {
            dispatchAnimationFinished(holder);
            return false;
        }
        endAnimation(holder);
        // The translation is old minus new: moving from top 100 to top 300 gives translationY
        // -200, so the view first shows at its old place, and animating back to 0 slides it down.
        ViewCompat.setTranslationX(holder.itemView, fromX - toX);
        ViewCompat.setTranslationY(holder.itemView, fromY - toY);
        pendingMoves.add(holder);
        return true;
    }

    @Override
    public void runPendingAnimations() {
        // The batch is rebuilt on each pass, so delays count only among removals started together.
        removeBatch.clear();
        removeBatch.addAll(pendingRemovals);
        for (RecyclerView.ViewHolder holder : pendingRemovals) {
            runningRemovals.add(holder);
            animateRemove(holder);
        }
        pendingRemovals.clear();
        // Moves start in the same pass with no delay, so the remove, move and add order is only
        // the order of starting, not a sequence in time.
        for (RecyclerView.ViewHolder holder : pendingMoves) {
            runningMoves.add(holder);
            ViewCompat.animate(holder.itemView)
                    .translationX(0)
                    .translationY(0)
                    .setDuration(getMoveDuration())
                    .setInterpolator(interpolator)
                    .setStartDelay(0)
                    .setListener(new Listener(holder, runningMoves))
                    .start();
        }
        pendingMoves.clear();
        for (RecyclerView.ViewHolder holder : pendingAdds) {
            runningAdds.add(holder);
            animateAdd(holder);
        }
        pendingAdds.clear();
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        // a started animation ends through its listener; one not yet started is ended here
        ViewCompat.animate(holder.itemView).cancel();
        // The non-short-circuit | removes the holder from all six lists, not only the first that
        // holds it, while the finish is still dispatched once.
        if (pendingRemovals.remove(holder) | pendingMoves.remove(holder) | pendingAdds.remove(holder)
                | runningRemovals.remove(holder) | runningMoves.remove(holder) | runningAdds.remove(holder)) {
            ViewResetHelper.reset(holder.itemView);
            dispatchAnimationFinished(holder);
        }
        dispatchFinishedWhenDone();
    }

    @Override
    public void endAnimations() {
        // A copy is iterated because endAnimation removes holders from the very lists being
        // walked.
        List<RecyclerView.ViewHolder> holders = new ArrayList<>(pendingRemovals);
        holders.addAll(pendingMoves);
        holders.addAll(pendingAdds);
        holders.addAll(runningRemovals);
        holders.addAll(runningMoves);
        holders.addAll(runningAdds);
        for (RecyclerView.ViewHolder holder : holders) {
            endAnimation(holder);
        }
    }

    @Override
    public boolean isRunning() {
        return !(pendingRemovals.isEmpty() && pendingMoves.isEmpty() && pendingAdds.isEmpty()
                && runningRemovals.isEmpty() && runningMoves.isEmpty() && runningAdds.isEmpty());
    }

    private void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    /**
     * Ends one running animation: the view is reset for reuse and the RecyclerView is told.
     */
    private class Listener implements ViewPropertyAnimatorListener {
        private final RecyclerView.ViewHolder holder;
        private final List<RecyclerView.ViewHolder> running;

        Listener(RecyclerView.ViewHolder holder, List<RecyclerView.ViewHolder> running) {
            this.holder = holder;
            this.running = running;
        }

        @Override
        public void onAnimationStart(View view) {
        }

        @Override
        public void onAnimationEnd(View view) {
            // Clearing the listener keeps a later animation on this reused view from calling back
            // into this holder's listener.
            ViewCompat.animate(view).setListener(null);
            // remove succeeds only once, so whichever of this callback and endAnimation comes
            // first does the reset and the dispatch.
            if (running.remove(holder)) {
                ViewResetHelper.reset(view);
                dispatchAnimationFinished(holder);
                dispatchFinishedWhenDone();
            }
        }

        /**
         * A cancel made by endAnimation needs nothing here, because endAnimation resets the view
         * and dispatches itself.
         */
        @Override
        public void onAnimationCancel(View view) {
        }
    }

    protected class AddAnimatorListener extends Listener {
        public AddAnimatorListener(RecyclerView.ViewHolder holder) {
            // Binds the subclass's add animation to runningAdds, so its end takes the holder off
            // that list.
            super(holder, runningAdds);
        }
    }

    protected class RemoveAnimatorListener extends Listener {
        public RemoveAnimatorListener(RecyclerView.ViewHolder holder) {
            super(holder, runningRemovals);
        }
    }
}
