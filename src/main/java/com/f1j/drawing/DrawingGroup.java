package com.f1j.drawing;

/**
 * What the drawings of one owner, such as a book, share: their images, textures and recent colors.
 */
public interface DrawingGroup
{
}
