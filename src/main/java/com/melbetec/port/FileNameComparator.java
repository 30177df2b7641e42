/*
 * Orders files by their names after FileUtils.stripOffSuffix, ignoring letter case in the
 * comparison.
 */
package com.melbetec.port;

import java.io.File;
import java.util.Comparator;

public final class FileNameComparator implements Comparator<File> {
    @Override
    public final int compare(File file, File file2) {
        return FileUtils.stripOffSuffix(file).compareToIgnoreCase(FileUtils.stripOffSuffix(file2));
    }
}
