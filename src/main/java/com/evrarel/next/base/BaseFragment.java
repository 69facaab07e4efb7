/*
 * Abstract support-library Fragment that adds no members of its own.
 */
package com.evrarel.next.base;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
}
