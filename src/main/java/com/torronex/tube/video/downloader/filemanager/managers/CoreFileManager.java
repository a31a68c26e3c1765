/*
 * Keeps a stack of directories for navigation and carries out file work on java.io.File: copying
 * and deleting whole trees, renaming, moving, creating folders, reading a file extension from a
 * path or URL, loading embedded album art, hiding dot-prefixed names and sorting listings by name
 * or size. The stack's top is the directory in use; pushParents fills it root first so that each
 * pop walks one level up. sortFiles switches on the String fields set by setSortOptions, and a
 * switch on a null String throws NullPointerException, so setSortOptions must be called before any
 * sort.
 */
package com.torronex.tube.video.downloader.filemanager.managers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.TubeApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

/**
 * This is the main file manager class which manages all the
 * file operations
 */
public class CoreFileManager {
    /**
     * Thirty days in milliseconds, 2,592,000,000.
     */
    Long retentionMillis = TimeUnit.DAYS.toMillis(30);
    private boolean showHidden;
    private String sortOrder;
    private String sortBy;
    private boolean caseSensitive;
    /**
     * Each directory sits above its parent when filled by pushParents and by pushes on opening
     * folders; push, pop and peek are thin wrappers over it.
     */
    public Stack<File> pathStack = new Stack<>();

    public void push(File file) {
        pathStack.push(file);
    }

    public File pop() {
        // java.util.Stack throws EmptyStackException when popped empty.
        return pathStack.pop();
    }

    public int stackSize() {
        return pathStack.size();

    }

    /**
     * Reads the picture embedded in the media file; when there is none it decodes the ic_audio
     * drawable instead, so the result is an image either way. The retriever is released before
     * decoding because the bytes are already held in data.
     */
    public Bitmap loadAlbumArt(String filePath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(filePath);
        byte[] data = mmr.getEmbeddedPicture();
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (data != null) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } else {
            return BitmapFactory.decodeResource(TubeApp.context.getResources(), R.drawable.ic_audio);
        }
    }


    /**
     * Pushes every ancestor of file, not file itself, nearest parent on top. For /sdcard/Download
     * the loop collects [/sdcard, /]; reversed, / goes in first and /sdcard ends on top. Without
     * permission the stack is left untouched.
     */
    public void pushParents(boolean hasPermission, File file) {
        if (hasPermission) {
            File currentFile = new File(String.valueOf(file));
            ArrayList<File> parents = new ArrayList<>();
            File root = new File("/");
            while (!currentFile.equals(root)) {
                currentFile = currentFile.getParentFile();
                parents.add(currentFile);
            }
            Collections.reverse(parents);
            for (int i = 0; i < parents.size(); i++) {
                pathStack.push(parents.get(i));
            }
        }
    }

    public File peek() {
        // Throws EmptyStackException on an empty stack, like pop.
        return pathStack.peek();
    }

    public String getFileExtension(String url) {
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String extension = url.substring(url.lastIndexOf("."));
            if (extension.contains("%")) {
                extension = extension.substring(0, extension.indexOf("%"));
            }
            if (extension.contains("/")) {
                extension = extension.substring(0, extension.indexOf("/"));
            }
            return extension.toLowerCase();
        }
    }

    /**
     * Copies a file, or a directory and its contents, into the directory path under the same name.
     * Returns false when either side is missing, a file cannot be read or written, a directory
     * cannot be created or anything inside it fails to copy.
     */
    public boolean copyRecursively(File file, File path) throws IOException {
        boolean ret_value = true;
        File destination_dir = new File(path + "/" + file.getName());
        if (file.exists() && path.exists()) {
            if (file.isFile() && file.canRead() && path.isDirectory() && path.canWrite()) {
                BufferedInputStream in = null;
                BufferedOutputStream out = null;
                try {
                    in = new BufferedInputStream(new FileInputStream(file));
                    // FileOutputStream overwrites a same-named file already in the destination.
                    out = new BufferedOutputStream(new FileOutputStream(destination_dir));
                    int ch;
                    // Copies one byte per call, with both buffered streams absorbing the per-call
                    // cost.
                    while ((ch = in.read()) != -1) {
                        out.write(ch);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ret_value = false;
                } finally {
                    // Closing happens in finally even after a failed copy; a failing close throws
                    // out of the method, which is why IOException is declared.
                    if (in != null)
                        in.close();
                    if (out != null)
                        out.close();
                }
            } else if (file.isDirectory() && file.canRead() && path.isDirectory() && path.canExecute()) {
                File list[] = file.listFiles();
                // mkdirs returns false when the destination directory already exists, so copying a
                // folder onto a same-named folder copies none of its contents.
                ret_value = destination_dir.mkdirs();
                if (ret_value) {
                    for (File f : list) {
                        // A failed nested copy fails the whole copy; the rest is still copied.
                        ret_value &= copyRecursively(f, destination_dir);
                    }
                }
            } else {
                ret_value = false;
            }
        } else {
            ret_value = false;
        }
        return ret_value;
    }

    /**
     * Deletes depth first because a directory must be empty before File.delete can remove it.
     * Returns true only when File.delete removed it, so a child left behind fails its directory too.
     */
    public boolean deleteRecursively(File file) {
        boolean deleted = false;
        if (file.isFile()) {
            deleted = file.delete();
        } else if (file.isDirectory() && file.canWrite()) {
            ArrayList<File> list = new ArrayList<>(Arrays.asList(file.listFiles()));
            for (File f : list) {
                deleteRecursively(f);
            }
            deleted = file.delete();
        }
        return deleted;
    }

    /**
     * Keeps the file in its parent and refuses to replace an existing name. A missing or
     * unreadable file returns false.
     */
    public boolean renameFile(File file, String newName) {
        if (file.exists() && file.canRead()) {
            File destination_file = new File(file.getParent(), newName);
            if (!destination_file.exists()) {
                return file.renameTo(destination_file);
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Relies on File.renameTo alone, so nothing is copied when the rename cannot be done in place;
     * the result is reported as renameTo gives it.
     */
    public boolean moveInto(File file, File path) {
        if (file.exists() && path.exists()) {
            return file.renameTo(new File(path, file.getName()));
        } else
            return false;
    }

    /**
     * Sorts the list in place and returns the same list. NONE keeps the input order, and an
     * unknown order sorts by name ascending. An unknown sortBy sorts by name under ASC but by size
     * ascending under DESC.
     */
    public ArrayList<File> sortFiles(ArrayList<File> files) {
        switch (sortOrder) {
            case "FILE_MANAGER_NONE":
                break;
            case "FILE_MANAGER_ASC":
                switch (sortBy) {
                    case "FILE_MANAGER_SIZE":
                        files = sortBySize(files);
                        break;
                    case "FILE_MANAGER_NAME":
                        files = sortByName(files);
                        break;
                    default:
                        files = sortByName(files);
                        break;
                }
                break;
            case "FILE_MANAGER_DESC":
                switch (sortBy) {
                    case "FILE_MANAGER_SIZE":
                        files = sortBySizeDesc(files);
                        break;
                    case "FILE_MANAGER_NAME":
                        files = sortByNameDesc(files);
                        break;
                    default:
                        files = sortBySize(files);
                        break;
                }
                break;
            default:
                files = sortByName(files);
                break;
        }
        return files;
    }

    /**
     * compareTo orders by UTF-16 code, so "Zeta" comes before "alpha"; compareToIgnoreCase puts
     * "alpha" first.
     */
    public ArrayList<File> sortByName(ArrayList<File> files) {
        if (caseSensitive) {
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        } else {
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });
        }
        return files;
    }

    /**
     * Same comparisons as sortByName with the operands swapped, giving reverse order.
     */
    public ArrayList<File> sortByNameDesc(ArrayList<File> files) {
        if (caseSensitive) {
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return rhs.getName().compareTo(lhs.getName());
                }
            });
        } else {
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return rhs.getName().compareToIgnoreCase(lhs.getName());
                }
            });
        }
        return files;
    }

    /**
     * Turns the long difference into -1, 0 or 1 instead of casting it to int, which could lose
     * sign for sizes that differ by more than the int range. Lengths 5 and 3 give a difference of
     * 2 and a result of 1. File.length of a directory is unspecified, so directories fall wherever
     * that value places them.
     */
    public ArrayList<File> sortBySize(ArrayList<File> files) {
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                long n1 = lhs.length();
                long n2 = rhs.length();
                long diff = n1 - n2;
                if (diff < 0)
                    return -1;
                else if (diff > 0)
                    return 1;
                return 0;
            }
        });
        return files;
    }

    /**
     * Same rule as sortBySize with the lengths swapped, so larger files come first.
     */
    public ArrayList<File> sortBySizeDesc(ArrayList<File> files) {
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                long n1 = rhs.length();
                long n2 = lhs.length();
                long diff = n1 - n2;
                if (diff < 0)
                    return -1;
                else if (diff > 0)
                    return 1;
                return 0;
            }
        });
        return files;
    }

    /**
     * mkdir makes only the last path component: it returns false when the parent is missing or the
     * name already exists.
     */
    public boolean createDirectory(File path, String name) {
        File file = new File(path, name);
        return file.mkdir();
    }

    /**
     * Only a leading dot counts here, not File.isHidden.
     */
    public boolean isHidden(File file) {
        return file.getName().startsWith(".");
    }

    /**
     * Builds a new list and leaves allFiles unchanged.
     */
    public ArrayList<File> filterHidden(ArrayList<File> allFiles) {
        ArrayList<File> files = new ArrayList<>();
        for (File f : allFiles) {
            if (!isHidden(f)) {
                files.add(f);
            }
        }
        return files;
    }

    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }

    public boolean isShowHidden() {
        return showHidden;
    }

    /**
     * Must run before sortFiles; sortBy matters only for the ASC and DESC orders.
     */
    public void setSortOptions(String sortOrder, String sortBy, boolean caseSensitive) {
        this.sortOrder = sortOrder;
        this.sortBy = sortBy;
        this.caseSensitive = caseSensitive;
    }
}
