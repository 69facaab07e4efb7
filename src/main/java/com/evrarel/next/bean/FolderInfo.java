package com.evrarel.next.bean;

import java.util.List;

/**
 * A folder holding images, with the image shown as its cover.
 */
public class FolderInfo {
    public String name;
    public String path;
    public ImageInfo cover;
    public List<ImageInfo> images;
}
