/*
 * One .zip asset of a GitHub release, as listed by FileUtils.fetchDriverReleases: the release's
 * title (its name, or its tag when it has none), the asset's file name, download address and size.
 */
package com.melbetec.port;

public final class DriverRelease {
    /** Title of the release, shown while the asset downloads. */
    public final String name;
    /** The same release title, added to the asset's label when the file name lacks it. */
    public final String tag;
    public final String assetName;
    public final String downloadUrl;
    /** Size in bytes given by GitHub, used when the download does not say its length. */
    public final long size;

    public DriverRelease(String releaseName, String assetName, String downloadUrl, long size) {
        this.name = releaseName;
        this.tag = releaseName;
        this.assetName = assetName;
        this.downloadUrl = downloadUrl;
        this.size = size;
    }
}
