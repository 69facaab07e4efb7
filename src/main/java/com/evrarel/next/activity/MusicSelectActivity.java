/*
 * Lets the user pick an alarm sound from two pager tabs, a system list at index 0 and a local list
 * at index 1, and stores the pick under the "alarm_music" preference. initData reads the saved
 * value into oldUri, and parseIntent inflates the layout and binds the views. onCreated then
 * builds both fragments with oldUri as their argument and opens the matching tab, so it needs the
 * other two to have run first. Both fragments report picks into selectedUri. Leaving through the
 * toolbar's navigation button or back stops ringtone playback, saves selectedUri if set and
 * returns RESULT_OK.
 */
package com.evrarel.next.activity;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.next.R;
import com.evrarel.next.alarmlist.LocalMusicFragment;
import com.evrarel.next.alarmlist.SystemMusicFragment;
import com.evrarel.next.base.BaseActivity;
import com.evrarel.next.data.Defaults;
import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.utils.PreferenceHelper;
import com.evrarel.next.utils.RingtonePlayer;
import com.evrarel.next.utils.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

public class MusicSelectActivity extends BaseActivity implements ViewPager.OnPageChangeListener,View.OnClickListener,SystemMusicFragment.SystemMusicListener, LocalMusicFragment.MusicCallback {

    private List<Fragment> fragments=new ArrayList<>();
    private ViewPager musicViewPager;
    private TextView localTextView,systemTextView;
    /**
     * oldUri is the sound saved before this screen opened. selectedUri is the latest pick from
     * either fragment and stays null until one reports.
     */
    private Uri oldUri,selectedUri;
    private Toolbar toolbar;
    private PreferenceHelper preferences;



    @Override
    protected void onCreated() {
        super.onCreated();

        // Both fragments share this one Bundle, so each gets the same old_uri. That value is null
        // when nothing was ever saved.
        Bundle bundle=new Bundle();
        bundle.putParcelable("old_uri",oldUri);
        SystemMusicFragment systemMusicFragment=new SystemMusicFragment();
        systemMusicFragment.setArguments(bundle);
        systemMusicFragment.setCallback(this);
        // The add order sets the pager positions: system must be 0 and local 1. selectSystemTab,
        // selectLocalTab and onPageSelected all assume this.
        fragments.add(systemMusicFragment);
        LocalMusicFragment localMusicFragment=new LocalMusicFragment();
        localMusicFragment.setArguments(bundle);
        localMusicFragment.setCallback(this);
        fragments.add(localMusicFragment);
        MusicPagerAdapter pagerAdapter=new MusicPagerAdapter(getSupportFragmentManager());
        musicViewPager.setAdapter(pagerAdapter);

        // Content URIs and the default alarm sound belong to the system tab
        if(oldUri!=null){
            if(oldUri.toString().startsWith("content") || oldUri.equals(Defaults.alarmUri)){
                selectSystemTab();
            }else{
                selectLocalTab();
            }
        }else{
            // With no saved sound, the screen opens on the system tab.
            selectSystemTab();
        }
    }

    @Override
    protected void initData() {
        preferences = new PreferenceHelper(this);
        // The "-" default is what marks a missing preference, as opposed to a stored empty string.
        String oldRingtone = preferences.readString("alarm_music", "-");
        // "-" means no sound was ever saved, so oldUri stays null; an empty saved string stands
        // for the silent entry, Defaults.alarmUri.
        if(!oldRingtone.equals("-")){
            if(TextUtils.isEmpty(oldRingtone)){
                oldUri= Defaults.alarmUri;
            }else{
                oldUri=Uri.parse(oldRingtone);
            }
        }

        LogUtils.debugWithTag("!!!!!!!!!!!!!", "oldRingtone = " + oldUri);

    }

    @Override
    protected void initView() {
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this);
    }

    @Override
    protected void initListener() {
        localTextView.setOnClickListener(this);
        systemTextView.setOnClickListener(this);
        musicViewPager.addOnPageChangeListener(this);
    }

    @Override
    protected void parseIntent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_new_alarm);
        musicViewPager=findViewById(R.id.music_select_viewpager);
        localTextView=findViewById(R.id.tv_loacl);
        systemTextView=findViewById(R.id.tv_system);
        toolbar=findViewById(R.id.toolbar_music);
        LollipopDrawablesCompat.setBackground(localTextView, R.drawable.ripple_background_white, null);
        LollipopDrawablesCompat.setBackground(systemTextView, R.drawable.ripple_background_white, null);
    }

    private class MusicPagerAdapter extends FragmentStatePagerAdapter{

        public MusicPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position){
            // Returns the instances built in onCreated rather than creating new ones, so the
            // callbacks set there stay attached.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    private void selectSystemTab(){
        // Colors the active label with music_select_color and the other with a fixed grey.
        // selectLocalTab mirrors this for index 1.
        musicViewPager.setCurrentItem(0);
        systemTextView.setTextColor(getResources().getColor(R.color.music_select_color));
        localTextView.setTextColor(Color.parseColor("#B1B2B5"));
    }

    private void selectLocalTab(){
        musicViewPager.setCurrentItem(1);
        localTextView.setTextColor(getResources().getColor(R.color.music_select_color));
        systemTextView.setTextColor(Color.parseColor("#B1B2B5"));
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }


    @Override
    public void onPageSelected(int position) {
        // Any position other than 0 counts as the local tab, which matches the two-entry fragment
        // list.
        if (position == 0) {
            selectSystemTab();
        } else {
            selectLocalTab();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_system:
                selectSystemTab();
                break;
            case R.id.tv_loacl:
                selectLocalTab();
                break;
            // Among the listeners registered in this class, only the toolbar navigation click set
            // in initView reaches here. If nothing was picked, the saved preference is left as it
            // was, yet RESULT_OK is still returned.
            default:
                RingtonePlayer.stopRingtone(this);
                if (selectedUri != null) {
                    preferences.saveString("alarm_music", selectedUri.toString());
                }
                setResult(RESULT_OK);
                finish();
                break;
        }
    }




    public SystemMusicFragment getSystemFragment(){
        SystemMusicFragment fragment=null;
        // Searches the fragments the manager currently holds, not the local list. It returns the
        // first SystemMusicFragment found, or null when none is attached.
        for(Fragment f : getSupportFragmentManager().getFragments()){
            if(f instanceof  SystemMusicFragment){
                fragment=(SystemMusicFragment)f;
                break;
            }
        }

        return fragment;
    }

    public LocalMusicFragment getLocalFragment(){
        LocalMusicFragment fragment=null;
        // Same search as getSystemFragment, for the first attached LocalMusicFragment or null.
        for(Fragment f : getSupportFragmentManager().getFragments()){
            if(f instanceof  LocalMusicFragment){
                fragment=(LocalMusicFragment)f;
                break;
            }
        }

        return fragment;
    }


    @Override
    protected void applyStatusBarColor() {
        super.applyStatusBarColor();
        StatusBarUtils.setStatusBarColor(this, ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
    }

    @Override
    public void onSystemMusicSelected(Uri uri) {
        // Picks from the two tabs overwrite one another, so only the last one reported is saved on
        // exit.
        selectedUri=uri;
    }

    @Override
    public void onMusicUriSelected(Uri uri) {
        selectedUri=uri;
    }

    @Override
    public void onBackPressed() {

        // Same exit path as the toolbar button: playback is stopped before the selection is saved
        // and the screen finishes.
        RingtonePlayer.stopRingtone(this);

        if (selectedUri != null) {
            preferences.saveString("alarm_music", selectedUri.toString());
        }
        setResult(RESULT_OK);
        finish();
    }
}
