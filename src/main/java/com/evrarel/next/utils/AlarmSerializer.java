package com.evrarel.next.utils;

import android.os.Parcel;

import com.evrarel.next.bean.AlarmInstance;

/**
 * Packs an AlarmInstance into bytes for an Intent extra ("ring_alarm") and reads it back, so the
 * extra needs no class loader on the way.
 */
public class AlarmSerializer {

    public static byte[] serialize(AlarmInstance instance) {
        if (instance == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            instance.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /** The instance in bytes from serialize, or null. */
    public static AlarmInstance deserialize(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return AlarmInstance.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
