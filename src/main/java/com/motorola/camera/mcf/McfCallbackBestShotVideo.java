/*
 * Holds a video start timestamp, a stop timestamp and a job id, all zero until set, and prints
 * them as a nested brace string.
 */
package com.motorola.camera.mcf;

public final class McfCallbackBestShotVideo {
    public long videoStartTs = 0;
    public long videoStopTs = 0;
    public int jobId = 0;

    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("{").append("McfCallbackBestShotVideo");
        sb.append(":{vStartTs=").append(videoStartTs);
        sb.append(",vStopTs=").append(videoStopTs);
        sb.append(",jobId=").append(jobId);
        sb.append("}}");
        return sb.toString();

    }
}
