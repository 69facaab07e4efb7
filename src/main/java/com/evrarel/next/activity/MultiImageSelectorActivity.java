/*
 * Runs an image picker screen around an ImageSelectorFragment and returns the chosen file paths to
 * the caller under "select_result". The fragment reports taps, deselections, single picks and
 * camera shots through ImageCallback, and these update one shared list of paths. In mode 1 a
 * commit button returns the list when tapped, while single picks and camera shots finish the
 * screen at once. The list survives recreation through onSaveInstanceState.
 */
package com.evrarel.next.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.next.R;
import com.evrarel.next.alarmlist.ImageSelectorFragment;
import com.evrarel.next.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;

public class MultiImageSelectorActivity extends BaseActivity implements ImageSelectorFragment.ImageCallback {

    /**
     * Paths in the order they were picked; a repeat tap cannot add a path twice, but a single pick
     * or camera shot is appended without that check.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();

    private TextView commitButton;
    private TextView countView;

    /**
     * An empty or null list disables the button, greys it and hides the count; otherwise the
     * button is enabled and the count shows the list size.
     */
    private void updateCommitButton(ArrayList<String> selectedImages) {
        commitButton.setText(R.string.mis_action_done);

        int size = 0;
        if (selectedImages == null || selectedImages.size() <= 0) {
            commitButton.setEnabled(false);
            commitButton.setTextColor(getResources().getColor(R.color.gray));
            countView.setVisibility(View.INVISIBLE);
        } else {
            size = selectedImages.size();
            commitButton.setEnabled(true);
            commitButton.setTextColor(getResources().getColor(R.color.select_pic_color));
            countView.setVisibility(View.VISIBLE);
        }

        countView.setText(String.valueOf(size));
    }

    @Override
    protected void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void parseIntent(Bundle savedInstanceState) {
        setContentView(R.layout.mis_activity_default);

        Intent intent = getIntent();
        // Mode defaults to 1 and the camera tile to shown when the caller passes neither extra.
        int mode = intent.getIntExtra("select_count_mode", 1);
        boolean showCamera = intent.getBooleanExtra("show_camera", true);

        // After recreation the selection saved in onSaveInstanceState is taken back. Otherwise the
        // preselected list is taken only in mode 1, which is also the default when no
        // "select_count_mode" extra is given.
        if (savedInstanceState != null) {
            selectedPaths = savedInstanceState.getStringArrayList("select_result");
        } else if (mode == 1
                && intent.hasExtra("default_list")) {
            selectedPaths = intent.getStringArrayListExtra("default_list");
        }

        commitButton = findViewById(R.id.commit);
        countView = findViewById(R.id.activity_selectimg_tv_count);

        LollipopDrawablesCompat.setBackground(commitButton, R.drawable.ripple_background_white, null);

        // Only mode 1 shows the commit button; in any other mode the screen ends through a single
        // pick or a camera shot.
        if (mode == 1) {
            updateCommitButton(selectedPaths);
            commitButton.setVisibility(View.VISIBLE);
            commitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty selection ends with RESULT_CANCELED rather than an empty result
                    // list.
                    if (selectedPaths != null && selectedPaths.size() > 0) {
                        Intent data = new Intent();
                        data.putStringArrayListExtra("select_result", selectedPaths);
                        setResult(RESULT_OK, data);
                    } else {
                        setResult(RESULT_CANCELED);
                    }
                    finish();
                }
            });

        } else {
            commitButton.setVisibility(View.GONE);
        }

        // After recreation the fragment manager restores the fragment, so adding it again would
        // stack a second grid.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("select_count_mode", mode);
            bundle.putBoolean("show_camera", showCamera);
            bundle.putStringArrayList("default_list", selectedPaths);

            getSupportFragmentManager().beginTransaction().add(R.id.image_grid, Fragment.instantiate(this, ImageSelectorFragment.class.getName(), bundle)).commit();
        }
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("select_result", selectedPaths);
    }

    @Override
    public void onCameraPhotoTaken(File photoFile) {
        if (photoFile != null) {
            // The scan broadcast asks the media scanner to index the new photo so it shows in the
            // gallery.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(photoFile));
            sendBroadcast(mediaScanIntent);

            Intent data = new Intent();
            // The new photo is appended to any earlier selection, and the screen finishes at once
            // with that list.
            selectedPaths.add(photoFile.getAbsolutePath());
            data.putStringArrayListExtra("select_result", selectedPaths);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onSingleImageSelected(String path) {
        Intent data = new Intent();
        selectedPaths.add(path);
        data.putStringArrayListExtra("select_result", selectedPaths);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onImageSelected(String path) {
        if (!selectedPaths.contains(path)) {
            selectedPaths.add(path);
        }

        updateCommitButton(selectedPaths);
    }

    @Override
    public void onImageDeselected(String path) {
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
        }

        updateCommitButton(selectedPaths);
    }

    @Override
    protected void applyStatusBarColor() {
        super.applyStatusBarColor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow cancels the pick and discards the selection.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
