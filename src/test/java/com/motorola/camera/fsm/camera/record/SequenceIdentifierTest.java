/*
 * Writes a SequenceIdentifier with id 12 and shot type SINGLE into a Parcel, then a string and an
 * int, rewinds, and reads everything back. The later values come out intact only if reading the
 * identifier consumes exactly the bytes that writing it produced.
 */
package com.motorola.camera.fsm.camera.record;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.motorola.camera.ShotType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A shot's sequence id travels in a parcel among other values, which must come out intact. */
@RunWith(RobolectricTestRunner.class)
public class SequenceIdentifierTest {
    @Test
    public void aParcelKeepsTheValuesWrittenAfterTheId() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(SequenceIdentifier.getNewInstance(12, ShotType.SINGLE), 0);
        parcel.writeString("after the id");
        parcel.writeInt(7);
        // Reads start from the rewound position and must follow the order of the writes.
        parcel.setDataPosition(0);

        SequenceIdentifier id = parcel.readParcelable(SequenceIdentifier.class.getClassLoader());
        assertEquals(12, id.mSeqId);
        assertEquals(ShotType.SINGLE, id.mShotType);
        assertEquals("after the id", parcel.readString());
        assertEquals(7, parcel.readInt());
        parcel.recycle();
    }
}
