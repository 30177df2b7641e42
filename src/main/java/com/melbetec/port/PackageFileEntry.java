package com.melbetec.port;

/**
 * One entry of an Xbox 360 package's file table, with no logic.
 */
public final class PackageFileEntry {
    public boolean isDirectory;
    public boolean contiguous;
    public int parentIndex;
    public long size;
    public int startBlock;

    public String name;
    public int blockCount;
}
