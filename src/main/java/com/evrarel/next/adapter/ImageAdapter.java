/*
 * Supplies a grid of local images, optionally preceded by a camera cell at position 0, with a
 * toggled multi-selection. When showCamera is on, every image index is shifted by one and the
 * camera cell has its own view type. Selected images live in selectedImages and show on bind as a
 * checkmark and mask. Toggling, restoring or replacing images triggers a redraw of all cells.
 */
package com.evrarel.next.adapter;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evrarel.next.R;
import com.evrarel.next.bean.ImageInfo;
import com.evrarel.next.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private boolean showCamera = true;
    private boolean selectable = true;
    private List<ImageInfo> images = new ArrayList<>();
    private List<ImageInfo> selectedImages = new ArrayList<>();

    /**
     * Cell width in pixels: screen width divided by the column count, e.g. 1080 / 3 = 360. Integer
     * division drops any remainder.
     */
    final int itemSize;

    public ImageAdapter(Context context, boolean showCamera, int column) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.showCamera = showCamera;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = 0;
        // Display.getSize is used from API 13 (HONEYCOMB_MR2) on; older versions read the width
        // with getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
        } else {
            screenWidth = wm.getDefaultDisplay().getWidth();
        }
        itemSize = screenWidth / column;

        LogUtils.debugWithTag("!!!!!!!!!!!!!!", "\u5bbd\u5ea6 = " + itemSize);
    }

    /**
     * Matches by path, ignoring case, and returns the first match, or null when nothing matches or
     * the list is empty.
     */
    private ImageInfo findImage(String imagePath) {
        if (images != null && images.size() > 0) {
            for (ImageInfo image : images) {
                if (image.path.equalsIgnoreCase(imagePath)) {
                    return image;
                }
            }
        }

        return null;
    }

    public ImageInfo getImage(int position) {
        // With the camera cell, position 0 yields null and position n maps to images.get(n - 1);
        // without it, positions map directly.
        return isShowCamera() ? position == 0 ? null : images.get(position - 1) : images.get(position);
    }

    public void toggleSelection(ImageInfo image) {
        // Membership uses ImageInfo.equals, so toggling the same image a second time unselects it.
        if (selectedImages.contains(image)) {
            selectedImages.remove(image);
        } else {
            selectedImages.add(image);
        }
        notifyDataSetChanged();
    }

    public void restoreSelection(ArrayList<String> selection) {
        // Paths with no matching image are skipped. Matches are added to the current selection
        // without clearing it first.
        for (String path : selection) {
            ImageInfo image = findImage(path);
            if (image != null) {
                selectedImages.add(image);
            }
        }

        // Redraws only when something ended up selected.
        if (selectedImages.size() > 0) {
            notifyDataSetChanged();
        }
    }

    public void setImages(List<ImageInfo> images) {
        selectedImages.clear();
        // The selection is always cleared. Null or empty input clears the current list instead of
        // being stored, so images is never null. A copy is kept, so the caller's list is never
        // cleared.
        if (images != null && images.size() > 0) {
            this.images = new ArrayList<>(images);
        } else {
            this.images.clear();
        }

        notifyDataSetChanged();
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void setShowCamera(boolean showCamera) {
        // Redraws only when the flag changes, since every image index shifts by one.
        if (this.showCamera != showCamera) {
            this.showCamera = showCamera;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return isShowCamera() ? images.size() + 1 : images.size();
    }

    @Override
    public Object getItem(int position) {
        return getImage(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, camera (0) and image (1), so the recycler hands convertView back only to
        // cells of the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (isShowCamera() && position == 0) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isShowCamera() && position == 0) {
            // The camera cell is inflated anew on every call; convertView is not reused for it.
            return inflater.inflate(R.layout.mis_list_item_camera, parent, false);
        }
        ImageViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mis_list_item_image, parent, false);
            holder = new ImageViewHolder(convertView);
        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }

        if (holder != null) {
            holder.bind(getImage(position));
        }

        return convertView;
    }

    class ImageViewHolder {

        ImageView image;
        ImageView checkmark;
        View mask;

        ImageViewHolder(View rootView) {
            image = rootView.findViewById(R.id.image);
            checkmark = rootView.findViewById(R.id.checkmark);
            mask = rootView.findViewById(R.id.mask);

            // Stored as the tag so getView can recover it from convertView.
            rootView.setTag(this);
        }

        void bind(ImageInfo image) {
            if (image != null) {
                // In selectable mode, a selected image shows the selected checkmark and the mask.
                // Otherwise the checkmark is hidden.
                if (selectable) {
                    checkmark.setVisibility(View.VISIBLE);
                    if (selectedImages.contains(image)) {
                        checkmark.setImageResource(R.drawable.ic_pic_selected);
                        mask.setVisibility(View.VISIBLE);
                    } else {
                        checkmark.setImageResource(R.drawable.ic_pic_unselected);
                        mask.setVisibility(View.GONE);
                    }
                } else {
                    checkmark.setVisibility(View.GONE);
                }
                File file = new File(image.path);
                // A missing file shows the error drawable directly, without a Glide request.
                if (file.exists()) {
                    Glide.with(context)
                            .load(file)
                            .centerCrop()
                            .placeholder(R.drawable.mis_default_error)
                            .error(R.drawable.mis_default_error)
                            .into(this.image);
                } else {
                    this.image.setImageResource(R.drawable.mis_default_error);
                }
            }
        }

    }
}
