package com.tellazo.cn.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Property;

import java.util.Date;

// 视频记录表

@Entity
public class VZelf {

    @Id(autoincrement = true)
    private Long id;

    @Property(nameInDb = "mid")
    private String mid;

    @Property(nameInDb = "info")
    private String info;

    // 上传视频的路径
    @Property(nameInDb = "path")
    private String path;

    // 视频的原路径
    @Property(nameInDb = "oldpath")
    private String oldpath;
    // 是否已经压缩
    @Property(nameInDb = "compressflg")
    private boolean compressflg;
    // 视频时长
    private long duration;
    // 视频的缩略图的路径
    @Property(nameInDb = "thumbpath")
    private String thumbpath;
    // 录制的时间
    @Property(nameInDb = "addtime")
    private Date addtime;
    // 视频的时间戳    原始录制时间
    @Property(nameInDb = "momenttime")
    private long momenttime;
    // 视频的时间戳    操作时间
    @Property(nameInDb = "uoprtime")
    private long uoprtime;
    // 上传完成后的 传过来地址url
    @Property(nameInDb = "url")
    private String url;
    // 上传成功标志
    @Property(nameInDb = "status")
    private boolean status;
    // 上传失败的次数
    @Property(nameInDb = "trycount")
    private int trycount;
    // 是否上传过
    @Property(nameInDb = "uploadflg")
    private boolean uploadflg;
    // vtus上传的文件名
    @Property(nameInDb = "vtusdFname")
    private String vtusdFname;

    // 是否已取消
    @Property(nameInDb = "cancelflg")
    private boolean cancelflg;

    // 视频水印标志
    @Property(nameInDb = "watermarkflg")
    private boolean watermarkflg;

    // 视频水印压制标示
    private int wmkcp = -1;

    // 上传进度
    private float progress;

    // 模式
    @Property(nameInDb = "mode")
    private int mode;

    @Generated(hash = 896093570)
    public VZelf(Long id, String mid, String info, String path, String oldpath, long duration, String thumbpath,
            boolean compressflg, Date addtime, long momenttime, long uoprtime, String url, boolean status, int trycount,
            boolean uploadflg, String vtusdFname, boolean watermarkflg, int wmkcp, float progress, int mode,
            boolean cancelflg) {
        this.id = id;
        this.mid = mid;
        this.info = info;
        this.path = path;
        this.oldpath = oldpath;
        this.duration = duration;
        this.thumbpath = thumbpath;
        this.compressflg = compressflg;
        this.addtime = addtime;
        this.momenttime = momenttime;
        this.uoprtime = uoprtime;
        this.url = url;
        this.status = status;
        this.trycount = trycount;
        this.uploadflg = uploadflg;
        this.vtusdFname = vtusdFname;
        this.watermarkflg = watermarkflg;
        this.wmkcp = wmkcp;
        this.progress = progress;
        this.mode = mode;
        this.cancelflg = cancelflg;
    }

    public VZelf() {
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getVtusdFname() {
        return vtusdFname;
    }

    public void setVtusdFname(String vtusdFname) {
        this.vtusdFname = vtusdFname;
    }

    public boolean isUploadflg() {
        return uploadflg;
    }

    public void setUploadflg(boolean uploadflg) {
        this.uploadflg = uploadflg;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return this.id;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getOldpath() {
        return oldpath;
    }

    public void setOldpath(String oldpath) {
        this.oldpath = oldpath;
    }

    public boolean isCompressflg() {
        return compressflg;
    }

    public void setCompressflg(boolean compressflg) {
        this.compressflg = compressflg;
    }

    public boolean getCompressflg() {
        return this.compressflg;
    }

    public Date getAddtime() {
        return addtime;
    }

    public void setAddtime(Date addtime) {
        this.addtime = addtime;
    }

    public long getMomenttime() {
        return momenttime;
    }

    public void setMomenttime(long momenttime) {
        this.momenttime = momenttime;
    }

    public long getUoprtime() {
        return uoprtime;
    }

    public void setUoprtime(long uoprtime) {
        this.uoprtime = uoprtime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean getStatus() {
        return this.status;
    }

    public int getTrycount() {
        return trycount;
    }

    public void setTrycount(int trycount) {
        this.trycount = trycount;
    }

    public boolean isCancelflg() {
        return cancelflg;
    }

    public void setCancelflg(boolean cancelflg) {
        this.cancelflg = cancelflg;
    }

    public boolean getUploadflg() {
        return this.uploadflg;
    }

    public boolean isWatermarkflg() {
        return watermarkflg;
    }

    public void setWatermarkflg(boolean watermarkflg) {
        this.watermarkflg = watermarkflg;
    }

    public int getWmkcp() {
        return wmkcp;
    }

    public void setWmkcp(int wmkcp) {
        this.wmkcp = wmkcp;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public boolean getWatermarkflg() {
        return this.watermarkflg;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getThumbpath() {
        return thumbpath;
    }

    public void setThumbpath(String thumbpath) {
        this.thumbpath = thumbpath;
    }

    public boolean getCancelflg() {
        return this.cancelflg;
    }
}
