package com.f1j.image;

/**
 * Decodes GIF images. Only the first frame of an animation is kept, and lostData then says so.
 */
public class GifDecoder extends ImageIODecoder {
}
