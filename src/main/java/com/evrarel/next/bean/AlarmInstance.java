package com.evrarel.next.bean;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * One ringing of an alarm, stored by AlarmInstanceDao. hashCode and equals come from the id, as
 * hashCode is the notification id and must match for a freshly loaded instance.
 */
public class AlarmInstance implements Parcelable {
    /** Row id; -1 until the instance is saved. */
    public long id = -1;
    /** Id of the AlarmTemplate that rings; -1 for none. */
    public long alarmId = -1;
    /** Time to ring in millis. */
    public long time;
    public Uri ringtoneUri;
    /** Ringing state, as AlarmStateManager defines it. */
    public int state;

    public AlarmInstance() {
    }

    protected AlarmInstance(Parcel in) {
        id = in.readLong();
        alarmId = in.readLong();
        time = in.readLong();
        ringtoneUri = in.readParcelable(Uri.class.getClassLoader());
        state = in.readInt();
    }

    public Calendar getAlarmTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(alarmId);
        dest.writeLong(time);
        dest.writeParcelable(ringtoneUri, flags);
        dest.writeInt(state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AlarmInstance> CREATOR = new Creator<AlarmInstance>() {
        @Override
        public AlarmInstance createFromParcel(Parcel in) {
            return new AlarmInstance(in);
        }

        @Override
        public AlarmInstance[] newArray(int size) {
            return new AlarmInstance[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        return o instanceof AlarmInstance && ((AlarmInstance) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "AlarmInstance{id=" + id + ", alarmId=" + alarmId + ", time=" + time
                + ", ringtoneUri=" + ringtoneUri + ", state=" + state + "}";
    }
}
