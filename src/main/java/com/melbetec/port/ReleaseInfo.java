/*
 * Plain holder for one release's link, file details and per-language names.
 */
package com.melbetec.port;

public final class ReleaseInfo {
    public String name;
    public String url;
    public String fileName;
    public long versionCode;
    public long modified;
    public String[] names;

    public ReleaseInfo() {
    }

    /**
     * Picks names[languageIndex], falling back to names[1] when that is blank and the language
     * isn't 0, then to names[0], then to "". Index 2 with a blank entry yields names[1].
     */
    public final String getDisplayName() {
        String idiomaName = this.names[Localizer.languageIndex];
        if ((idiomaName == null || idiomaName.trim().isEmpty()) && Localizer.languageIndex != 0) {
            idiomaName = this.names[1];
        }
        if (idiomaName == null || idiomaName.trim().isEmpty()) {
            return this.names[0] == null ? "" : this.names[0];
        } else {
            return idiomaName;
        }
    }
}
