package com.evrarel.next.view.calendar.core;

/**
 * Month builder for every locale other than CN.
 */
public class DefaultMonthBuilder extends MonthBuilder {
}
