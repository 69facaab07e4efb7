/*
 * Hosts one fragment chosen by intent extras. createIntent stores an integer id, and parseIntent
 * maps id 0 and 1 to fixed fragments; any other id, including a missing one, instantiates the
 * class named by the "extra_fragment_classname" extra. The chosen fragment receives all the
 * intent's extras as its arguments, and if no fragment could be made the activity finishes. While
 * a HelpFragment is shown, back-key presses go to its handleKey.
 */
package com.evrarel.next.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.evrarel.next.R;
import com.evrarel.next.alarmlist.HelpFragment;
import com.evrarel.next.alarmlist.MusicFragment;
import com.evrarel.next.base.BaseActivity;
import com.evrarel.next.base.BaseFragment;

public class AgentActivity extends BaseActivity {

	public static Intent createIntent(Context context, int fragmentId) {
		Intent intent = new Intent(context, AgentActivity.class);
		intent.putExtra("extra_fragment", fragmentId);
		return intent;
	}

	private BaseFragment fragment = null;
	@Override
	protected void initView() {

	}

	@Override
	protected void parseIntent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_base);

		Intent intent = getIntent();
		String className = intent.getStringExtra("extra_fragment_classname");
		// A missing id yields -1 and falls to the default branch, so a caller that supplies only a
		// class name still gets a fragment.
		int fragmentId = intent.getIntExtra("extra_fragment", -1);
        Bundle bundle = getIntent().getExtras();

        switch (fragmentId) {
            case 0:
                fragment = new HelpFragment();
                break;
			case 1:
				fragment = new MusicFragment();
				break;
            default:
                 try {
                     if (!TextUtils.isEmpty(className)) {
                         // The named class needs a public no-argument constructor and must extend
                         // BaseFragment; a bad name or a wrong type throws, is printed, and leaves
                         // fragment null, so the activity finishes below.
                         fragment = (BaseFragment) Class.forName(className).newInstance();
                     }
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
                break;
        }
        if (fragment != null) {
            // The whole extras bundle, routing keys included, becomes the fragment's arguments.
            fragment.setArguments(bundle);
            switchFragment(fragment);
        } else {
            finish();
        }
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initListener() {

	}

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key with a HelpFragment shown, super.onKeyDown is skipped and handleKey's
        // result alone decides whether the event counts as handled.
        if (fragment != null && fragment instanceof HelpFragment && keyCode == KeyEvent.KEYCODE_BACK) {
            return ((HelpFragment) fragment).handleKey(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
}
