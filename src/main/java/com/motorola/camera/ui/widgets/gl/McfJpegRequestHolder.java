package com.motorola.camera.ui.widgets.gl;

import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfMetadata;

/**
 * An holder to hold information that we need when a MCF JPEG request is queued.
 */
public class McfJpegRequestHolder {

    /**
     * Priority given to holders built with only a sequence id, while the real priority is not yet
     * known.
     */
    private static final int MID_PRIORITY = 150;

    /**
     * The buffer sequence id.
     */
    public final SequenceIdentifier mSeqId;

    /**
     * The priority of the request.
     */
    public final int mPriority;

    /**
     * The re-process type of JPEG image was taken.
     */
    public final Mcf.ReprocessType mReprocessType;

    /**
     * The camera MCF metadata of the JPEG image.
     */
    public final McfMetadata mMcfMetadata;

    /**
     * Indicates if the JPEG request has already received data.
     */
    boolean mReceived;

    /**
     * Indicates if this image has been already animated.
     */
    boolean mAnimated;

    /**
     * Indicates if this request should be ignored.
     */
    boolean mIgnore;

    /**
     * Constructor to be used in case when there is a MCF JPEG request.
     *
     * @param seqId the buffer sequence id of the MCF JPEG.
     * @param priority the priority of the MCF JPEG image.
     * @param reprocessType the re-process type which the MCF JPEG was taken.
     * @param mcfMetadata the camera MCF metadata of the JPEG image.
     */
    McfJpegRequestHolder(SequenceIdentifier seqId, int priority, Mcf.ReprocessType reprocessType,
            McfMetadata mcfMetadata) {
        // All three state flags start false. They are package-private, so only code in this
        // package can change them after construction.
        mSeqId = seqId;
        mPriority = priority;
        mReprocessType = reprocessType;
        mMcfMetadata = mcfMetadata;
        mReceived = false;
        mAnimated = false;
        mIgnore = false;
    }

    /**
     * Constructor to be used in force cases when we don't know the exactly params of the MCF JPEG
     * request, yet.
     *
     * @param seqId the buffer sequence id of the MCF JPEG.
     */
    McfJpegRequestHolder(SequenceIdentifier seqId) {
        // Fallback holder with priority MID_PRIORITY (150), the DEFAULT reprocess type and null
        // metadata. Code reading mMcfMetadata must handle null for holders built this way.
        mSeqId = seqId;
        mPriority = MID_PRIORITY;
        mReprocessType = Mcf.ReprocessType.DEFAULT;
        mMcfMetadata = null;
        mReceived = false;
        mAnimated = false;
        mIgnore = false;
    }

    @Override
    public String toString() {
        return "McfJpegRequestHolder{" +
                "mSeqId=" + mSeqId +
                ", mPriority=" + mPriority +
                ", mReprocessType=" + mReprocessType +
                ", mMcfMetadata=" + mMcfMetadata +
                ", mReceived=" + mReceived +
                ", mAnimated=" + mAnimated +
                ", mIgnore=" + mIgnore +
                '}';
    }

}
