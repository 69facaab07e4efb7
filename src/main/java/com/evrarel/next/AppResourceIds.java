package com.evrarel.next;

/**
 * Attribute arrays of the app's custom views.
 */
public final class AppResourceIds {
    public static final class StyleableIds {
        /**
         * 0 image size, 1 colour, 2 selected colour.
         */
        public static final int[] RemindView = R.styleable.RemindView;
        /**
         * 0 the width kept free beside the open menu.
         */
        public static final int[] SlidingMenu = R.styleable.SlidingMenu;
    }
}
