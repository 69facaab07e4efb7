/*
 * Binds an alarm's stored note content to a list row. bind first checks whether the template has
 * any content at all. bindContent then parses the content into note items and keeps the first
 * text, the first image path and the first recording. It shows the label, image and play view only
 * for the parts that exist. The image's size and margins depend on which other parts are present,
 * and the image is loaded at exactly that size. Subclasses such as CountDownViewHolder reuse the
 * public views and can turn off the final label-gravity step through labelAligned.
 */
package com.evrarel.next.viewholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evrarel.next.R;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.bean.NoteItem;
import com.evrarel.next.utils.ContentJson;
import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.utils.ScreenUtils;
import com.evrarel.next.view.RecordPlayView;

import java.util.List;

public class AlarmViewHolder extends BaseViewHolder<AlarmTemplate> {

    public ImageView image;
    public TextView label;
    public RecordPlayView playView;
    public AlarmTemplate template;
    public View container, card;
    /**
     * When labelAligned is false, bindContent returns before changing the label's gravity, so the
     * gravity from the layout stays in effect.
     */
    public boolean clickable = true, labelAligned = true;
    public boolean needRefresh;
    /**
     * Base spacing unit in pixels. Doubled, it is the screen-edge allowance for a full-width
     * image. It is also the thumbnail's inner padding, and tripled it is the gap between the
     * thumbnail and the label.
     */
    private int padding = ScreenUtils.dpToPx(4);
    private int imageSize;

    public AlarmViewHolder(Context context, ViewGroup viewGroup, int layoutResId) {
        super(context, viewGroup, layoutResId);
        initViews();
    }

    private void initViews() {
        label = itemView.findViewById(R.id.item_event_tv_label);
        image = itemView.findViewById(R.id.item_event_iv_img);
        playView = itemView.findViewById(R.id.item_event_play_view);
        container = itemView.findViewById(R.id.item_event_container);
        card = itemView.findViewById(R.id.item_event_card);
        // Side length of the square thumbnail, from the item_pic_size dimension. A full-width
        // image with no text is twice this tall.
        imageSize = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.item_pic_size);
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!!!!", "图片大小 = " + imageSize);
    }

    public void bind(AlarmTemplate template) {
        // The template is kept on the holder so later calls, such as
        // CountDownViewHolder.updateCountDown, can work without being passed it again.
        this.template = template;
        // Empty content hides the label, image and play view, and skips bindContent entirely.
        if (TextUtils.isEmpty(template.content)) {
            label.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
            playView.setVisibility(View.GONE);
        } else {
            label.setVisibility(View.VISIBLE);
            bindContent(template);
        }
    }

    public void bindContent(AlarmTemplate template) {
        // If parsing yields null, the method returns at once. The label stays visible from bind,
        // and the image and play view keep whatever visibility a previous binding gave them.
        List<NoteItem> items = ContentJson.parseContent(template.content);
        // Each value starts empty so that isEmpty means "not found yet". Only the first item of
        // each type is kept, but an item with empty content does not count, so a later item of the
        // same type can still fill the slot.
        String text = "", imagePath = "", record = "";
        if (items == null) return;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            NoteItem item = items.get(i);
            // 0: text, 1: image, 2: record
            switch (item.type) {
                case 0:
                    if (TextUtils.isEmpty(text)) {
                        text = item.content;
                    }
                    break;
                case 1:
                    if (TextUtils.isEmpty(imagePath)) {
                        imagePath = item.content;
                    }
                    break;
                case 2:
                    if (TextUtils.isEmpty(record)) {
                        record = item.content;
                    }
                    break;
            }
        }
        // 设置标签显示
        if (TextUtils.isEmpty(text)) {
            label.setVisibility(View.GONE);
        } else {
            label.setVisibility(View.VISIBLE);
            label.setText(text);
        }
        // 设置图片显示
        if (TextUtils.isEmpty(imagePath)) {
            this.image.setVisibility(View.GONE);
        } else {
            this.image.setVisibility(View.VISIBLE);
            // This cast requires the image's parent to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.image.getLayoutParams();
            // With an image but no text, the image spans the screen minus two padding units and is
            // twice imageSize tall. For example, a 1080px screen with 11px padding gives a width
            // of 1058px.
            if (TextUtils.isEmpty(text)) {
                params.width = ScreenUtils.getScreenWidth(itemView.getContext()) - padding * 2;
                params.height = (int) (imageSize * 2f);
                this.image.setPadding(0, 0, 0, 0);
                params.rightMargin = 0;
                this.image.setLayoutParams(params);
            } else {
                // With text, the image becomes a padded square thumbnail of side imageSize,
                // sitting three padding units to the left of the label.
                params.width = imageSize;
                params.height = imageSize;
                params.rightMargin = padding * 3;
                this.image.setPadding(padding, padding, padding, padding);
                this.image.setLayoutParams(params);
            }
            // A recording with no text keeps the full width but lowers the height from 2 ×
            // imageSize to imageSize. This overrides the values from the branch above.
            if (!TextUtils.isEmpty(record) && TextUtils.isEmpty(text)) {
                params.width = ScreenUtils.getScreenWidth(itemView.getContext()) - padding * 2;
                params.height = imageSize;
                params.rightMargin = 0;
                this.image.setPadding(0, 0, 0, 0);
                this.image.setLayoutParams(params);
            }


            // The final params size is passed to override, so the image is decoded at its laid-out
            // size. img_null is shown while loading and if loading fails.
            Glide.with(itemView.getContext()).load(imagePath)
                    .placeholder(R.drawable.img_null)
                    .override(params.width, params.height)
                    .centerCrop()
                    .error(R.drawable.img_null)
                    .into(this.image);
        }
        // 设置录音播放按钮显示
        if (TextUtils.isEmpty(record)) {
            this.playView.setVisibility(View.GONE);
        } else {
            this.playView.setVisibility(View.VISIBLE);
            this.playView.setPalyPath(record, getAdapterPosition());
        }
        // 设置标签gravity
        if (!labelAligned) return;
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "事件盒子显示");
        // The label is pinned to the top when there is no text or when an image sits beside it.
        // Text on its own is centred vertically.
        if (TextUtils.isEmpty(text) || !TextUtils.isEmpty(imagePath)) {
            label.setGravity(Gravity.TOP  | Gravity.LEFT);
        } else {
            label.setGravity(Gravity.CENTER_VERTICAL  | Gravity.LEFT);
        }
    }
}
