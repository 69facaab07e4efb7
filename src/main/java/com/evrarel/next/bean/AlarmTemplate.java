package com.evrarel.next.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An alarm or note as stored by AlarmTemplateDao (one row of the alarm table). Two templates are
 * equal when their ids are, so a re-read row replaces or finds the loaded one in lists.
 */
public class AlarmTemplate implements Parcelable {
    /** Row id; -1 until the template is saved. */
    public long id = -1;
    /** Note content as JSON, see ContentJson. */
    public String content;
    /** Start of the alarm's day in millis (column alarm_date). */
    public long alarmDate;
    public int hour;
    public int minutes;
    /** Full alarm time in millis: alarmDate plus hour and minutes; set by AlarmTemplateDao on save. */
    public long time;
    public boolean enabled;
    /** The alarm has rung. */
    public boolean reminded;
    /** The alarm time has passed. */
    public boolean expired;
    /** True when the item lives in the events box instead of the planned list. */
    public boolean unPlanEvent;
    /** Order among alarms of the same time. */
    public int order;
    public int subOrder;
    /** The alarm the main list pages earlier alarms back from (pull-to-refresh); not stored. */
    public boolean selected;

    public AlarmTemplate() {
    }

    protected AlarmTemplate(Parcel in) {
        id = in.readLong();
        content = in.readString();
        alarmDate = in.readLong();
        hour = in.readInt();
        minutes = in.readInt();
        time = in.readLong();
        enabled = in.readInt() != 0;
        reminded = in.readInt() != 0;
        expired = in.readInt() != 0;
        unPlanEvent = in.readInt() != 0;
        order = in.readInt();
        subOrder = in.readInt();
        selected = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(content);
        dest.writeLong(alarmDate);
        dest.writeInt(hour);
        dest.writeInt(minutes);
        dest.writeLong(time);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(reminded ? 1 : 0);
        dest.writeInt(expired ? 1 : 0);
        dest.writeInt(unPlanEvent ? 1 : 0);
        dest.writeInt(order);
        dest.writeInt(subOrder);
        dest.writeInt(selected ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AlarmTemplate> CREATOR = new Creator<AlarmTemplate>() {
        @Override
        public AlarmTemplate createFromParcel(Parcel in) {
            return new AlarmTemplate(in);
        }

        @Override
        public AlarmTemplate[] newArray(int size) {
            return new AlarmTemplate[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        return o instanceof AlarmTemplate && ((AlarmTemplate) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "AlarmTemplate{id=" + id + ", alarmDate=" + alarmDate + ", " + hour + ":" + minutes
                + ", enabled=" + enabled + ", unPlanEvent=" + unPlanEvent + "}";
    }
}
