/*
 * Builds XMP metadata packets for captured images. It covers depth maps with a source image, burst
 * and special-type tags, panorama and view-point fields, a depth-focus point, motion-photo
 * directories and merged external metadata. Callers chain add calls on one XmpData, and each
 * delegates to a static embed method that creates the main packet (and, for depth and image data,
 * the extended packet) on first use, writes its properties, and catches XMPException with at most
 * a log line. Namespaces are registered with the process-wide XMP schema registry in a static
 * block, except the camera namespace, which the burst and motion-photo paths register on demand
 * under different prefixes. The finished packets are read back through getMetadata and
 * getExtendedMetadata.
 */
package com.motorola.camera.saving;

import android.graphics.Rect;
import android.util.Log;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.XMPUtils;
import com.adobe.xmp.options.PropertyOptions;
import com.motorola.camera.Util;
import com.motorola.camera.mcf.McfAuxFrameData;
import com.motorola.camera.mcf.MotUtil;

import java.util.Locale;

/**
 * Holds two packets that grow as add calls are made; nothing is serialized here, so callers fetch
 * the packets and write them out themselves.
 */
public class XmpData
{
    private static final String TAG = "XmpData";

    // Google GDepth properties
    private static final String NAMESPACE_GDEPTH = "http://ns.google.com/photos/1.0/depthmap/";
    private static final String PREFIX_GDEPTH = "GDepth";

    private static final String NAMESPACE_GIMAGE = "http://ns.google.com/photos/1.0/image/";
    private static final String PREFIX_GIMAGE = "GImage";

    /**
     * Prefix the burst path registers for the camera namespace; embedMotionPhoto registers the
     * same URI under PREFIX_PHOTOS_OEM_MOTION_PHOTO instead.
     */
    private static final String PREFIX_PHOTOS_OEM = "GCamera";
    private static final String NAMESPACE_PHOTOS_OEM = "http://ns.google.com/photos/1.0/camera/";

    private static final String NAMESPACE_PANORAMA = "http://ns.google.com/photos/1.0/panorama/";
    private static final String PREFIX_PANORAMA = "GPano";

    private static final String NAMESPACE_DEPTH_FOCUS = "http://ns.motorola.com/camera/1.0/depthfocus/";
    private static final String PREFIX_DEPTH_FOCUS = "MotDepthFocus";
    private static final String EQUIRECTANGULAR = "equirectangular";

    private static final String PREFIX_PHOTOS_OEM_MOTION_PHOTO = "Camera";

    private static final String GOOGLE_NAMESPACE_BASE = "http://ns.google.com/photos/1.0/";

    /**
     * Container and item URIs are built from the shared base, so NAMESPACE_ITEM is the container
     * URI with item/ appended.
     */
    private static final String NAMESPACE_CONTAINER = GOOGLE_NAMESPACE_BASE + "container/";
    private static final String PREFIX_CONTAINER = "Container";

    private static final String NAMESPACE_ITEM = NAMESPACE_CONTAINER + "item/";
    private static final String PREFIX_ITEM = "Item";

    /**
     * Joins a prefix to a property name in createItemXmlPath; such prefixed paths resolve only
     * because the static block registers Container with this exact prefix.
     */
    private static final String XMP_PREFIX_SEPARATOR = ":";

    private static final String MOTION_PHOTO_SEMANTIC_PRIMARY = "Primary";
    /**
     * Semantic and MIME values written into the two motion-photo directory entries, the primary
     * image first and the video second.
     */
    private static final String MOTION_PHOTO_SEMANTIC_VIDEO = "MotionPhoto";
    private static final String MOTION_PHOTO_ITEM_MIME_IMAGE = "image/jpeg";
    private static final String MOTION_PHOTO_ITEM_MIME_VIDEO = "video/mp4";
    /**
     * Entry count for the motion-photo directory, one per item, matching the indexes 1 and 2 used
     * in embedMotionPhoto.
     */
    private static final int MOTION_PHOTO_DIRECTORY_SIZE = 2;

    /**
     * Property names grouped by the feature that writes them; the namespace each one goes under is
     * chosen at the call site, not here.
     */
    private static class Properties
    {
        private static class Gdepth
        {
            /**
             * These names are written under the GImage namespace by embedDepthMainImage, even
             * though they sit inside the Gdepth group.
             */
            private static class Image
            {
                private static final String ITEM_SEMANTIC = "ItemSemantic";
                private static final String MIME = "Mime";
                private static final String DATA = "Data";
            }

            private static class Depth
            {
                private static final String FORMAT = "Format";
                private static final String NEAR = "Near";
                private static final String FAR = "Far";
                private static final String MIME = "Mime";
                private static final String DATA = "Data";
            }

            /**
             * ROI names, written only when a GDepth carries a non-null mRoi.
             */
            private static class Roi
            {
                public static final String X = "RoiX";
                public static final String Y = "RoiY";
                public static final String WIDTH = "RoiWidth";
                public static final String HEIGHT = "RoiHeight";
            }
        }

        private static class PhotosOem
        {
            private static final String SPECIAL_TYPE = "SpecialTypeID";
            private static final String PRIMARY = "BurstPrimary";
            private static final String BURST_ID = "BurstID";
        }

        private static class Panorama
        {
            private static final String CROPPED_AREA_HEIGHT = "CroppedAreaImageHeightPixels";
            private static final String CROPPED_AREA_WIDTH = "CroppedAreaImageWidthPixels";
            private static final String CROPPED_AREA_LEFT = "CroppedAreaLeftPixels";
            private static final String CROPPED_AREA_TOP = "CroppedAreaTopPixels";
            private static final String FULL_HEIGHT = "FullPanoHeightPixels";
            private static final String FULL_WIDTH = "FullPanoWidthPixels";
            private static final String USE_VIEWER = "UsePanoramaViewer";
            private static final String PROJECTION = "ProjectionType";
            private static final String POSE_HEADING_DEGREES = "PoseHeadingDegrees";
            private static final String POSE_PITCH_DEGREES = "PosePitchDegrees";
            private static final String INITIAL_VIEW_HEADING_DEGREES = "InitialViewHeadingDegrees";
            private static final String INITIAL_VIEW_PITCH_DEGREES = "InitialViewPitchDegrees";
        }

        private static class DepthFocus
        {
            private static final String FOCAL_POINT_X = "FocalPointX";
            private static final String FOCAL_POINT_Y = "FocalPointY";
        }

        /**
         * The top-level motion-photo fields go under the camera namespace, Directory under the
         * container namespace, and the item fields under the item namespace.
         */
        private static class MotionPhoto
        {
            private static final String PROPERTY_MOTION_PHOTO = "MotionPhoto";
            private static final String PROPERTY_MOTION_PHOTO_VERSION = "MotionPhotoVersion";
            private static final String PROPERTY_MOTION_PHOTO_TIMESTAMP_US =
                    "MotionPhotoPresentationTimestampUs";
            private static final String PROPERTY_MOTION_PHOTO_DIRECTORY = "Directory";
            private static final String PROPERTY_MOTION_PHOTO_DIRECTORY_ITEM = "Item";
            private static final String PROPERTY_MOTION_PHOTO_ITEM_MIME = "Mime";
            private static final String PROPERTY_MOTION_PHOTO_ITEM_SEMANTIC = "Semantic";
            private static final String PROPERTY_MOTION_PHOTO_ITEM_LENGTH = "Length";
        }
    }

    /**
     * Image to embed as base64 text; the encoding is done once in the constructor and only the
     * text is kept.
     */
    public static class GImage
    {
        /**
         * Value a caller can pass as itemSemantic; when it is set, embedDepthMainImage also writes
         * the ItemSemantic field.
         */
        public static final String SEMANTIC_SEGMENTATION = "Segmentation";

        private static final String MIME = "image/jpeg";

        public String mData;
        public String mItemSemantic;

        /**
         * With no item semantic, no ItemSemantic field is written.
         */
        public GImage(byte[] data)
        {
            this(data, null);
        }

        public GImage(byte[] data, String itemSemantic)
        {
            mData = MotUtil.Base64Encode(data);
            mItemSemantic = itemSemantic;
        }

        public String getMime()
        {
            return MIME;
        }
    }

    /**
     * Depth map to embed; the constructor picks the payload from the frame by its format string
     * and fixes the range at 0 to 255 with no ROI.
     */
    public static class GDepth
    {
        private static final String FORMAT = "RangeLinear";
        private static final String MIME = "image/jpeg";

        public String mData;
        public int mNear;
        public int mFar;
        public Rect mRoi;

        public GDepth(McfAuxFrameData data)
        {
            // NV21 frames give only their luma plane and JPEG frames their primary buffer; any
            // other format leaves mData null.
            if ("NV21".equals(data.getFormat())) {
                mData = MotUtil.Base64Encode(data.getLuma());
            } else if ("JPEG".equals(data.getFormat())) {
                mData = MotUtil.Base64Encode(data.getPrimary());
            }
            // The fixed range 0 to 255 is written as Near and Far next to the RangeLinear format;
            // mRoi stays null until a caller assigns it, so ROI fields are skipped by default.
            mNear = 0;
            mFar = 255;
            mRoi = null;
        }

        public String getFormat()
        {
            return FORMAT;
        }

        public String getMime()
        {
            return MIME;
        }
    }

    /**
     * Burst and special-type tags; any null field is left out of the packet, and a null mPrimary
     * skips BurstPrimary.
     */
    public static class PhotosOem
    {
        private final String mSpecialType;
        private final String mBurstId;
        private final Boolean mPrimary;

        public PhotosOem(String specialType, String burstId, Boolean isPrimary)
        {
            mSpecialType = specialType;
            mBurstId = burstId;
            mPrimary = isPrimary;
        }
    }

    public static class DepthFocus
    {
        private final int mFocalPointX;
        private final int mFocalPointY;

        public DepthFocus(int focalPointX, int focalPointY)
        {
            mFocalPointX = focalPointX;
            mFocalPointY = focalPointY;
        }
    }

    /**
     * Crop and full sizes written exactly as given, with no checks; the constructor order is
     * height, width, left, top, full height, full width.
     */
    public static class Panorama
    {
        private final int mCropAreaHeight;
        private final int mCropAreaWidth;
        private final int mCropAreaLeft;
        private final int mCropAreaTop;
        private final int mFullHeight;
        private final int mFullWidth;

        public Panorama(int h, int w, int l, int t, int fh, int fw)
        {
            mCropAreaHeight = h;
            mCropAreaWidth = w;
            mCropAreaLeft = l;
            mCropAreaTop = t;
            mFullHeight = fh;
            mFullWidth = fw;
        }
    }


    /**
     * Motion-photo flag, version, video length and presentation timestamp; both shorter
     * constructors fix the flag and the version at 1.
     */
    public static class MotionPhoto
    {
        private static final int MICRO_VIDEO_TAG = 1;
        private static final int MICRO_VIDEO_VERSION = 1;

        private final int mMicroVideo;
        private final int mMicroVideoVersion;
        private final long mMicroVideoOffset;
        private final long mMicroVideoPresentationTimestampUs;

        /**
         * Offset and timestamp default to -1, which embedMotionPhoto writes unchanged as the video
         * item Length and as the timestamp field.
         */
        public MotionPhoto()
        {
            this(MICRO_VIDEO_TAG, MICRO_VIDEO_VERSION, -1, -1);
        }

        /**
         * videoOffset ends up as the Length field of the video directory entry.
         */
        public MotionPhoto(long videoOffset, long microVideoPresentationTimestampUs)
        {
            this(MICRO_VIDEO_TAG, MICRO_VIDEO_VERSION, videoOffset,
                    microVideoPresentationTimestampUs);
        }

        public MotionPhoto(int microVideo, int microVideoVersion, long microVideoOffset, long microVideoPresentationTimestampUs)
        {
            mMicroVideo = microVideo;
            mMicroVideoVersion = microVideoVersion;
            mMicroVideoOffset = microVideoOffset;
            mMicroVideoPresentationTimestampUs = microVideoPresentationTimestampUs;
        }
    }

    /**
     * Main packet holding every descriptive field; it stays null until the first add that writes
     * something.
     */
    private XMPMeta mMetadata;
    /**
     * Extended packet, created only by the depth-map and image paths to hold their base64 Data
     * fields.
     */
    private XMPMeta mExtMetadata;

    static {
        // Registers prefixes once per class load so that paths such as Container:Directory[1]
        // resolve; the camera namespace is left out because two methods register it with different
        // prefixes. A failure here is only printed.
        try {
            XMPMetaFactory.getSchemaRegistry().registerNamespace(NAMESPACE_CONTAINER,
                    PREFIX_CONTAINER);
            XMPMetaFactory.getSchemaRegistry().registerNamespace(NAMESPACE_ITEM, PREFIX_ITEM);
            XMPMetaFactory.getSchemaRegistry().registerNamespace(NAMESPACE_GDEPTH, PREFIX_GDEPTH);
            XMPMetaFactory.getSchemaRegistry().registerNamespace(NAMESPACE_GIMAGE, PREFIX_GIMAGE);
            XMPMetaFactory.getSchemaRegistry().registerNamespace(NAMESPACE_PANORAMA, PREFIX_PANORAMA);
            XMPMetaFactory.getSchemaRegistry().registerNamespace(NAMESPACE_DEPTH_FOCUS, PREFIX_DEPTH_FOCUS);
        } catch (XMPException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty builder; the packets are created by the first embed that needs them.
     */
    public XmpData()
    {
        mMetadata = null;
        mExtMetadata = null;
    }

    /**
     * Wraps existing packets so that later add calls extend them rather than start fresh; either
     * one may be null.
     */
    public XmpData(XMPMeta meta, XMPMeta extMeta)
    {
        mMetadata = meta;
        mExtMetadata = extMeta;
    }

    /**
     * Each add delegates to a static embed method and returns this for chaining; a null argument
     * is ignored and leaves the packets untouched.
     */
    public XmpData add(XmpData.GDepth depth)
    {
        embedDepthMap(this, depth);
        return this;
    }

    public XmpData add(XmpData.PhotosOem oem)
    {
        embedPhotosOemData(this, oem);
        return this;
    }

    public XmpData add(XmpData.Panorama panorama)
    {
        embedPanorama(this, panorama);
        return this;
    }

    public XmpData add(XmpData.DepthFocus df)
    {
        embedDepthFocus(this, df);
        return this;
    }

    public XmpData add(XmpData.GImage gImage)
    {
        embedDepthMainImage(this, gImage);
        return this;
    }

    /**
     * Heading and pitch from the view point go into the panorama namespace as the initial view,
     * next to a zero pose.
     */
    public XmpData add(ViewPoint vp)
    {
        embedViewPoint(this, vp);
        return this;
    }

    /**
     * Same-named properties are replaced, so calling this after other add calls lets the merged
     * packet override them, while calling it first lets later adds override it.
     */
    public XmpData add(XMPMeta metadata)
    {
        embedMetadata(this, metadata);
        return this;
    }

    /**
     * A second call reuses the existing directory and overwrites the fields of its two entries.
     */
    public XmpData add(XmpData.MotionPhoto microVideo)
    {
        embedMotionPhoto(this, microVideo);
        return this;
    }

    public XMPMeta getMetadata()
    {
        return mMetadata;
    }

    public XMPMeta getExtendedMetadata()
    {
        return mExtMetadata;
    }

    /**
     * True once any add has created the main packet or one was passed in; it says nothing about
     * which fields exist.
     */
    public boolean hasXmp()
    {
        return mMetadata != null;
    }

    /**
     * Checks only the four main-packet depth fields; the Data payload lives in the extended packet
     * and is not looked at, so this can be true when the extended packet is null. An XMPException
     * counts as false.
     */
    public boolean hasGDepthData()
    {
        if (mMetadata == null) {
            return false;
        }
        try {
            if (mMetadata.getProperty(NAMESPACE_GDEPTH,
                    XmpData.Properties.Gdepth.Depth.FAR) != null
                    && mMetadata.getProperty(NAMESPACE_GDEPTH,
                    XmpData.Properties.Gdepth.Depth.FORMAT) != null
                    && mMetadata.getProperty(NAMESPACE_GDEPTH,
                    XmpData.Properties.Gdepth.Depth.MIME) != null
                    && mMetadata.getProperty(NAMESPACE_GDEPTH,
                    XmpData.Properties.Gdepth.Depth.NEAR) != null) {
                return true;
            }
            return false;
        } catch (XMPException e) {
            return false;
        }
    }

    /**
     * Writes depth descriptors to the main packet and the base64 map to the extended one; both
     * packets are created before the try, so a failure part-way leaves whatever was already set.
     */
    private static void embedDepthMap(XmpData xmp, GDepth gDepth)
    {
        if (gDepth == null) {
            return;
        }

        if (xmp.mMetadata == null) {
            xmp.mMetadata = XMPMetaFactory.create();
        }

        if (xmp.mExtMetadata == null) {
            xmp.mExtMetadata = XMPMetaFactory.create();
        }

        final XMPMeta m = xmp.mMetadata;
        final XMPMeta extM = xmp.mExtMetadata;
        try {
            if (Util.DEBUG) {
                Log.d(TAG, "embedding depth map");
            }

            // Integer values are passed as objects and stored by XMPMeta in string form.
            m.setProperty(NAMESPACE_GDEPTH, Properties.Gdepth.Depth.FAR, gDepth.mFar);
            m.setProperty(NAMESPACE_GDEPTH, Properties.Gdepth.Depth.FORMAT, gDepth.getFormat());
            m.setProperty(NAMESPACE_GDEPTH, Properties.Gdepth.Depth.MIME, gDepth.getMime());
            m.setProperty(NAMESPACE_GDEPTH, Properties.Gdepth.Depth.NEAR, gDepth.mNear);
            extM.setProperty(NAMESPACE_GDEPTH, Properties.Gdepth.Depth.DATA, gDepth.mData);

            // Only a caller-assigned Rect adds ROI fields; the four values are copied from left,
            // top, right and bottom, in that order.
            if (gDepth.mRoi != null) {
                m.setProperty(NAMESPACE_GDEPTH, Properties.Gdepth.Roi.X, gDepth.mRoi.left);
                m.setProperty(NAMESPACE_GDEPTH, Properties.Gdepth.Roi.Y, gDepth.mRoi.top);
                m.setProperty(NAMESPACE_GDEPTH, Properties.Gdepth.Roi.WIDTH, gDepth.mRoi.right);
                m.setProperty(NAMESPACE_GDEPTH, Properties.Gdepth.Roi.HEIGHT, gDepth.mRoi.bottom);
            }
        } catch (XMPException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "can't embed depth map", e);
            }
        }
    }

    /**
     * Stores the image bytes in the extended packet and its MIME type, plus an optional
     * ItemSemantic, in the main packet, all under the GImage namespace.
     */
    private static void embedDepthMainImage(XmpData xmp, GImage gMainImage)
    {
        if (gMainImage == null) {
            return;
        }

        if (xmp.mMetadata == null) {
            xmp.mMetadata = XMPMetaFactory.create();
        }

        if (xmp.mExtMetadata == null) {
            xmp.mExtMetadata = XMPMetaFactory.create();
        }

        final XMPMeta m = xmp.mMetadata;
        final XMPMeta extM = xmp.mExtMetadata;
        try {
            if (Util.DEBUG) {
                Log.d(TAG, "embedding original image");
            }

            extM.setProperty(NAMESPACE_GIMAGE, Properties.Gdepth.Image.DATA, gMainImage.mData);
            m.setProperty(NAMESPACE_GIMAGE, Properties.Gdepth.Image.MIME, gMainImage.getMime());

            // If the caller indicated this image is some segmentation item,
            // Add the correct ItemSemantic field to the structure.
            if (gMainImage.mItemSemantic != null) {
                m.setProperty(NAMESPACE_GIMAGE, Properties.Gdepth.Image.ITEM_SEMANTIC, gMainImage.mItemSemantic);
            }
        } catch (XMPException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "can't embed main image", e);
            }
        }
    }


    /**
     * Writes burst and special-type fields under the camera namespace and skips any that are null.
     */
    private static void embedPhotosOemData(XmpData xmp, PhotosOem photosOem)
    {
        if (photosOem == null) {
            return;
        }

        // Registration is redone only when this call must create the packet or the URI has no
        // prefix; an existing packet with a registered URI keeps whatever prefix is current, which
        // may be the motion-photo one.
        if (xmp.mMetadata == null
                || XMPMetaFactory.getSchemaRegistry().getNamespacePrefix(NAMESPACE_PHOTOS_OEM) == null) {
            try {
                // The schema registry is shared by the whole process, and a URI that is already
                // registered keeps its first prefix. Deleting it first lets this prefix take
                // effect. This happens when this call creates the packet or the URI is not yet
                // registered, and the most recent
                // re-registration decides the prefix used by every instance afterwards.
                XMPMetaFactory.getSchemaRegistry().deleteNamespace(NAMESPACE_PHOTOS_OEM);
                XMPMetaFactory.getSchemaRegistry().registerNamespace(NAMESPACE_PHOTOS_OEM, PREFIX_PHOTOS_OEM);
            } catch (XMPException e) {
                // A failed registration is logged, and the packet creation and the writes below
                // still go ahead.
                Log.e(TAG, "Unable to register XMP namespace for special type", e);
            }
            if (xmp.mMetadata == null) {
                xmp.mMetadata = XMPMetaFactory.create();
            }
        }

        final XMPMeta m = xmp.mMetadata;
        try {
            // One options object marks each written property as having qualifiers and is shared by
            // all three writes.
            PropertyOptions opts = new PropertyOptions();
            opts.setHasQualifiers(true);

            // Special Type
            if (photosOem.mSpecialType != null) {
                m.setProperty(NAMESPACE_PHOTOS_OEM, Properties.PhotosOem.SPECIAL_TYPE, photosOem.mSpecialType, opts);
            }

            // Burst ID
            if (photosOem.mBurstId != null) {
                m.setProperty(NAMESPACE_PHOTOS_OEM, Properties.PhotosOem.BURST_ID, photosOem.mBurstId, opts);
            }

            // Primary
            if (photosOem.mPrimary != null) {
                // Example: TRUE is written as the string 1 and FALSE as 0.
                m.setProperty(NAMESPACE_PHOTOS_OEM, Properties.PhotosOem.PRIMARY,
                        String.valueOf(photosOem.mPrimary ? 1 : 0), opts);
            }
        } catch (XMPException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "can't embed photos oem", e);
            }
        }
    }

    /**
     * Writes the crop and full sizes as given, then fixes the projection to equirectangular and
     * turns the viewer flag on, so every panorama added here is declared equirectangular.
     */
    private static void embedPanorama(XmpData xmp, Panorama panorama)
    {
        if (panorama == null) {
            return;
        }

        if (xmp.mMetadata == null) {
            xmp.mMetadata = XMPMetaFactory.create();
        }

        final XMPMeta m = xmp.mMetadata;
        try {
            // Cropped Height
            m.setProperty(NAMESPACE_PANORAMA, Properties.Panorama.CROPPED_AREA_HEIGHT, panorama.mCropAreaHeight);
            // Cropped Width
            m.setProperty(NAMESPACE_PANORAMA, Properties.Panorama.CROPPED_AREA_WIDTH, panorama.mCropAreaWidth);
            // Cropped Left
            m.setProperty(NAMESPACE_PANORAMA, Properties.Panorama.CROPPED_AREA_LEFT, panorama.mCropAreaLeft);
            // Cropped Top
            m.setProperty(NAMESPACE_PANORAMA, Properties.Panorama.CROPPED_AREA_TOP, panorama.mCropAreaTop);
            // Full Pano Height
            m.setProperty(NAMESPACE_PANORAMA, Properties.Panorama.FULL_HEIGHT, panorama.mFullHeight);
            // Full Pano Width
            m.setProperty(NAMESPACE_PANORAMA, Properties.Panorama.FULL_WIDTH, panorama.mFullWidth);
            // Projection and viewer
            m.setProperty(NAMESPACE_PANORAMA, Properties.Panorama.PROJECTION, EQUIRECTANGULAR);
            m.setProperty(NAMESPACE_PANORAMA, Properties.Panorama.USE_VIEWER, true);

        } catch (XMPException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "can't embed photos oem", e);
            }
        }
    }

    /**
     * Writes flag, version and timestamp under the camera namespace, then a two-entry container
     * directory: entry 1 describes the primary JPEG with length 0, and entry 2 the MP4 with the
     * stored offset as its length.
     */
    private static void embedMotionPhoto(XmpData xmp, MotionPhoto microVideo)
    {
        if (microVideo == null) {
            return;
        }

        // Same rule as the burst path: re-registration runs only when the packet is new or the URI
        // has no prefix.
        if (xmp.mMetadata == null
                || XMPMetaFactory.getSchemaRegistry().getNamespacePrefix(NAMESPACE_PHOTOS_OEM) == null) {
            try {
                // This uses the same URI as the burst fields but a different prefix. Whichever of
                // the two methods last registered it decides the prefix for all packets
                // serialized after it.
                XMPMetaFactory.getSchemaRegistry().deleteNamespace(NAMESPACE_PHOTOS_OEM);
                XMPMetaFactory.getSchemaRegistry().registerNamespace(NAMESPACE_PHOTOS_OEM,
                        PREFIX_PHOTOS_OEM_MOTION_PHOTO);
            } catch (XMPException e) {
                Log.e(TAG, "Unable to register XMP namespace for motion photos", e);
            }
            if (xmp.mMetadata == null) {
                xmp.mMetadata = XMPMetaFactory.create();
            }
        }

        final XMPMeta m = xmp.mMetadata;
        try {
            m.setProperty(NAMESPACE_PHOTOS_OEM, Properties.MotionPhoto.PROPERTY_MOTION_PHOTO,
                    microVideo.mMicroVideo);

            m.setProperty(NAMESPACE_PHOTOS_OEM, Properties.MotionPhoto.PROPERTY_MOTION_PHOTO_VERSION,
                    microVideo.mMicroVideoVersion);

            // The long timestamp is written as given, with no change of unit.
            m.setProperty(NAMESPACE_PHOTOS_OEM,
                    Properties.MotionPhoto.PROPERTY_MOTION_PHOTO_TIMESTAMP_US,
                    microVideo.mMicroVideoPresentationTimestampUs);

            // The directory needs its two struct entries in place before the item paths below get
            // fields set on them.
            createMotionPhotoItemDirectory(m);

            // Index 1 holds the primary image
            String imageItem = createItemXmlPath(Properties.MotionPhoto.PROPERTY_MOTION_PHOTO_DIRECTORY, 1);
            // Example: index 1 gives the path Container:Directory[1]/Container:Item, so the fields
            // land in the Item child of the first entry.
            embedMotionPhotoItem(m, imageItem, MOTION_PHOTO_SEMANTIC_PRIMARY,
                    MOTION_PHOTO_ITEM_MIME_IMAGE, 0);

            // Index 2 holds the video information
            String videoItem = createItemXmlPath(Properties.MotionPhoto.PROPERTY_MOTION_PHOTO_DIRECTORY, 2);
            // The video length is the offset passed to the constructor, or -1 from the no-argument
            // constructor.
            embedMotionPhotoItem(m, videoItem, MOTION_PHOTO_SEMANTIC_VIDEO,
                    MOTION_PHOTO_ITEM_MIME_VIDEO, microVideo.mMicroVideoOffset);

        } catch (XMPException e) {
            // Logged even without DEBUG; fields written before the failure stay in the packet.
            Log.d(TAG, "can't embed motion photo oem", e);
        }

    }

    /**
     * This method creates the directory where the motion photo related
     * metadata will be stored. It uses the value {@value #MOTION_PHOTO_DIRECTORY_SIZE}
     * to determine the number of entries.
     *
     * @param metadata - where the index will be added
     * @throws XMPException - in case of error creating nodes
     */
    private static void createMotionPhotoItemDirectory(XMPMeta metadata) throws XMPException
    {
        // If the directory does not exist, we create it with
        // MOTION_PHOTO_DIRECTORY_SIZE empty items
        if (metadata.countArrayItems(NAMESPACE_CONTAINER,
                Properties.MotionPhoto.PROPERTY_MOTION_PHOTO_DIRECTORY) == 0) {
            // The array is ordered, so the 1-based indexes from createItemXmlPath refer to the
            // primary and video entries in that order.
            PropertyOptions arrayOptions = new PropertyOptions();
            arrayOptions.setArrayOrdered(true);

            // Runs only when the directory is empty or missing; a directory that already has
            // entries is left as it is.
            for (int i = 0; i < MOTION_PHOTO_DIRECTORY_SIZE; i++) {
                // Each entry starts as an empty struct, and embedMotionPhotoItem fills its Item
                // fields later.
                PropertyOptions options = new PropertyOptions();
                options.setStruct(true);
                metadata.appendArrayItem(NAMESPACE_CONTAINER, Properties.MotionPhoto.PROPERTY_MOTION_PHOTO_DIRECTORY,
                        arrayOptions, "", options);
            }
        }
    }

    /**
     * This method embeds all the extra metadata for the MotionPhoto element
     *
     * @param metadata - Where to embed the information
     * @param itemXmlPath - Path pointing to the item
     * @param semantic - The item semantic
     * @param mime - The item mime type
     * @param length The length of the item.
     * @throws XMPException
     */
    private static void embedMotionPhotoItem(XMPMeta metadata, String itemXmlPath, String semantic,
            String mime, long length) throws XMPException
    {
        // Fields go under the item namespace inside the container-namespace directory entry; the
        // length is stored as decimal text, so an offset of 123456 becomes the string 123456.
        metadata.setStructField(NAMESPACE_CONTAINER, itemXmlPath, NAMESPACE_ITEM,
                Properties.MotionPhoto.PROPERTY_MOTION_PHOTO_ITEM_SEMANTIC, semantic);
        metadata.setStructField(NAMESPACE_CONTAINER, itemXmlPath, NAMESPACE_ITEM,
                Properties.MotionPhoto.PROPERTY_MOTION_PHOTO_ITEM_LENGTH, String.valueOf(length));
        metadata.setStructField(NAMESPACE_CONTAINER, itemXmlPath, NAMESPACE_ITEM,
                Properties.MotionPhoto.PROPERTY_MOTION_PHOTO_ITEM_MIME, mime);
    }

    /**
     * This helper function encapsulates the details on how to save XMP index
     * references.
     *
     * @param itemNode - The node for which a parent index will be created
     * @param index - The address of the node in the DOM tree
     * @return The correct XPATH address to include it in other metadata
     */
    private static String createItemXmlPath(String itemNode, int index)
    {
        /*
         * XMP array items are numbered starting from 1.
         * The format is: Container:Directory[INDEX]/Container:Item
         */
        return String.format(Locale.US, "%1$s%2$s%3$s[%4$d]/%1$s%2$s%5$s",
                PREFIX_CONTAINER,
                XMP_PREFIX_SEPARATOR,
                itemNode,
                index,
                Properties.MotionPhoto.PROPERTY_MOTION_PHOTO_DIRECTORY_ITEM);
    }

    /**
     * Writes the focal point as two integers under the depth-focus namespace, with no range check.
     */
    private static void embedDepthFocus(XmpData xmp, DepthFocus depthFocus)
    {
        if (depthFocus == null) {
            return;
        }

        if (xmp.mMetadata == null) {
            xmp.mMetadata = XMPMetaFactory.create();
        }

        final XMPMeta m = xmp.mMetadata;
        try {
            m.setProperty(NAMESPACE_DEPTH_FOCUS, XmpData.Properties.DepthFocus.FOCAL_POINT_X,
                    depthFocus.mFocalPointX);
            m.setProperty(NAMESPACE_DEPTH_FOCUS, XmpData.Properties.DepthFocus.FOCAL_POINT_Y,
                    depthFocus.mFocalPointY);

        } catch (XMPException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "can't embed photos oem", e);
            }
        }
    }

    /**
     * The view point's mHeading and mPitch are written as integer degrees, while the pose angles
     * are written as doubles.
     */
    private static void embedViewPoint(XmpData xmp, ViewPoint viewPoint)
    {
        if (viewPoint == null) {
            return;
        }

        if (xmp.mMetadata == null) {
            xmp.mMetadata = XMPMetaFactory.create();
        }

        final XMPMeta m = xmp.mMetadata;
        try {
            // Pose is fixed at zero; the initial view comes from the view point
            m.setPropertyDouble(NAMESPACE_PANORAMA, Properties.Panorama.POSE_HEADING_DEGREES, 0.0);
            m.setPropertyDouble(NAMESPACE_PANORAMA, Properties.Panorama.POSE_PITCH_DEGREES, 0.0);
            m.setPropertyInteger(NAMESPACE_PANORAMA, Properties.Panorama.INITIAL_VIEW_HEADING_DEGREES, viewPoint.mHeading);
            m.setPropertyInteger(NAMESPACE_PANORAMA, Properties.Panorama.INITIAL_VIEW_PITCH_DEGREES, viewPoint.mPitch);
        } catch (XMPException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "can't embed viewpoint metadata");
            }
        }
    }

    /**
     * Merges another packet into the main packet; a null input changes nothing and does not create
     * the main packet.
     */
    private static void embedMetadata(XmpData xmp, XMPMeta inXmp)
    {
        if (inXmp == null) {
            return;
        }

        if (xmp.mMetadata == null) {
            xmp.mMetadata = XMPMetaFactory.create();
        }

        final XMPMeta m = xmp.mMetadata;
        try {
            // Whole properties, arrays and qualifiers included, are copied under their own
            // namespaces. Properties already present with the same name are replaced.
            XMPUtils.appendProperties(inXmp, m, true, true);
        } catch (XMPException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "can't embed metadata");
            }
        }
    }
}
