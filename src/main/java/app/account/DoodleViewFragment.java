/*
 * Sets up the photo viewer for the document folder and builds it with the file to show as its
 * argument.
 */
package app.account;

import android.os.Bundle;

import java.io.File;

/**
 * The photo viewer over the documents folder: doodles, edited with module 1, and memos.
 */
public class DoodleViewFragment extends PhotoViewFragment {
    public DoodleViewFragment() {
        // The superclass fields are set in the constructor, so they are already in place when the
        // Bundle built by newInstance is read.
        folder = "document";
        tab = "draw";
        module = 1;
    }

    public static DoodleViewFragment newInstance(File file) {
        DoodleViewFragment fragment = new DoodleViewFragment();
        Bundle args = new Bundle();
        // The file goes in under the same key that the viewer activity intents use for the file
        // extra.
        args.putSerializable("kr.co.talravo.intent.bundle.file", file);
        fragment.setArguments(args);

        return fragment;
    }
}
