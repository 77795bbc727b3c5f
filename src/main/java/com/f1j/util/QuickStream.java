package com.f1j.util;

import java.io.ByteArrayOutputStream;

/**
 * A byte stream in memory that grows as it is written, for records copied out of a file.
 */
public class QuickStream extends ByteArrayOutputStream
{
}
