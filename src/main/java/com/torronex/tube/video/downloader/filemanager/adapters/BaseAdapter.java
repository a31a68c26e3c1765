/*
 * Common base for the file-manager adapters, holding the list of File objects they display.
 */
package com.torronex.tube.video.downloader.filemanager.adapters;

import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

public abstract class BaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>{
    public ArrayList<File> files;
}
