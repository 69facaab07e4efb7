/*
 * Shows the device's JPEG and PNG images from MediaStore in a grid, lets the user pick one image
 * or several, switch between folders, or take a new photo, and reports every choice to the host
 * activity through ImageCallback. onActivityCreated first makes sure the read permission is held
 * (asking with code 101 if not), then starts loader 0. loaderCallbacks turns the cursor into
 * ImageInfo rows for the grid and, on the first load only, groups them by parent directory for the
 * folder popup. Multi-select state lives in selectedPaths and is re-applied to the adapter after
 * each load or folder switch. The camera path runs openCamera, then captureImage, then
 * onActivityResult with code 100, and tempFile carries the output file across those steps.
 */
package com.evrarel.next.alarmlist;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.next.R;
import com.evrarel.next.adapter.FolderAdapter;
import com.evrarel.next.adapter.ImageAdapter;
import com.evrarel.next.bean.FolderInfo;
import com.evrarel.next.bean.ImageInfo;
import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.utils.PreferenceHelper;
import com.evrarel.next.utils.ScreenUtils;
import com.evrarel.next.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 多图选择
 */
public class ImageSelectorFragment extends Fragment {

    // 结果数据
    private ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * Anchor view for the folder popup, so the popup opens against the footer.
     */
    private View footerView;
    /**
     * Shows the current folder name ("all" or a folder's name) and opens or closes the folder
     * popup when tapped.
     */
    private TextView categoryButton;
    /**
     * Created lazily on the first tap of categoryButton, so it is null until then.
     */
    private ListPopupWindow folderPopup;

    private FolderAdapter folderAdapter; // 图片文件夹
    private ImageAdapter imageAdapter; // 图片列表
    /**
     * Folders keyed by each image's parent directory path; filled only during the first completed
     * load.
     */
    private ArrayList<FolderInfo> folders = new ArrayList<>();
    /**
     * Set once the first non-empty load has built the folders, so later reloads of loader 0
     * (picking "all" again) don't add duplicate folders or images.
     */
    private boolean foldersLoaded = false;
    private GridView gridView;

    /**
     * Output file for the current camera capture; it is stored in the saved instance state so
     * onActivityResult still finds it after the fragment is recreated.
     */
    private File tempFile;
    private PreferenceHelper preferences;

    /**
     * Host activity, cast in onAttach; it receives every selection and the captured photo.
     */
    private ImageCallback callback;

    /**
     * Linear search comparing paths with TextUtils.equals, which treats two nulls as equal;
     * returns null when no folder matches.
     */
    private FolderInfo findFolderByPath(String path) {
        if(folders != null) {
            for(FolderInfo folderInfo : folders) {
                if(TextUtils.equals(folderInfo.path, path)) {
                    return folderInfo;
                }
            }
        }
        return null;
    }

    /**
     * Sizes the popup to the full screen width and 0.5625 of the screen height (for example, a
     * 1920 px tall screen gives 1080 px). It needs folderAdapter and footerView, which
     * onViewCreated sets before the button can be tapped.
     */
    private void initFolderPopup() {
        Point screenSize = ScreenUtils.getScreenSize(getActivity());
        int width = screenSize.x;
        int height = (int) (screenSize.y * 0.5625f);
        folderPopup = new ListPopupWindow(getActivity());
        folderPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        folderPopup.setAdapter(folderAdapter);
        folderPopup.setContentWidth(width);
        folderPopup.setWidth(width);
        folderPopup.setHeight(height);
        folderPopup.setAnchorView(footerView);
        folderPopup.setModal(true);
        folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                    // The row is marked at once; dismissing and switching the grid waits 100 ms on
                    // a Handler created on the calling thread.
                    folderAdapter.setSelectedIndex(position);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            folderPopup.dismiss();

                            // Position 0 is handled as the "all" entry: loader 0 is restarted so
                            // the full list is reloaded from MediaStore, and since foldersLoaded
                            // is already true the folder list is left as it is.
                            if (position == 0) {
                                getActivity().getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
                                categoryButton.setText(R.string.mis_folder_all);
                                if (isShowCamera()) {
                                    imageAdapter.setShowCamera(true);
                                } else {
                                    imageAdapter.setShowCamera(false);
                                }
                            } else {
                                // Any other position shows the folder's cached image list instead
                                // of querying again, with the camera tile hidden; saved selections
                                // are re-applied because the adapter's list was replaced.
                                FolderInfo folderInfo = (FolderInfo) parent.getAdapter().getItem(position);
                                if (null != folderInfo) {
                                    imageAdapter.setImages(folderInfo.images);
                                    categoryButton.setText(folderInfo.name);
                                    // 设定默认选择
                                    if (selectedPaths != null && selectedPaths.size() > 0) {
                                        imageAdapter.restoreSelection(selectedPaths);
                                    }
                                }
                                imageAdapter.setShowCamera(false);
                            }

                            // 滑动到最初始位置
                            gridView.smoothScrollToPosition(0);
                        }
                    }, 100);

            }
        });
    }

    /**
     * In mode 1 the path is toggled in selectedPaths, the matching callback fires, and the adapter
     * flips the tile's state; in mode 0 only the path is reported and nothing is kept. Other modes
     * and a null image do nothing.
     */
    private void handleImageSelection( ImageInfo image, int selectMode) {
        if (null == image) {
            return;
        }

        if (selectMode == 1) {
            if(selectedPaths.contains(image.path)) {
                selectedPaths.remove(image.path);
                if(callback != null) {
                    callback.onImageDeselected(image.path);
                }
            } else {
                selectedPaths.add(image.path);
                if(callback != null) {
                    callback.onImageSelected(image.path);
                }
            }
            imageAdapter.toggleSelection(image);
        } else if (selectMode == 0) {
            if (null != callback) {
                callback.onSingleImageSelected(image.path);
            }
        }
    }

    /**
     * The positive button runs the given listener; the negative button just closes the dialog.
     */
    private void showSettingsDialog(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setTitle(getString(R.string.help))
                .setPositiveButton(getString(R.string.setting), onClickListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create().show();
    }

    /**
     * From Android 6.0 on, the camera permission is checked at run time. If the system would not
     * show a rationale and the camera has already been asked for once ("is_first_camera" is
     * false), the request is treated as refused for good and the dialog sends the user to the
     * app's settings screen. Otherwise it asks with code 100, which onRequestPermissionsResult
     * handles. Below 6.0 the capture starts directly.
     */
    private void openCamera() {
        LogUtils.infoWithTag("!!!!!!!!!!!!!!", "打开相机 ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LogUtils.infoWithTag("!!!!!!!!!!!!!", "相机权限 = " + ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) + ",写sd卡 = " + ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE));
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                boolean isFirst = preferences.readBoolean("is_first_camera", true);
                LogUtils.infoWithTag("!!!!!!!!!!!!!", "isFirst = " + isFirst + ", 是否显示自己的 = " + ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA));

                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA) && !isFirst ) {
                    showSettingsDialog(getString(R.string.allow_permission, getString(R.string.cameara_and_local_permission)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", ImageSelectorFragment.this.getContext().getPackageName(), null));
                            startActivity(intent);
                        }
                    });
                } else {
                    requestPermissions( new String[]{Manifest.permission.CAMERA}, 100);
                }
            } else {
                captureImage();
            }
        } else {
            captureImage();
        }
    }

    private void captureImage() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
                // An IOException is only printed; the check below then decides whether to
                // continue.
                tempFile = StorageUtils.createPhotoFile(getActivity());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (tempFile != null && tempFile.exists() ) {
                // A file:// Uri may not leave the app (Android 7.0); the camera app writes through
                // a content Uri of the app's FileProvider instead.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", tempFile));
                // Lets the camera app write to the content Uri for this one request.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Code 100 brings the result back to onActivityResult.
                startActivityForResult(takePictureIntent, 100);
            } else {
                Toast.makeText(getActivity(), R.string.image_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.mis_msg_no_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 是否展示照相机
     */
    private boolean isShowCamera(){
        // Defaults to true both when there are no arguments and when "show_camera" is absent.
        return getArguments() == null || getArguments().getBoolean("show_camera", true);
    }

    private int getSelectCountMode(){
        // 1 means multi-select and 0 single, as handleImageSelection reads them. With no arguments
        // the result is 1, but with arguments lacking "select_count_mode", getInt returns 0, so
        // the mode becomes single.
        return getArguments() == null ? 1 :getArguments().getInt("select_count_mode");
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if(savedInstanceState != null) {
            // Takes back the capture file written by onSaveInstanceState, for a camera result that
            // comes in after recreation.
            tempFile = (File) savedInstanceState.getSerializable("key_temp_file");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("key_temp_file", tempFile);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        preferences = new PreferenceHelper(getContext());
        final int selectMode = getSelectCountMode();
        // Preselected paths are taken only in multi-select mode, and an empty or missing
        // "default_list" keeps the current list.
        if(selectMode == 1 && getArguments() != null) {
            ArrayList<String> defaultList = getArguments().getStringArrayList("default_list");
            if (defaultList != null && defaultList.size() > 0) {
                selectedPaths = defaultList;
            }
        }

        imageAdapter = new ImageAdapter(getActivity(), isShowCamera(), 4);
        // Tiles can be marked only in multi-select mode; in single mode a tap just reports the
        // path.
        imageAdapter.setSelectable(selectMode == 1);

        footerView =  view.findViewById(R.id.footer);
        categoryButton = view.findViewById(R.id.category_btn);
        categoryButton.setText(R.string.mis_folder_all);
        LollipopDrawablesCompat.setBackground(categoryButton, R.drawable.ripple_background_demo, null);
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (folderPopup == null) {
                    initFolderPopup();
                }

                if (folderPopup.isShowing()) {
                    folderPopup.dismiss();
                } else {
                    folderPopup.show();
                    // Scrolls the list to the row above the selected folder, for example selected
                    // index 5 gives 4; index 0 stays 0.
                    int index = folderAdapter.getSelectedIndex();
                    index = index == 0 ? index : index - 1;
                    folderPopup.getListView().setSelection(index);
                }
            }
        });

        gridView = view.findViewById(R.id.grid);
        gridView.setAdapter(imageAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While the camera tile is shown it takes position 0, so image rows start at
                // position 1.
                if (imageAdapter.isShowCamera()) {
                    // Position 0 is the camera item when it is shown in the grid.
                    if (position == 0) {
                        openCamera();
                    }else {
                        ImageInfo image = (ImageInfo) parent.getAdapter().getItem(position);
                        handleImageSelection(image, selectMode);
                    }
                } else {
                    ImageInfo image = (ImageInfo) parent.getAdapter().getItem(position);
                    handleImageSelection(image, selectMode);
                }
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Created here, before onActivityCreated starts the loader and before any tap can build
        // the popup, since both use it.
        folderAdapter = new FolderAdapter(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
         return  inflater.inflate(R.layout.mis_fragment_multi_image, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reading the pictures is asked for at run time since Android 6.0 (13: READ_MEDIA_IMAGES);
        // the grid loads once it is granted.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        // Without the permission, loading waits for the result of request 101, which starts loader
        // 0.
        if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, 101);
            return;
        }
        // Loader 0 is registered with the activity's loader manager, so its id is shared at
        // activity level.
        getActivity().getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK the file is handed to the callback. Otherwise the capture file is deleted
        // once, and tempFile is cleared if deletion succeeds.
        if(requestCode == 100) {
            if(resultCode == Activity.RESULT_OK) {
                // On success the file is only handed over, and tempFile keeps pointing at it.
                if(tempFile != null) {
                    if(callback != null) {
                        callback.onCameraPhotoTaken(tempFile);
                    }
                }
            } else {
                if (tempFile != null && tempFile.exists()) {
                    if (tempFile.delete()) {
                        tempFile = null;
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement ImageCallback; otherwise attaching fails with a
        // ClassCastException.
        super.onAttach(context);

        try {
            callback = (ImageCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("The Activity must implement MultiImageSelectorFragment.Callback interface...");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // An open popup is closed before the new configuration is applied; its size was fixed from
        // the screen size when it was built.
        if (folderPopup != null) {
            if (folderPopup.isShowing()) {
                folderPopup.dismiss();
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the image list and the folder groups from MediaStore cursors, and publishes them to
     * the two adapters on the main thread.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        // Column order matters: index 0 is the file path, 1 the display name, 2 the date added, 3
        // the MIME type, 4 the size and 5 the row id.
        private final String[] projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media._ID};

        // An empty or null path counts as missing, so no File is built from it.
        private boolean fileExist(String path){
            return !TextUtils.isEmpty(path)?new File(path).exists():false;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader cursorLoader = null;
            if(id == 0) {
                // Loader 0 selects non-empty JPEG and PNG rows, newest first by DATE_ADDED.
                cursorLoader = new CursorLoader(getActivity(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        projection[4] + ">0 AND (" + projection[3] + "=? OR " + projection[3] + "=?)",
                        new String[]{"image/jpeg", "image/png"}, projection[2] + " DESC");
            } else if(id == 1) {
                // Loader 1 needs args with "path"; that value is wrapped for LIKE, so "DCIM"
                // matches any file path containing "DCIM".
                cursorLoader = new CursorLoader(getActivity(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        projection[4] + ">0 AND "+projection[0]+" like ?",
                        new String[]{"%" + args.getString("path") + "%"}, projection[2] + " DESC");
            }
            // Any other id returns null.
            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A null or empty cursor leaves the grid and folders as they were.
            if (data != null) {

                if(data.getCount() > 0) {
                    List<ImageInfo> images = new ArrayList<>();
                    data.moveToFirst();
                    do{

                        String path = data.getString(data.getColumnIndexOrThrow(projection[0]));
                        String name = data.getString(data.getColumnIndexOrThrow(projection[1]));
                        long dateTime = data.getLong(data.getColumnIndexOrThrow(projection[2]));

                        // Rows whose file is gone from disk are skipped; in a do-while, continue
                        // jumps to moveToNext, so the loop still advances.
                        if(!fileExist(path)) {
                            continue;
                        }

                        ImageInfo imageInfo = null;
                        // Rows without a display name are not added to the grid list.
                        if(!TextUtils.isEmpty(name)) {
                            imageInfo = new ImageInfo(path, name, dateTime);
                            images.add(imageInfo);
                        }

                        // Folders are built only on the first load; later loads just refresh the
                        // grid.
                        if (!foldersLoaded) {

                            File parentFile = new File(path).getParentFile();
                            if (parentFile == null || !parentFile.exists()) {
                                continue;
                            }

                            String parentPath = parentFile.getAbsolutePath();

                            // Rows arrive newest first, so the image that creates a folder, and so
                            // becomes its cover, is that folder's most recent one.
                            FolderInfo folder = findFolderByPath(parentPath);
                            if (folder != null) {
                                folder.images.add(imageInfo);
                            } else {
                                folder = new FolderInfo();
                                folder.name = parentFile.getName();
                                folder.path = parentPath;
                                folder.cover = imageInfo;
                                List<ImageInfo> imageList = new ArrayList<ImageInfo>();
                                imageList.add(imageInfo);
                                folder.images = imageList;
                                folders.add(folder);
                            }
                        }
                    }while(data.moveToNext());

                    // The whole grid list is replaced on every load.
                    imageAdapter.setImages(images);

                    // 设定默认选择
                    if(selectedPaths != null && selectedPaths.size()>0) {
                        imageAdapter.restoreSelection(selectedPaths);
                    }

                    if(!foldersLoaded) {
                        // The folder list goes to the popup adapter once and is not rebuilt after
                        // that.
                        folderAdapter.setFolders(folders);
                        foldersLoaded = true;
                    }

                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * Implemented by the host activity: onSingleImageSelected is used in mode 0, the select and
     * deselect calls in mode 1, and onCameraPhotoTaken after a capture that returns RESULT_OK.
     */
    public interface ImageCallback {
        void onSingleImageSelected(String path);
        void onImageSelected(String path);
        void onImageDeselected(String path);
        void onCameraPhotoTaken(File photoFile);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The camera's first-ask flag is cleared whatever the answer, so a later refusal with no
        // rationale leads to the settings dialog; if granted, the capture starts at once.
        if(requestCode == 100) {
            preferences.saveBoolean("is_first_camera", false);
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                captureImage();
            }
        } else if (requestCode == 101) {
            // If granted, the grid loads now; if refused, it stays empty until the fragment is
            // created again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getActivity().getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
