/*
 * Empty abstract base for file-manager fragments, built on the support-library Fragment class.
 */
package com.torronex.tube.video.downloader.filemanager.fragments;

import android.support.v4.app.Fragment;

public abstract class BaseFileMangerFragment extends Fragment {

}
