/*
 * One row of the device video list built by TrimVideoUtil.loadVideos from MediaStore, carrying the
 * file path, display name, add time and duration in milliseconds.
 */
package com.video.android.models;

import java.io.Serializable;

public class VideoInfo implements Serializable, Cloneable
{
    /**
     * 视频名称
     * video name
     */
    private String name = ""; 

	private String path;

	/**
	 * Kept as the raw string of MediaStore's DATE_ADDED column, not parsed.
	 */
	private String createTime;

	private String reserved1 = "";

	private String reserved2 = "";

	//video duration
	private long duration = 0; 
	
	public void setName(String videoName)
	{
		this.name = videoName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String videoPath) {
		this.path = videoPath;
	}

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
