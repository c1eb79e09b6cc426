package com.test.callpolice.net.request;

/**
 * A report (tip-off). anonymous is 1 for a real-name report, 0 otherwise (as ReportActivity
 * sends it); images, voices and video are comma-separated media ids of uploaded files.
 */
public class PReport {
    private int anonymous;
    private String reportTarget;
    private String reportAddress;
    private String caseTime;
    private String content;
    private String images;
    private String voices;
    private String video;

    public void setAnonymous(int anonymous) {
        this.anonymous = anonymous;
    }

    public void setReportTarget(String reportTarget) {
        this.reportTarget = reportTarget;
    }

    public void setReportAddress(String reportAddress) {
        this.reportAddress = reportAddress;
    }

    public void setCaseTime(String caseTime) {
        this.caseTime = caseTime;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public void setVoices(String voices) {
        this.voices = voices;
    }

    public void setVideo(String video) {
        this.video = video;
    }
}
