package com.veldano.media.transform.codec;

/**
 * Stand-in for the native codec library's AVCProcessor, which is not rebuilt here: the cauldron only loads it by name.
 */
public class AVCProcessor {
}
