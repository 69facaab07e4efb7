/*
 * Base for the app's activities. onCreate adds the activity to a static list that finishAll walks,
 * then runs the subclass hooks in a fixed order: parseIntent, initView, initData, initListener,
 * then onCreated. setContentView also tints the status bar. In MainActivity, the back key needs a
 * second press within two seconds to close every tracked activity.
 */
package com.evrarel.next.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;

import com.evrarel.next.R;
import com.evrarel.next.activity.MainActivity;
import com.evrarel.next.toast.ToastUtils;
import com.evrarel.next.utils.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {
    public BaseActivity currentActivity;

    /**
     * Activity集合
     */
    private static List<Activity> activities = new ArrayList<Activity>();

    protected abstract void parseIntent(Bundle savedInstanceState);

    /**
     * 初始化组件
     */
    protected abstract void initView();

    /**
     * 初始化数据
     */
    protected abstract void initData();

    /**
     * 初始化事件监听
     */
    protected abstract void initListener();

    /**
     * Replaces whatever fragment is in the R.id.base container. commitAllowingStateLoss lets this
     * run even after state has been saved, at the cost of losing the change if the activity is
     * restored.
     */
    public void switchFragment(BaseFragment fragment){
        FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.base,fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * 当所有初始化完成
     */
    protected void onCreated() {
    }

    /**
     * 应用状态栏颜色
     */
    protected void applyStatusBarColor() {
        StatusBarUtils.setStatusBarColor(this, ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
    }

    /**
     * Zero until the first press, so the first back press always shows the hint.
     */
    private long lastBackPressTime;

    @Override
    public void onBackPressed() {
        if (this instanceof MainActivity) {
            // Presses at 0 ms and 1500 ms exit the app; with presses at 0 ms and 2500 ms, the
            // second only shows the hint again.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                ToastUtils.show(getString(R.string.exit_app));
                lastBackPressTime = System.currentTimeMillis();
                return;
            } else {
                finishAll();
            }
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the hooks run and removed again in onDestroy.
        activities.add(this);

        parseIntent(savedInstanceState);
        initView();
        initData();
        initListener();
        onCreated();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activities.remove(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    /**
     * 结束所有Activity
     */
    public void finishAll() {
        for (Activity activity : activities) {
            if (null != activity) {
                activity.finish();
            }
        }
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Applied after the layout is set; only this int overload tints the status bar.
        applyStatusBarColor();
    }
}
