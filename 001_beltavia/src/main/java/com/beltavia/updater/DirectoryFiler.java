/*
 * Keeps only directories when listing, used to find a module's version folders.
 */
package com.beltavia.updater;

import java.io.File;
import java.io.FileFilter;

class DirectoryFiler implements FileFilter
{
    @Override
    public boolean accept(File pathname)
    {
        return pathname.isDirectory();
    }
}
