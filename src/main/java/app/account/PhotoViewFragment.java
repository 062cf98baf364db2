/*
 * Shows the drawings saved in one folder as pages you can swipe between, replays each drawing
 * point by point, and lets the user share, save to the gallery, edit or delete the page shown.
 * onViewCreated builds the renderer, the encrypting file store, the panel, the buttons, the seek
 * bar and the delete dialog. onResume lists the folder newest first, hands the files to
 * PhotoPagerAdapter and opens at the file named in the arguments. The adapter parses a page's
 * document when the pager first needs it and keys views and documents by absolute path, while
 * showPage points the shared drawingCache at the current page's view. During playback a
 * PausableLoop posts progressRunnable to the main handler on each tick, and each run moves the
 * current document's focusIndex forward until the seek bar reaches its end.
 */
package app.account;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import d.a.a.d.a.ads.AdHelper;
import app.base.AdFragment;
import app.data.AppPreferences;
import app.dialog.DialogManager;
import app.image.BitmapUtils;
import d.a.a.d.a.storage.StorageUtils;
import app.store.ui.BillingManager;
import app.surface.SurfaceRenderer;
import d.a.a.d.b.scheduler.PausableLoop;
import crypto.CipherUtils;
import io.FileUtils;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;
import kr.co.talravo.common.activity.CanvasActivity;
import kr.co.talravo.common.activity.MainActivity;
import kr.co.talravo.common.activity.TextActivity;
import kr.co.talravo.engine.art.ArtAssetRegistry;
import kr.co.talravo.engine.art.ArtCodec;
import kr.co.talravo.engine.art.ArtDocument;
import kr.co.talravo.engine.art.ArtRenderer;
import kr.co.talravo.engine.art.ArtTagNames;
import kr.co.talravo.engine.art.ArtView;

/**
 * Being an AdFragment, it registers the dialog's ad views through addAdView and putAd, fetches
 * them again with getAd by tag, and pauses or resumes them from the billing result.
 */
public class PhotoViewFragment extends AdFragment {
    /**
     * Orders files by modification time with the newest first; for a file changed at 100 and
     * another at 200, Long.compare(200, 100) returns 1, so the older file sorts after the newer
     * one.
     */
    private static class NewestFirstComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            return Long.compare(file2.lastModified(), file1.lastModified());
        }
    }

    /**
     * Keeps the pager's pages in the order of files, and keeps views and parsed documents in maps
     * keyed by each file's absolute path, so a page can be found again by its position through
     * files.
     */
    private class PhotoPagerAdapter extends PagerAdapter {
        HashMap<String, ArtView> artViews = new HashMap<>();
        ArrayList<File> files = new ArrayList<>();
        HashMap<String, ArtDocument> arts = new HashMap<>();
        HashMap<String, Handler> handlers = new HashMap<>();

        public PhotoPagerAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // A destroyed page loses its parsed document as well as its view, so a page that
            // scrolls back in is parsed again from disk and its replay position is not kept.
            container.removeView((View) object);
            String key = files.get(position).getAbsolutePath();
            artViews.remove(key);
            arts.remove(key);
        }

        @Override
        public int getCount() {
            // With no file list the pager sees zero pages instead of failing.
            return files != null ? files.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is the file name up to its first dot, so "cat.drw" gives "cat" and
            // "a.b.drw" gives "a".
            return files.get(position).getName().split("\\.")[0];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            File file = files.get(position);
            String key = file.getAbsolutePath();

            // The file is read through artFileStore, which carries the decrypting stream filter
            // set in onViewCreated, and then parsed with the shared tag-name table.
            ArtDocument document = ArtCodec.parse(ArtTagNames.getInstance(), artFileStore.readFileAsString(file, true));
            // A missing or empty stored title falls back to the file name, and when the name
            // contains ".drw" its last four characters are cut, so "cat.drw" becomes "cat".
            if (document.title == null || document.title.isEmpty()) {
                String name = file.getName();
                if (name.contains(".drw")) {
                    document.title = name.substring(0, name.length() - 4);
                } else {
                    document.title = name;
                }
            }
            arts.put(key, document);
            // A negative focusIndex makes the page open with the whole drawing shown: for 10
            // points focusIndex becomes 9, and the sequence index restarts at 0.
            if (document.focusIndex < 0) {
                document.focusIndex = document.points.size() - 1;
                document.lastSequenceIndex = 0;
            }

            ArtView artView = new ArtView(getAppContext());
            artView.setOnDrawListener(new ArtView.OnDrawListener() {
                @Override
                public void draw(Canvas canvas, View callback, Object object) {
                    // The listener looks the document up by path each time it draws, instead of
                    // holding on to this one, so a document that loadDocument replaces is the one
                    // that gets drawn.
                    artRenderer.drawUpToIndex(canvas, arts.get(files.get(position).getAbsolutePath()), folder);
                }
            });
            artViews.put(key, artView);

            // The view is added to the pager before it is returned, as the PagerAdapter contract
            // needs; the returned view is also the key object that isViewFromObject compares.
            container.addView(artView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The path is rebuilt before the first invalidate, so the first draw already shows the
            // drawing up to focusIndex.
            artRenderer.rebuildPath(document);
            artView.invalidate();

            return artView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Handlers, views, file list and documents are dropped together. Documents should be
         * passed to artRenderer.clearPage first, as onPause does.
         */
        public void clear() {
            // handlers is only ever cleared in this class; the file list is emptied in place, and
            // this is the same list object that setFiles was given.
            handlers.clear();
            artViews.clear();
            files.clear();
            arts.clear();
        }

        /**
         * Returns null when the page was never created or was destroyed; showPage then calls
         * loadDocument.
         */
        public ArtDocument getDocument(int position) {
            return arts.get(files.get(position).getAbsolutePath());
        }

        public HashMap<String, ArtDocument> getDocuments() {
            return arts;
        }

        public File getFile(int position) {
            return files.get(position);
        }

        /**
         * Likewise null for a page the pager has not created, which is why callers wrap invalidate
         * in a try block.
         */
        public ArtView getArtView(int position) {
            return artViews.get(files.get(position).getAbsolutePath());
        }

        /**
         * Relies on File.equals, which compares paths, so the File read from the arguments matches
         * the entry listed from the folder with the same path.
         */
        public int indexOf(File file) {
            return files.indexOf(file);
        }

        /**
         * Unlike instantiateItem, this keeps the parsed title and focusIndex as they are, with no
         * fallback title and no adjustment of a negative index.
         */
        public void loadDocument(int position) {
            File file = files.get(position);

            arts.put(file.getAbsolutePath(), ArtCodec.parse(ArtTagNames.getInstance(), artFileStore.readFileAsString(file, true)));
        }

        /**
         * Replaces the list reference without notifying the pager; onResume calls
         * notifyDataSetChanged after setting the adapter.
         */
        public void setFiles(ArrayList<File> files) {
            this.files = files;
        }
    }

    private FileUtils artFileStore = null;
    /**
     * One renderer is shared by every page; each page's per-document state is released through
     * clearPage in onPause.
     */
    private ArtRenderer artRenderer = null;
    private ViewPager pager = null;
    private PhotoPagerAdapter adapter = null;
    /**
     * Holds the view of the page shown by showPage; playback and seeking redraw only when that
     * view is the current page's view.
     */
    private SurfaceRenderer drawingCache = null;
    /**
     * Created again in each onResume and finished in onPause, so it only exists while the fragment
     * is resumed.
     */
    private PausableLoop playbackTimer = null;
    // The photo diary's folder, list tab and editor module; DoodleViewFragment sets the documents'.
    String folder = "photo", tab = "photo";
    byte module = 2;
    private View shareButton = null;
    private View downloadButton = null;
    private View editButton = null;
    private View deleteButton = null;
    private View prevButton = null;
    private View nextButton = null;
    private RelativeLayout panel;
    private FrameLayout playLayout = null;
    private AppCompatCheckBox playCheckBox = null;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private GestureDetector gestureDetector;
    private View.OnClickListener actionClickListener = null;
    /**
     * Created on the main thread in onViewCreated, so progressRunnable, which it posts, touches
     * the views on that thread.
     */
    private Handler handler = null;
    private Runnable progressRunnable = null;
    private AppCompatSeekBar progressBar = null;

    /**
     * onDown returns true so the detector keeps following the gesture, which it needs in order to
     * report the taps handled by doubleTapListener.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(final MotionEvent event1, final MotionEvent event2, final float velocityX, final float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(final MotionEvent e) {
        }

        @Override
        public boolean onScroll(final MotionEvent event1, final MotionEvent event2, final float distanceX, final float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    };

    /**
     * A confirmed single tap and a double tap both toggle the panel, based on whether it is
     * currently GONE.
     */
    private GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            if (panel.getVisibility() == View.GONE) {
                setPanelVisible(true);
            } else {
                setPanelVisible(false);
            }

            return false;
        }

        @Override
        public boolean onDoubleTapEvent(final MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            if (panel.getVisibility() == View.GONE) {
                setPanelVisible(true);
            } else {
                setPanelVisible(false);
            }
            return false;
        }
    };

    private DialogManager dialogManager = new DialogManager();

    /**
     * The cache is destroyed and built again so the bitmap shows the page as it stands at this
     * moment in the replay, not an older frame; both callers recycle the returned bitmap once they
     * have written it.
     */
    private Bitmap captureView() {
        int pos = pager.getCurrentItem();

        ArtView drawView = adapter.getArtView(pos);

        // Screenshot of View
        drawView.setDrawingCacheEnabled(true);
        drawView.destroyDrawingCache();
        drawView.buildDrawingCache();
        drawView.invalidate();
        return drawView.getDrawingCache();
    }

    /**
     * After deleting, the list tab is queued in the main activity so it can update, and the host
     * activity closes instead of moving to a neighbouring page.
     */
    private void deleteCurrentPhoto() {
        File curFile = adapter.getFile(pager.getCurrentItem());

        FileUtils.deleteFile(curFile.getAbsolutePath());

        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().getContentFragment().queueTab(tab);
        }

        getBaseActivity().finish();
    }

    private void openEditor() {
        // A memo (type 0) of the documents folder opens in the text editor, the rest in the canvas.
        Class<?> editor = adapter.getDocument(pager.getCurrentItem()).type == 0 ? TextActivity.class : CanvasActivity.class;
        // The editor starts from the main activity when one exists, otherwise from this fragment.
        // CLEAR_TOP with SINGLE_TOP reuses an editor already on the task, and the file key is the
        // same one that newInstance and onResume use.
        if (MainActivity.getInstance() != null) {
            Intent intent = new Intent(MainActivity.getInstance(), editor);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Bundle bundle = new Bundle();
            bundle.putSerializable("kr.co.talravo.intent.bundle.file", adapter.getFile(pager.getCurrentItem()));
            bundle.putByte("kr.co.talravo.intent.bundle.module", module);
            intent.putExtras(bundle);
            MainActivity.getInstance().startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), editor);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Bundle bundle = new Bundle();
            bundle.putSerializable("kr.co.talravo.intent.bundle.file", adapter.getFile(pager.getCurrentItem()));
            bundle.putByte("kr.co.talravo.intent.bundle.module", module);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Stores the file to open under the key that onResume reads and onPause overwrites with the
     * page being shown.
     */
    public static PhotoViewFragment newInstance(File file) {
        PhotoViewFragment fragment = new PhotoViewFragment();
        Bundle args = new Bundle();
        args.putSerializable("kr.co.talravo.intent.bundle.file", file);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Visibility changes in the animations' onAnimationStart listeners, so it reads as the new
     * state as soon as an animation begins; a second call in the same direction returns early and
     * does not restart the fade.
     */
    private void setPanelVisible(boolean visible) {
        if (visible) {
            if (panel.getVisibility() == View.VISIBLE) {
                return;
            }

            panel.startAnimation(fadeInAnimation);
        } else {
            if (panel.getVisibility() == View.GONE) {
                return;
            }

            panel.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * Brings the controls in line with the page at position. prev and next follow the pager's
     * current item; for example, with 3 pages and item 0, prev is invisible and next visible. The
     * seek bar's range covers the point indices, so a document with 10 points gives max 9 and
     * progress set to focusIndex.
     */
    private ArtDocument showPage(int position) {
        prevButton.setVisibility(pager.getCurrentItem() > 0 ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(pager.getCurrentItem() < (adapter.getCount() - 1) ? View.VISIBLE : View.INVISIBLE);

        try {
            // The action bar may be missing; the exception is caught and only the title is
            // skipped.
            ActionBar actionBar = getBaseActivity().getSupportActionBar();
            Objects.requireNonNull(actionBar).setTitle(adapter.getPageTitle(position));
        } catch (Exception e) {
            // consume not available case
        }
        // A page not created yet, or destroyed by the pager, gets its document parsed here so the
        // seek bar and playback have one to use.
        if (adapter.getDocument(position) == null) {
            adapter.loadDocument(position);
        }

        ArtDocument document = adapter.getDocument(position);
        // The view may still be null when the pager has not built this page yet; in that case the
        // redraw checks in playback and seeking fail until showPage runs again.
        drawingCache.setView(adapter.getArtView(position));

        try {
            adapter.getArtView(position).invalidate();
        } catch (Exception e) {
            // consume not available case
        }
        progressBar.setMax(document.points.size() - 1);
        progressBar.setProgress(document.focusIndex);

        return document;
    }

    @Override
    @SuppressLint("PrivateResource")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The comparator must exist before onResume sorts the folder, and onViewCreated runs
        // before the first onResume.
        fileComparator = new NewestFirstComparator();
        adapter = new PhotoPagerAdapter();

        gestureDetector = new GestureDetector(getContext(), gestureListener);
        gestureDetector.setOnDoubleTapListener(doubleTapListener);

        handler = new Handler();

        drawingCache = new SurfaceRenderer();

        Context context = getContext();
        artRenderer = new ArtRenderer(getContext(), getResources().getDisplayMetrics().density, getResources().getDisplayMetrics().densityDpi);
        artFileStore = new FileUtils();
        // Files are decrypted on read and encrypted on write with the same key string through
        // CipherUtils, so the documents on disk are never plain text.
        artFileStore.setFilter(new FileUtils.StreamFilter() {
            @Override
            public InputStream decode(InputStream in) {
                return CipherUtils.decryptStream("buddy/memo/drw/x", in);
            }

            @Override
            public InputStream encode(InputStream out) {
                return CipherUtils.encryptStream("buddy/memo/drw/x", out);
            }
        });
        artRenderer.setResourceGroups(ArtAssetRegistry.getInstance(getContext()).entries);
        // Encrypted resources come from the app's assets and are decrypted; other resources are
        // read from the group's files folder through artFileStore. Any failure returns null
        // instead of throwing.
        artRenderer.setResourceOpener(new ArtRenderer.ResourceOpener() {
            @Override
            public InputStream open(String group, String resource, boolean encrypted) {
                try {
                    if (encrypted) {
                        return CipherUtils.decryptStream("buddy/memo/drw/x", new BufferedInputStream(getAppContext().getAssets().open(resource)));
                    } else {
                        return artFileStore.openPath(StorageUtils.getFilesDir(context, group).getAbsolutePath() + "/" + resource, true);
                    }
                } catch (Exception e) {
                    return null;
                }
            }
        });

        try {
            Objects.requireNonNull(getBaseActivity().getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            // consume not available case
        }

        // The fade animations are appcompat's private abc_ resources, which is why the method
        // suppresses the PrivateResource lint check.
        panel = (RelativeLayout) findViewByIdSafe(R.id.panel);
        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_out);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                panel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                panel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        shareButton = findViewByIdSafe(R.id.btnShare);
        downloadButton = findViewByIdSafe(R.id.btnDownload);
        editButton = findViewByIdSafe(R.id.btnEdit);
        deleteButton = findViewByIdSafe(R.id.btnDelete);
        prevButton = findViewByIdSafe(R.id.btnPrev);
        nextButton = findViewByIdSafe(R.id.btnNext);
        progressBar = (AppCompatSeekBar) findViewByIdSafe(R.id.seekBar);
        playCheckBox = (AppCompatCheckBox) findViewByIdSafe(R.id.btnPlay);
        playLayout = (FrameLayout) findViewByIdSafe(R.id.layoutPlay);

        pager = (ViewPager) findViewByIdSafe(R.id.viewPager);
        // Every touch on the pager goes to the gesture detector, and the listener returns false
        // while the detector is absent.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(final View v, final MotionEvent event) {
                return gestureDetector != null && gestureDetector.onTouchEvent(event);
            }
        });
        // One listener serves all the action buttons and picks the action by view id. Delete only
        // opens the confirmation dialog, prev and next scroll smoothly and leave the rest to
        // onPageSelected, and the play area toggles the checkbox, whose own listener starts or
        // stops playback.
        actionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnShare:
                        sharePhoto();
                        break;
                    case R.id.btnDownload:
                        saveToGallery();
                        break;
                    case R.id.btnEdit:
                        openEditor();
                        break;
                    case R.id.btnDelete:
                        dialogManager.getEntry("dgDelete").show();
                        break;
                    case R.id.btnPrev:
                        pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                        break;
                    case R.id.btnNext:
                        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                        break;
                    case R.id.layoutPlay:
                        playCheckBox.setChecked(!playCheckBox.isChecked());
                        break;
                }
            }
        };
        playLayout.setOnClickListener(actionClickListener);
        // Runs on the main thread once per loop tick. If the document already sits at its last
        // point, playback stops first; then it steps one point, rebuilds the path and redraws.
        // When the seek bar reaches its max (9 for 10 points), it stops playback, unchecks play
        // and shows the panel again. Any exception thrown during a tick is swallowed.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    ArtDocument document = adapter.getDocument(pager.getCurrentItem());

                    if (document != null && document.focusIndex >= (document.points.size() - 1)) {
                        playbackTimer.pause();
                        playCheckBox.setChecked(false);
                        setPanelVisible(true);

                        showPage(pager.getCurrentItem());
                    }

                    artRenderer.stepForward(document);
                    artRenderer.rebuildPath(document);

                    // redraw only while the renderer targets the visible page
                    if (adapter != null && pager != null && adapter.getArtView(pager.getCurrentItem()) == drawingCache.getView()) {
                        drawingCache.refresh();
                        progressBar.setProgress(document.focusIndex);
                    }

                    if (progressBar.getProgress() >= progressBar.getMax()) {
                        playbackTimer.pause();
                        playCheckBox.setChecked(false);
                        setPanelVisible(true);
                        showPage(pager.getCurrentItem());
                    }
                } catch (Exception e) {
                    // consume not available state
                }
            }
        };
        // Reacts only to drags by the user. showPage first makes sure the document is loaded and
        // resets the bar's range, then the renderer jumps to the dragged index and the path is
        // rebuilt before the redraw.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    ArtDocument document = adapter.getDocument(pager.getCurrentItem());

                    if (document != null) {

                        showPage(pager.getCurrentItem());


                        artRenderer.setCurrentIndex(document, progress);
                        artRenderer.rebuildPath(document);

                        // redraw only while the renderer targets the visible page
                        if (adapter != null && pager != null && adapter.getArtView(pager.getCurrentItem()) == drawingCache.getView()) {
                            drawingCache.refresh();
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any state other than 0 (ViewPager.SCROLL_STATE_IDLE), that is dragging or
                // settling, stops playback and shows the panel, so playback never carries over to
                // another page.
                if (state != 0) {
                    playbackTimer.pause();
                    playCheckBox.setChecked(false);
                    setPanelVisible(true);
                }
            }

            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });


        shareButton.setOnClickListener(actionClickListener);
        downloadButton.setOnClickListener(actionClickListener);
        editButton.setOnClickListener(actionClickListener);
        deleteButton.setOnClickListener(actionClickListener);
        prevButton.setOnClickListener(actionClickListener);
        nextButton.setOnClickListener(actionClickListener);
        // Checking play rewinds a finished replay before starting it: with the bar at its max of
        // 9, progress and the renderer's index go to 0 so the drawing replays from its start. The
        // panel is then hidden while playing. Unchecking only pauses the loop.
        playCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                try {
                    if (isChecked) {
                        ArtDocument document = adapter.getDocument(pager.getCurrentItem());

                        showPage(pager.getCurrentItem());

                        if (progressBar.getProgress() >= progressBar.getMax()) {
                            progressBar.setProgress(0);
                            artRenderer.setCurrentIndex(document, 0);
                            artRenderer.rebuildPath(document);
                        }

                        playbackTimer.resume();

                        setPanelVisible(false);
                    } else {
                        playbackTimer.pause();
                    }
                } catch (Exception e) {
                    // consume not available case
                }
            }
        });

        // The positive button of the "dgDelete" dialog deletes the current file. The dialog's
        // banner is resumed when it shows and paused when it is dismissed, both looked up by tag
        // with getAd, and a back-key release dismisses the entry.
        dialogManager.setListener(new DialogManager.DialogListener() {
            @Override
            public void onClick(String tag, DialogManager.DialogEntry entry, DialogInterface dialog, final int which) {
                super.onClick(tag, entry, dialog, which);

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deleteCurrentPhoto();
                }
            }

            @Override
            public void onDismiss(String tag, DialogManager.DialogEntry entry, DialogInterface dialog) {
                super.onDismiss(tag, entry, dialog);

                try {
                    getAd(tag).adView.pause();
                } catch (Exception e) {
                    // consume not available state
                }
            }

            @Override
            public boolean onKey(String tag, DialogManager.DialogEntry entry, DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    entry.dismiss();
                }
                return super.onKey(tag, entry, dialog, keyCode, event);
            }

            @Override
            public void onShow(String tag, DialogManager.DialogEntry entry, DialogInterface dialog) {
                super.onShow(tag, entry, dialog);

                try {
                    getAd(tag).adView.resume();
                } catch (Exception e) {
                    // consume not available state
                }
            }
        });

        AdHelper.AdContainer adContainer = null;
        com.google.android.gms.ads.AdView bottomBannerView = null;
        LinearLayout popupView = null;
        DialogManager.DialogOptions dialogOptions;
        AdHelper.getAdRequest();
        App app = (App) getAppInstance();

        // Without the ad-free state the dialog gets a custom view with a banner. If building it or
        // finding its views fails, the views stay null and the dialog shows with a null custom
        // view.
        if (!app.getStateHolder().adFree) {
            try {
                AdHelper.AdDialogBuilder builder = app.createAdBannerDialog(getActivity(), true, false);
                builder.setMessageRes(R.string.common_delete_answer);
                popupView = builder.build();
                try {
                    bottomBannerView = (com.google.android.gms.ads.AdView) popupView.findViewById(1);
                    addAdView(popupView.findViewById(2));
                } catch (Exception e) {
                    // consume not available case
                }
            } catch (Exception e) {
                // consume not available case
            }
        }

        dialogOptions = new DialogManager.DialogOptions(getContext());
        dialogOptions.setTag("dgDelete");
        dialogOptions.setCustomView(popupView);
        dialogOptions.setMessageRes(R.string.common_delete_answer);
        dialogOptions.setPositiveRes(R.string.common_yes);
        dialogOptions.setNegativeRes(R.string.common_no);
        // The entry is stored under the same tag that actionClickListener opens and that the
        // dialog listener passes to getAd.
        adContainer = new AdHelper.AdContainer(dialogManager.createEntry(dialogOptions), bottomBannerView);

        putAd("dgDelete", adContainer);

        panel.setVisibility(View.VISIBLE);

        // Each purchase update pauses the ads when a subscription SKU is stored and the payment
        // state equals 1, and resumes them otherwise; queryPurchases starts the first check.
        BillingManager billingManager = BillingManager.getInstance(getAppContext(), "PhotoViewFragment", new BillingManager.PurchaseListener() {
            @Override
            public void onBeforeQuery() {
                // nothing
            }

            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
                if (AppPreferences.getSubscriptionSku(getAppContext()) != null && AppPreferences.getSubscribePaymentState(getAppContext()) == 1) {
                    pauseAds();
                } else {
                    resumeAds();
                }
            }
        });

        billingManager.queryPurchases();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view_photo, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The loop is finished and the pages dropped; onResume builds both again.
        playbackTimer.finish();

        // Every parsed document is first released from the shared renderer. The page being shown
        // is then written back into the arguments, so the next onResume opens at it, and the
        // adapter is emptied.
        if (adapter != null) {
            HashMap<String, ArtDocument> arts = adapter.getDocuments();

            if (arts != null) {
                for (Object key : arts.keySet()) {
                    artRenderer.clearPage(arts.get(key));
                }
            }

            getArguments().putSerializable("kr.co.talravo.intent.bundle.file", adapter.getFile(pager.getCurrentItem()));
            adapter.clear();
        }

        // Hidden here; onResume shows the panel again.
        panel.setVisibility(View.GONE);
    }

    private NewestFirstComparator fileComparator;

    public File saveToGallery() {
        // The request code 103 used below must match the one checked in
        // onRequestPermissionsResult, which calls this method again once permission is granted.
        // From Android Q on the storage permission is never granted and not needed.
        int permissionState = androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Saving also needs mounted external storage, and otherwise only a toast is shown. The
        // method returns the saved file, or null when storage is missing or permission is still
        // being requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || permissionState == PackageManager.PERMISSION_GRANTED) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // The bitmap is recycled once it is written, since captureView hands out the
                // view's drawing cache for a single use.
                Bitmap bitmap = captureView();
                File file = BitmapUtils.saveToPngFile(bitmap, "BuddyPet/PhotoDiary");
                bitmap.recycle();

                // The media scanner is notified so the saved picture shows up in gallery apps. The
                // scanner expects a plain file URI of the saved picture.
                requireContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                Toast.makeText(getContext(), file.getAbsolutePath(), Toast.LENGTH_LONG).show();

                return file;
            } else {
                Toast.makeText(getContext(), R.string.common_mount_external_storage, Toast.LENGTH_SHORT).show();
            }
        } else {
            ActivityCompat.requestPermissions(getBaseActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    103);
        }
        return null;
    }

    /**
     * Writes the current frame as a PNG to the cache folder, named by the current time in
     * milliseconds so each share gets a new file. Only when the file exists is it offered to other
     * apps, through a content URI from the FileProvider with the given authority.
     */
    public void sharePhoto() {
        Bitmap bitmap = captureView();

        String fileName = "photoDiary_" + System.currentTimeMillis() + ".png";
        File saveFile = new File(StorageUtils.getCacheDir(getContext()), fileName);

        BitmapUtils.saveAsPng(bitmap, saveFile);
        bitmap.recycle();

        if (saveFile.exists()) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            Uri fileUri = FileProvider.getUriForFile(getContext(), "kr.co.talravo.buddypet.fileprovider", saveFile);

            sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // the receiving app reads the file through the provider's grant
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.setType("image/*");
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.common_share)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause finished the loop and dropped the pages, so each resume builds both again, opening
        // at the file of the arguments (onPause puts the page shown there).
        // The loop is started and then paused at once, so it exists idle until the play checkbox
        // resumes it.
        playbackTimer = new PausableLoop();
        playbackTimer.start();
        playbackTimer.pause();
        // The byte cast holds because 17 is within the byte range, which goes up to 127.
        playbackTimer.setIntervalMillis((byte) 17);
        // Only releaseToken does work: each tick posts progressRunnable to the main handler, so
        // the document and the views are changed only on the main thread.
        playbackTimer.setListener(new PausableLoop.StepListener() {
            @Override
            protected void onIterationStart() {

            }

            @Override
            protected void onIterationEnd() {

            }

            @Override
            protected PausableLoop.StepToken acquireToken() {
                return null;
            }

            @Override
            protected PausableLoop.StepToken releaseToken() {
                handler.post(progressRunnable);
                return null;
            }
        });

        ArrayList<File> files = new ArrayList<>();
        File[] curFiles = StorageUtils.getFilesDir(getContext(), folder).listFiles();

        // Sorted newest first before the copy, so page 0 is the file changed most recently.
        Arrays.sort(curFiles, fileComparator);

        Collections.addAll(files, curFiles);

        // keep only plain files
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).isDirectory()) {
                files.remove(i);
                i--;
            }
        }

        adapter.setFiles(files);

        Bundle args = getArguments();
        File file = (File) args.getSerializable("kr.co.talravo.intent.bundle.file");

        int filePosition = adapter.indexOf(file);

        // The adapter is set only after the files are in place, and the page and its controls are
        // shown right after the jump to the file from the arguments.
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(filePosition, true);

        ArtDocument document = showPage(filePosition);

        // The resumed page opens fully drawn, with the bar at its end: for 10 points focusIndex
        // and progress are both 9, the bar's max.
        document.focusIndex = document.points.size() - 1;
        progressBar.setProgress(document.focusIndex);

        // Playback is forced off and the panel shown, whatever state the controls had before the
        // pause.
        playbackTimer.pause();
        playCheckBox.setChecked(false);
        panel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The message for a denied grant is "<need permissions text>: <permission label>", using
        // the system's label for the storage permission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PackageManager packageManager = requireContext().getPackageManager();
        PermissionInfo permissionInfo = null;
        String permissionMessage = null;

        try {
            permissionInfo = packageManager.getPermissionInfo(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException nnfe) {
            // consume not available case
        }

        if (permissionInfo != null) {
            // The label is built only when the system knows the permission. Otherwise permissionMessage
            // stays null.
            permissionMessage = getString(R.string.common_need_permissions) + ": " + permissionInfo.loadLabel(packageManager);
        }

        if (requestCode == 103) {
            // Each result is matched to its permission by index. A storage grant calls
            // saveToGallery again so the save the user asked for goes ahead, and a denial shows
            // the message in a toast.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        saveToGallery();
                    } else {
                        Toast.makeText(getContext(), permissionMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
