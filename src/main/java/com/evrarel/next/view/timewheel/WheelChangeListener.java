package com.evrarel.next.view.timewheel;

/**
 * Told when a wheel settles on another item, whether by a scroll or by setCurrentItem.
 */
public interface WheelChangeListener {
    void onWheelChanged(WheelView wheel, int newValue);
}
