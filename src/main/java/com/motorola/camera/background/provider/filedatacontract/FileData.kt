/*
 * Represents one file record as a Room table row and builds such records from ContentValues keyed
 * mostly by column names. Companion helpers derive an expiration time from a timestamp and a
 * delta, then compare it against a current time. A Long.MAX_VALUE result is never reported expired
 * by isExpired. The embedded dims object adds width, height and stride columns alongside the
 * annotated ones.
 */
package com.motorola.camera.background.provider.filedatacontract

import android.content.ContentValues
import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.motorola.camera.background.common.Utils
import java.util.concurrent.TimeUnit

/**
 * Room names the unannotated mSize column after the field, and each instance built without dims
 * gets its own fresh DimProp(0, 0, 0).
 */
@Entity(tableName = FileData.TABLE_NAME)
data class FileData(
    @PrimaryKey var id: Long,
    @ColumnInfo(name = "tag") var mTag: Long?,
    @ColumnInfo(name = "file_name") var mFileName: String?,
    @ColumnInfo(name = "uri") var mUri: String?,
    @ColumnInfo(name = "ts") var mTs: Long?,
    @ColumnInfo(name = "MIME_type") var mMIMEType: String?,
    @ColumnInfo(name = "format") var mFormat: String?,
    @ColumnInfo(name = "time_out") var mExpirationTime: Long?,
    @ColumnInfo(name = "ref_count") var mRefCount: Int?,
    @ColumnInfo(name = "compression_type") var mCompressionType: String?,
    @ColumnInfo(name = "encryption_type") var mEncryptionType: String?,
    var mSize: Int? = 0,
    @Embedded var dims: DimProp = DimProp(0, 0, 0)
) {
    companion object {
        const val TABLE_NAME = "fileData_table"

        /**
         * Six hours, 21,600,000 ms, used when a caller passes a delta of zero.
         */
        val DEFAULT_TIMEOUT_MS = TimeUnit.HOURS.toMillis(6)

        @Suppress("ComplexMethod")
        fun fromContentValues(values: ContentValues?): FileData {
            // These are the defaults kept when a key is absent. size is not given here and keeps its
            // default.
            val data = FileData(0, 0, "", "", 0, "", "", 0, 0, "", "")
            // The check is true when the key is present and also when values is null. So a null
            // argument sets id and tag to 0 and every other field to null, not the defaults above.
            // A present key whose value is null or not convertible likewise gives 0 for id and tag
            // and null elsewhere.
            if (values?.containsKey("id") != false) {
                data.id = values?.getAsLong("id") ?: 0
            }

            if (values?.containsKey("tag") != false) {
                data.mTag = values?.getAsLong("tag") ?: 0
            }

            if (values?.containsKey("file_name") != false) {
                data.mFileName = values?.getAsString("file_name")
            }

            if (values?.containsKey("uri") != false) {
                data.mUri = values?.getAsString("uri")
            }

            if (values?.containsKey("ts") != false) {
                data.mTs = values?.getAsLong("ts")
            }

            if (values?.containsKey("MIME_type") != false) {
                data.mMIMEType = values?.getAsString("MIME_type")
            }

            if (values?.containsKey("format") != false) {
                data.mFormat = values?.getAsString("format")
            }

            if (values?.containsKey("time_out") != false) {
                data.mExpirationTime = values?.getAsLong("time_out")
            }

            if (values?.containsKey("ref_count") != false) {
                data.mRefCount = values?.getAsInteger("ref_count")
            }

            if (values?.containsKey("compression_type") != false) {
                data.mCompressionType = values?.getAsString("compression_type")
            }

            if (values?.containsKey("encryption_type") != false) {
                data.mEncryptionType = values?.getAsString("encryption_type")
            }

            if (values?.containsKey("mSize") != false) {
                data.mSize = values?.getAsInteger("mSize")
            }

            // The dims fields are read under dotted keys and written into the DimProp already held
            // by data.
            if (values?.containsKey("dims.width") != false) {
                data.dims.width = values?.getAsInteger("dims.width")
            }

            if (values?.containsKey("dims.height") != false) {
                data.dims.height = values?.getAsInteger("dims.height")
            }

            if (values?.containsKey("dims.stride") != false) {
                data.dims.stride = values?.getAsInteger("dims.stride")
            }
            return data
        }

        /**
         * A zero or negative time, or a negative delta, gives Long.MAX_VALUE. A zero delta
         * substitutes DEFAULT_TIMEOUT_MS, so time 1000 with delta 0 calls Utils.getDeltaTime(1000,
         * 21600000).
         */
        fun calcExpirationTime(time: Long, deltaTimeMs: Long): Long =
            when {
                time <= 0 -> Long.MAX_VALUE
                deltaTimeMs == 0L -> Utils.getDeltaTime(time, DEFAULT_TIMEOUT_MS)
                deltaTimeMs < 0 -> Long.MAX_VALUE
                else -> Utils.getDeltaTime(time, deltaTimeMs)
            }

        /**
         * The comparison is strict, so an expirationTime equal to time is not expired, and
         * Long.MAX_VALUE never is.
         */
        fun isExpired(time: Long, expirationTime: Long) = expirationTime < time
    }
}
