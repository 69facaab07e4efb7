package com.evrarel.next.view.calendar.core;

/**
 * Month builder chosen for the CN locale.
 */
public class CnMonthBuilder extends MonthBuilder {
}
