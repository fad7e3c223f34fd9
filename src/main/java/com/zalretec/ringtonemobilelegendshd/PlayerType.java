package com.zalretec.ringtonemobilelegendshd;

/**
 * How AudioService plays a track; the screens pass its ordinal as the PLAYER_TYPE extra.
 */
public enum PlayerType { STREAM }
