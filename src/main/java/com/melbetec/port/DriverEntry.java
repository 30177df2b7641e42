/*
 * One installed GPU driver: a folder under the drivers directory whose meta.json names the
 * driver and its library. Built by FileUtils.readDriverInfo; folderName is what the "gpu_driver"
 * preference stores for the active driver.
 */
package com.melbetec.port;

public final class DriverEntry {
    public final String folderName;
    public final String name;
    public final String driverVersion;
    public final String description;
    public final String libraryName;

    public DriverEntry(String folderName, String name, String driverVersion, String description,
            String libraryName) {
        this.folderName = folderName;
        this.name = name;
        this.driverVersion = driverVersion;
        this.description = description;
        this.libraryName = libraryName;
    }

    /** Name shown in the driver lists, followed by the version when meta.json gives one. */
    public String displayName() {
        return driverVersion.isEmpty() ? name : name + " " + driverVersion;
    }
}
