/*
 * Turns the alarm row into a large card that shows the alarm time, date, weekday and a countdown
 * to the next ring. The constructor runs the parent's view lookup, finds the extra views, and
 * sizes all of them from one height derived from the screen dimensions. bind lets the parent fill
 * in the content, then sets the time, date and status. bindStatus and updateCountDown both ask
 * AlarmCalculator for the remaining time and choose the text, visibility and background drawable
 * from it. updateCountDown depends on the template stored by the last bind.
 */
package com.evrarel.next.viewholder;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.next.R;
import com.evrarel.next.alarm.AlarmCalculator;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.utils.DateUtils2;
import com.evrarel.next.utils.ScreenUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CountDownViewHolder extends AlarmViewHolder {

    public View cardView, contentCard;
    private View countDownBackground, mainContainer;
    private TextView timeText, dateText, weekText, countDownText, formatText;
    /**
     * Height in pixels given to the main container. It is computed once per holder, and every
     * margin and size in layoutViews is a fraction of it.
     */
    private int availableHeight;
    public CountDownViewHolder(Context context, ViewGroup viewGroup, int layoutResId) {
        super(context, viewGroup, layoutResId);
        initCountDownViews();
    }

    private void initCountDownViews() {
        countDownText = itemView.findViewById(R.id.item_main_tv_count_down);
        formatText = itemView.findViewById(R.id.item_main_tv_format);
        timeText = itemView.findViewById(R.id.item_main_tv_time);
        dateText = itemView.findViewById(R.id.item_main_tv_date);
        cardView = itemView.findViewById(R.id.item_main_card_view);
        weekText = itemView.findViewById(R.id.item_main_tv_week);
        countDownBackground = itemView.findViewById(R.id.item_main_rl_countdown);
        contentCard = itemView.findViewById(R.id.item_main_content_card);
        mainContainer = itemView.findViewById(R.id.item_main_container);
        LollipopDrawablesCompat.setBackground(mainContainer, R.drawable.ripple_background_demo, null, true);
        // Turned off so that bindContent leaves the card label's gravity as the layout defines it.
        labelAligned = false;
        // Example: a 1920×1080 screen where 125dp is 344px gives (1920 − 1080 × 6 / 8.5 − 344) /
        // 1.26 = (1920 − 762.35 − 344) / 1.26 ≈ 645.
        availableHeight = (int) ((ScreenUtils.getScreenHeight(itemView.getContext()) - ScreenUtils.getScreenWidth(itemView.getContext()) * 6f / 8.5f - ScreenUtils.dpToPx(125)) /  1.26f);
        layoutViews();
    }

    private void layoutViews() {
        // These casts require mainContainer to sit in a FrameLayout and the other views in a
        // RelativeLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainContainer.getLayoutParams();
        params.height = availableHeight;
        mainContainer.setLayoutParams(params);
        Log.d("!!!!!!!!!!!!!!!!!!", "availableHeight = " + availableHeight);
        int topPadding = 0;
        // Taller containers get a proportionally larger top padding. With 645px, the padding is
        // 0.32 × 645 = 206px; with 450px, it is 0.28 × 450 = 126px.
        if (availableHeight > 550) {
            topPadding = (int) (availableHeight * 0.32f);
        } else if (availableHeight > 400){
            topPadding = (int) (availableHeight * 0.28f);
        } else {
            topPadding = (int) (availableHeight * 0.24f);
        }
        mainContainer.setPadding(0, topPadding, 0, 0);
        RelativeLayout.LayoutParams bgParams = (RelativeLayout.LayoutParams) countDownBackground.getLayoutParams();
        // The countdown background is slightly wider than it is tall. With 645px, it is 238px tall
        // and 280px wide.
        bgParams.height = (int) (availableHeight / 2.7f);
        bgParams.width = (int) (availableHeight / 2.3f);
        countDownBackground.setLayoutParams(bgParams);
        RelativeLayout.LayoutParams timeParams = (RelativeLayout.LayoutParams) timeText.getLayoutParams();
        // The time and date share a top margin of height / 7, so they sit on the same line (92px
        // when the height is 645).
        timeParams.topMargin = (int) (availableHeight / 7f);
        timeText.setLayoutParams(timeParams);

        RelativeLayout.LayoutParams dateParams = (RelativeLayout.LayoutParams) dateText.getLayoutParams();
        dateParams.topMargin = (int) (availableHeight / 7f);
        // The date and weekday share a left margin of height / 1.8 (358px when the height is 645),
        // so they form one column.
        dateParams.leftMargin = (int) (availableHeight / 1.8f);
        dateText.setLayoutParams(dateParams);

        RelativeLayout.LayoutParams weekParams = (RelativeLayout.LayoutParams) weekText.getLayoutParams();
        weekParams.leftMargin = (int) (availableHeight / 1.8f);
        weekText.setLayoutParams(weekParams);

        RelativeLayout.LayoutParams countParams = (RelativeLayout.LayoutParams) countDownText.getLayoutParams();
        countParams.topMargin = (int) (availableHeight / 17f);
        countDownText.setLayoutParams(countParams);
    }

    private void bindTime(AlarmTemplate template) {
        // Hour and minute are zero-padded, so 7 and 5 are shown as "07:05".
        timeText.setText(String.format("%02d", template.hour) + ":" + String.format("%02d", template.minutes));
        // An alarm that has already rung and is now disabled is drawn in the reminded color.
        if (template.reminded && !template.enabled) {
            timeText.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.reminded_time_color, null));
        } else {
            timeText.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.remind_time_color, null));
        }
        bindDate(template);
        bindStatus(template);
    }

    private void bindDate(AlarmTemplate template) {
        // The weekday comes from the template's epoch-millisecond time in the default locale's
        // long form. The date line shows the year with abbreviated month and day names.
        GregorianCalendar calendar = new GregorianCalendar(Locale.getDefault());
        calendar.setTimeInMillis(template.time);
        String week = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        dateText.setText(DateUtils.formatDateTime(itemView.getContext(), template.time,  DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL));
        weekText.setText(week);
    }

    @Override
    public void bind(AlarmTemplate template) {
        // The parent binds first so that the template and content are in place. bindTime then also
        // runs bindDate and bindStatus.
        super.bind(template);
        bindTime(template);
    }

    public void updateCountDown() {
        // This does nothing before the first bind, or for a disabled alarm, so the countdown views
        // keep their last state.
        if (template == null || !template.enabled) return;
        AlarmCalculator.getRemainingTime(template);
        if (!template.enabled) {
            countDownText.setVisibility(View.INVISIBLE);
            formatText.setVisibility(View.INVISIBLE);
            return;
        } else {
            countDownText.setVisibility(View.VISIBLE);
            formatText.setVisibility(View.VISIBLE);
        }
        long remains = AlarmCalculator.getRemainingTime(template);
        String countDown = DateUtils2.formatCountDown(remains);
        // If the formatted countdown is empty, the previous text and background stay on screen.
        if (TextUtils.isEmpty(countDown)) return;
        countDownText.setText(countDown);
        formatText.setText(DateUtils2.formatCountDownDesc(itemView.getContext(), remains));
        // The countdown level picks one of three backgrounds. Any level other than 1 or 2 uses
        // ic_countdown1.
        switch (DateUtils2.getCountDownLevel(remains)) {
            case 2:
                countDownBackground.setBackgroundResource(R.drawable.ic_countdown2);
                break;
            case 1:
                countDownBackground.setBackgroundResource(R.drawable.ic_countdown3);
                break;
            default:
                countDownBackground.setBackgroundResource(R.drawable.ic_countdown1);
                break;
        }
    }
    public void bindStatus(AlarmTemplate template) {
        long remaining = AlarmCalculator.getRemainingTime(template);
        // A negative remaining time, or an alarm that has rung and is disabled, gives the expired
        // look: the countdown is hidden, the ic_countdown4 background is used, and both the time
        // and the label use the reminded color.
        if (remaining < 0 || (template.reminded && !template.enabled)) {
            countDownText.setVisibility(View.INVISIBLE);
            formatText.setVisibility(View.INVISIBLE);
            countDownBackground.setBackgroundResource(R.drawable.ic_countdown4);
            timeText.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.reminded_time_color, null));
            label.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.reminded_time_color, null));
        } else {
            label.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.black, null));
            timeText.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.remind_time_color, null));
            // A disabled alarm that has not rung hides the countdown but keeps whatever background
            // the view already had.
            if (!template.enabled) {
                countDownText.setVisibility(View.INVISIBLE);
                formatText.setVisibility(View.INVISIBLE);
                return;
            } else {
                countDownText.setVisibility(View.VISIBLE);
                formatText.setVisibility(View.VISIBLE);
            }
            long remains = AlarmCalculator.getRemainingTime(template);
            String countDown = DateUtils2.formatCountDown(remains);
            if (TextUtils.isEmpty(countDown)) return;
            countDownText.setText(countDown);
            formatText.setText(DateUtils2.formatCountDownDesc(itemView.getContext(), remains));
            switch (DateUtils2.getCountDownLevel(remains)) {
                case 2:
                    countDownBackground.setBackgroundResource(R.drawable.ic_countdown2);
                    break;
                case 1:
                    countDownBackground.setBackgroundResource(R.drawable.ic_countdown3);
                    break;
                default:
                    countDownBackground.setBackgroundResource(R.drawable.ic_countdown1);
                    break;
            }
        }
    }
}
