/*
 * Immutable, parcelable record of one pipeline run's identity: name, version, job, instance type,
 * id and tag, and timestamp. The Parcel constructor reads the fields in the same order
 * writeToParcel writes them, and equality looks only at job, type and id.
 */
package com.motorola.camera.mcf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains useful metadata for what was run in a pipeline.
 */
public final class McfInstanceIdentifier implements Parcelable {
	private static final String CNAME = McfInstanceIdentifier.class.getSimpleName();

	public final String mName;
	public final String mVersion;
	public final int mJobId;
	public final int mInstanceType;
	public final int mInstanceId;
	public final int mInstanceTag;
	public final long mTimeStamp;

	private McfInstanceIdentifier() {
		mName = null;
		mVersion = null;
		mJobId = 0;
		mInstanceType = 0;
		mInstanceId = 0;
		mInstanceTag = 0;
		mTimeStamp = 0;
	}

	/**
	 * Must read fields in exactly the order writeToParcel writes them; any mismatch shifts every
	 * later value.
	 */
	private McfInstanceIdentifier(Parcel in) {
		mName = in.readString();
		mVersion = in.readString();
		mJobId = in.readInt();
		mInstanceType = in.readInt();
		mInstanceId = in.readInt();
		mInstanceTag = in.readInt();
		mTimeStamp = in.readLong();
	}

	/**
	 * Get the instance type of this result as a class.
	 *
	 * @return the {@link Mcf.InstanceType} corresponding to mInstanceType
	 */
	public Mcf.InstanceType getInstanceTypeClass() {
		// Converts the stored int through Mcf.InstanceType.toEnumVal on each call.
		return Mcf.InstanceType.toEnumVal(mInstanceType);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		McfInstanceIdentifier that = (McfInstanceIdentifier) o;

		// Name, version, tag and timestamp are ignored, so two records that differ only in
		// timestamp are equal.
		return mJobId == that.mJobId &&
				   mInstanceType == that.mInstanceType &&
				   mInstanceId == that.mInstanceId;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals: jobId 1, type 2 and id 3 give (1*31+2)*31+3 =
		// 1026.
		int result = mJobId;
		result = 31 * result + mInstanceType;
		result = 31 * result + mInstanceId;
		return result;
	}

	@Override
	public String toString() {
		return CNAME+"{jobId="+mJobId+
				" instanceType="+getInstanceTypeClass()+
				" instanceId="+mInstanceId+
				" instanceTag="+mInstanceTag+
				" timeStamp="+mTimeStamp+"}";
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order defines the parcel layout that the Parcel constructor reads back.
		out.writeString(mName);
		out.writeString(mVersion);
		out.writeInt(mJobId);
		out.writeInt(mInstanceType);
		out.writeInt(mInstanceId);
		out.writeInt(mInstanceTag);
		out.writeLong(mTimeStamp);
	}

	public static final Parcelable.Creator<McfInstanceIdentifier> CREATOR =
			new Parcelable.Creator<McfInstanceIdentifier>() {
				@Override
				public McfInstanceIdentifier createFromParcel(Parcel in) {
					return new McfInstanceIdentifier(in);
				}

				@Override
				public McfInstanceIdentifier[] newArray(int size) {
					return new McfInstanceIdentifier[size];
				}
			};
}
