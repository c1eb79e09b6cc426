package com.mabeijianxi.smallvideorecord2.model;

// Stand-in for the mabeijianxi small-video library: the bitrate mode of an H.264 compression.
// The stand-in does not re-encode, so a mode carries no settings.

public abstract class BaseMediaBitrateConfig {
}
