package com.mabeijianxi.smallvideorecord2.model;

// Stand-in for the mabeijianxi small-video library: automatic variable bitrate mode.

public class AutoVBRMode extends BaseMediaBitrateConfig {
}
