/*
 * Identifies a capture sequence by a numeric id, shot type, shot count and optional MCF instance,
 * and can travel through a Parcel. New ids come from a counter persisted in the SEQ_ID setting,
 * while the other factories reuse an existing id or derive it from an MCF job id. Equality and
 * hashing ignore the reprocess type.
 */
package com.motorola.camera.fsm.camera.record;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.motorola.camera.ShotType;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfInstanceIdentifier;
import com.motorola.camera.settings.SettingsManager;

import java.util.Objects;

public class SequenceIdentifier implements Parcelable {
    public static final int SEQUENCE_MIN = 0;
    public static final int SEQUENCE_MAX = 32767;
    public final int mSeqId;
    public final ShotType mShotType;
    public final int mShotCount;
    public final McfInstanceIdentifier mMcfInstanceId;
    public final Mcf.ReprocessType mReprocessType;

    private SequenceIdentifier(@NonNull ShotType shotType) {
        mSeqId = getSequenceId();
        mShotType = shotType;
        mShotCount = 0;
        mMcfInstanceId = null;
        mReprocessType = Mcf.ReprocessType.INVALID;
    }

    private SequenceIdentifier(int seqId, @NonNull ShotType type, int shotCount,
                               McfInstanceIdentifier mcfInstanceId, Mcf.ReprocessType reprocessType) {
        mSeqId = seqId;
        mShotType = type;
        mShotCount = shotCount;
        mMcfInstanceId = mcfInstanceId;
        mReprocessType = reprocessType;
    }

    public static final Parcelable.Creator<SequenceIdentifier>  CREATOR =
            new Parcelable.Creator<SequenceIdentifier>() {
                public SequenceIdentifier createFromParcel(Parcel in) {
                    return new SequenceIdentifier(in);
                }

                public SequenceIdentifier[] newArray(int size) {
                    return new SequenceIdentifier[size];
                }
            };

    /**
     * Reads must follow the order of writeToParcel. mReprocessType is read past but not kept, so
     * it is always INVALID after unparceling.
     */
    private SequenceIdentifier(Parcel in) {
        mSeqId = in.readInt();
        mShotType = (ShotType)in.readSerializable();
        mShotCount = in.readInt();
        mMcfInstanceId = in.readParcelable(getClass().getClassLoader());
        in.readSerializable();
        mReprocessType = Mcf.ReprocessType.INVALID;
    }

    /**
     * Synchronized so two threads in the process cannot read the same stored value and hand out
     * the same id. The counter is incremented and stored back, wrapping to SEQUENCE_MIN on
     * reaching SEQUENCE_MAX: a stored 5 gives 6, and a stored 32766 gives 0.
     */
    private synchronized static int getSequenceId() {
        int seqId = (int)SettingsManager.get(SettingsManager.SEQ_ID).getValue();
        seqId++;

        if (seqId == SEQUENCE_MAX) {
            seqId = SEQUENCE_MIN;
        }
        SettingsManager.set(SettingsManager.SEQ_ID, seqId);

        return seqId;
    }

    public static SequenceIdentifier getNewInstance(ShotType shotType) {
        return new SequenceIdentifier(getSequenceId(), shotType, 0, null,
            Mcf.ReprocessType.INVALID);
    }

    /**
     * Keeps the id and shot type of seq but drops its MCF instance and reprocess type, so shots of
     * one sequence differ only by shotCount.
     */
    public static SequenceIdentifier getNewInstance(SequenceIdentifier seq, int shotCount) {
        return new SequenceIdentifier(seq.mSeqId, seq.mShotType, shotCount, null,
            Mcf.ReprocessType.INVALID);
    }

    /**
     * Reuses the given id without advancing the persisted counter.
     */
    public static SequenceIdentifier getNewInstance(int seqId, ShotType shotType) {
        return new SequenceIdentifier(seqId, shotType, 0, null, Mcf.ReprocessType.INVALID);
    }

    public static SequenceIdentifier getNewInstance(McfInstanceIdentifier mcfInstanceId) {
        return getNewInstance(mcfInstanceId, Mcf.ReprocessType.INVALID);
    }

    /**
     * Fixes shot type SINGLE and shot count 0. For job id 0x00030005, the masked value 0x00030000
     * shifted right by 16 gives sequence id 3.
     */
    public static SequenceIdentifier getNewInstance(McfInstanceIdentifier mcfInstanceId,
                                                    Mcf.ReprocessType reprocessType) {
        // The sequence id is held in the upper 16 bits of the job id
        int captureMode = 0;
        int seqId = mcfInstanceId.mJobId & 0xFFFF0000;
        seqId = seqId >> 16;
        ShotType shotType = ShotType.SINGLE;

        return new SequenceIdentifier(seqId, shotType, captureMode, mcfInstanceId, reprocessType);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the reads in the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int wantsList) {
        out.writeInt(mSeqId);
        out.writeSerializable(mShotType);
        out.writeInt(mShotCount);
        out.writeParcelable(mMcfInstanceId, 0);
        out.writeSerializable(mReprocessType);
    }

    public String toString() {
        return "SequenceIdentifier{" +
                "mSeqId=" + mSeqId +
                " mShotType=" + mShotType +
                " mShotCount=" + mShotCount +
                " mMcfInstanceId=" + mMcfInstanceId +
                " mReprocessType=" + mReprocessType +
                '}';
    }

    /**
     * Compares id, shot count, shot type and MCF instance, so identifiers that differ only in
     * reprocess type are equal. hashCode uses the same fields, which lets the HashSet in
     * cancelCapturesInBgQueue merge them.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SequenceIdentifier that = (SequenceIdentifier) o;

        return mSeqId == that.mSeqId && mShotCount == that.mShotCount && mShotType == that.mShotType &&
                Objects.equals(mMcfInstanceId, that.mMcfInstanceId);
    }

    public int hashCode() {
        int result = mSeqId;
        result = 31 * result + mShotType.hashCode();
        result = 31 * result + mShotCount;
        result = 31 * result + (mMcfInstanceId != null ? mMcfInstanceId.hashCode() : 0);
        return result;
    }
}
