/*
 * Values of the TargetMode attribute that RelationshipsRW reads and writes.
 */
package com.f1j.ooxml.pkg;

class Types
{
    public enum ST_TargetMode
    {
        External, Internal;
    }
}
