/*
 * Feeds an AdapterView with image folders plus a leading "all images" row at position 0, so every
 * folder index is shifted by one. Row 0 shows the total image count across folders and the first
 * folder's cover; the other rows bind their FolderInfo. selectedIndex marks one row with a visible
 * indicator. Row views are recycled through a holder stored as the view's tag.
 */
package com.evrarel.next.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evrarel.next.R;
import com.evrarel.next.bean.FolderInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<FolderInfo> folders = new ArrayList<>();
    /**
     * Pixel size from a dimension resource; only row 0's cover is resized to it.
     */
    int coverSize;
    /**
     * An adapter position, so 0 selects the "all" row.
     */
    int selectedIndex = 0;

    public FolderAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        coverSize = this.context.getResources().getDimensionPixelOffset(R.dimen.mis_folder_cover_size);
    }

    /**
     * Sums images over all folders; e.g. folders holding 3 and 5 images give 8. An empty list
     * gives 0.
     */
    private int countImages() {
        if (folders != null && folders.size() > 0) {
            int count = 0;
            for (FolderInfo folder : folders) {
                count += folder.images.size();
            }
            return count;
        }
        return 0;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public FolderInfo getFolder(int position) {
        // Position 0 has no folder and yields null; position 2 maps to folders.get(1).
        return position == 0 ? null : folders.get(position - 1);
    }

    public void setFolders(List<FolderInfo> folders) {
        // A non-empty list is stored by reference as given; null or empty input clears the current
        // list instead, so folders never becomes null.
        if (folders != null && folders.size() > 0) {
            this.folders = folders;
        } else {
            this.folders.clear();
        }

        notifyDataSetChanged();
    }

    public void setSelectedIndex(int index) {
        // Redraws only when the selection actually changes.
        if (selectedIndex != index) {
            this.selectedIndex = index;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // One extra row for the "all" entry, so an empty folder list still shows one row.
        return folders.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mis_list_item_folder, parent, false);
            holder = new FolderViewHolder(convertView);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }
        if (holder != null) {
            if (position == 0) {
                holder.name.setText(R.string.mis_folder_all);
                holder.path.setText("/sdcard");
                holder.size.setText(String.valueOf(countImages()));
                // With no folders, the cover image is not set here.
                if (folders.size() > 0) {
                    FolderInfo folder = folders.get(0);
                    if (folder != null) {
                        // Row 0 resizes the cover to coverSize and center-crops it; the
                        // placeholder and error cases use the same drawable.
                        Glide.with(context)
                                .load(new File(folder.cover.path))
                                .override(coverSize, coverSize)
                                .centerCrop()
                                .placeholder(R.drawable.mis_default_error)
                                .error(R.drawable.mis_default_error)
                                .into(holder.cover);
                    } else {
                        holder.cover.setImageResource(R.drawable.mis_default_error);
                    }

                }
            } else {
                holder.bind(getFolder(position));
            }

            // INVISIBLE rather than GONE keeps the indicator's space, so the row layout does not
            // shift as the selection moves.
            if (selectedIndex == position) {
                holder.indicator.setVisibility(View.VISIBLE);
            } else {
                holder.indicator.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    class FolderViewHolder {

        ImageView cover;
        TextView name;
        TextView path;
        TextView size;
        ImageView indicator;

        FolderViewHolder(View rootView) {
            cover = rootView.findViewById(R.id.cover);
            name = rootView.findViewById(R.id.name);
            path = rootView.findViewById(R.id.path);
            size = rootView.findViewById(R.id.size);
            indicator = rootView.findViewById(R.id.indicator);

            // Saved as the row view's tag so getView can reuse it when convertView comes back.
            rootView.setTag(this);
        }

        void bind(FolderInfo folder) {
            if (folder != null) {
                name.setText(folder.name);
                path.setText(folder.path);
                if (folder.images != null) {
                    size.setText(String.valueOf(folder.images.size()));
                } else {
                    // A folder without an image list shows "*" instead of a count.
                    size.setText("*");
                }
                if (folder.cover != null) {
                    Glide.with(context)
                            .load(new File(folder.cover.path))
                            .placeholder(R.drawable.mis_default_error)
                            .centerCrop()
                            .error(R.drawable.mis_default_error)
                            .into(cover);
                } else {
                    cover.setImageResource(R.drawable.mis_default_error);
                }
            }
        }

    }
}
