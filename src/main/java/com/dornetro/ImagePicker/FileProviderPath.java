/*
 * Pairs a name with a path, both kept in public mutable fields.
 */
package com.dornetro.ImagePicker;

public class FileProviderPath {
    public FileProviderPath(String _name, String _path) {
        Name = _name;
        Path = _path;
    }

    public String Name;

    public String Path;
}
