/*
 * Loads one category's stickers in a background task: onPreExecute sizes the grid and installs
 * spacing and a touch listener, doInBackground builds a StickerAdapter from
 * ArtAssetRegistry.imageIds and entries, and onPostExecute attaches it. Each bound holder
 * recomputes its blocked flag from the unlocked switch and pendingImages. It then starts a
 * PositionedLoadTask that opens the asset, decrypts it through CipherUtils, decodes it at RGB_565,
 * halves its size and fades it in only if the holder still shows that position. Taps report the
 * group key, sticker id and blocked flag to OnStickerSelectedListener. The adapter field stays
 * null until the load task has created it, which setUnlocked relies on.
 */
package app.store.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import crypto.CipherUtils;
import app.async.CallbackAsyncTask;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.buddypet.application.App;
import kr.co.talravo.engine.art.ArtAssetRegistry;
import kr.co.talravo.lb.android.view.RecyclerItemClickListener;

/**
 * 카테고리 하나에 속한 스티커들을 그리드(RecyclerView)로 보여주는 패널.
 * {@link StickerTabs}가 카테고리마다 하나씩 생성한다.
 *
 * <ul>
 *   <li>카테고리에 속한 sticker id 들을 그리드로 로드해 {@link StickerAdapter}에 적재</li>
 *   <li>미리보기 썸네일은 각 항목의 첫 번째 이미지를 사용</li>
 *   <li>차단(blocked) 상태는 {@code ArtAssetRegistry.pendingImages} 기반.
 *       [setUnlocked]가 호출되면 전량 해금</li>
 * </ul>
 */
public class StickerPanel {

    /** 아이템 선택 시 콜백 */
    public interface OnStickerSelectedListener {
        /**
         * group is the panel's key, sticker is the id at the tapped position, and blocked is that
         * sticker's stored flag.
         */
        void onStickerSelected(String group, String sticker, boolean blocked);
    }

    /**
     * Stickers are kept in a map keyed by id, while stickerIds holds their order; adapter
     * positions index stickerIds.
     */
    class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {
        class StickerViewHolder extends RecyclerView.ViewHolder {
            private ImageView thumbnailView = null;
            private ImageView blockedBadge = null;

            StickerViewHolder(View view) {
                super(view);

                thumbnailView = view.findViewById(R.id.contentView);
                blockedBadge = view.findViewById(R.id.blockedView);
            }

            public void loadThumbnail() {
                // 재사용된 뷰의 이전 이미지를 투명으로 초기화한다
                thumbnailView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));

                // The blocked flag is recomputed on each bind. unlocked clears it; otherwise it is
                // true if the category's pending set contains the id. If the category has no
                // pending entry, the flag keeps its last value, which starts as true.
                Sticker srcSticker = stickers.get(stickerIds.get(getAdapterPosition()));
                if (srcSticker != null) {
                    if (unlocked) {
                        srcSticker.blocked = false;
                    } else if (artStore.pendingImages.containsKey(srcSticker.category)) {
                        srcSticker.blocked = artStore.pendingImages.get(srcSticker.category).contains(srcSticker.id);
                    }

                    blockedBadge.setVisibility(srcSticker.blocked ? View.VISIBLE : View.GONE);
                }

                // The task captures the position at bind time so both the background step and the
                // result can tell whether the holder has since been rebound.
                final PositionedLoadTask loadTask = new PositionedLoadTask(getAdapterPosition());
                loadTask.setListener(new CallbackAsyncTask.TaskListener<Void, Drawable>() {
                    @Override
                    public void onStart(AsyncTask task) {
                    }

                    @Override
                    public Drawable runInBackground(AsyncTask task, Drawable aBoolean, Void... voids) {
                        BitmapDrawable drawableResult = null;
                        PositionedLoadTask positionedLoadTask = (PositionedLoadTask)task;

                        // If the holder now shows another position, no asset is read and null is
                        // returned.
                        if (positionedLoadTask.position == getAdapterPosition()) {
                            InputStream inputStream = null;
                            try {
                                AssetManager assets = context.getAssets();
                                // The sticker is looked up again from the holder's current
                                // position inside the background step.
                                Sticker srcSticker = stickers.get(stickerIds.get(getAdapterPosition()));
                                inputStream = assets.open(srcSticker.assetPath);

                                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                                // The buffered asset stream is wrapped by CipherUtils with the
                                // given key string, and the bitmap is decoded from the decrypted
                                // stream.
                                InputStream decryptedStream = CipherUtils.decryptStream("buddy/memo/drw/x", bufferedInputStream);

                                // decodeOptions gives RGB_565 at full resolution; the result is
                                // null if the data can't be decoded.
                                Bitmap sourceBitmap = BitmapFactory.decodeStream(decryptedStream, null, decodeOptions);
                                decryptedStream.close();

                                if (sourceBitmap != null) {
                                    Resources resources = context.getResources();
                                    // Integer halving, for example 256x200 becomes 128x100. A
                                    // 1-pixel side would become 0, which createScaledBitmap
                                    // rejects with an exception that the catch below handles.
                                    Bitmap bitmap = Bitmap.createScaledBitmap(sourceBitmap, sourceBitmap.getWidth() / 2, sourceBitmap.getHeight() / 2, true);
                                    drawableResult = new BitmapDrawable(resources, bitmap);
                                    // Only the scaled copy is kept in the drawable, so the
                                    // full-size source is recycled.
                                    if (!sourceBitmap.isRecycled()) {
                                        sourceBitmap.recycle();
                                    }
                                }

                            } catch (Exception e) {
                                // Any failure leaves the result null, so onResult leaves the
                                // transparent placeholder in place.
                                e.printStackTrace();
                            } finally {
                                // The raw asset stream is always closed here; the decrypted
                                // wrapper is closed only on the success path above.
                                if (inputStream != null) {
                                    try { inputStream.close(); } catch (Exception e) { e.printStackTrace(); }
                                }
                            }
                        }

                        return drawableResult;
                    }

                    @Override
                    public void onResult(AsyncTask task, Drawable result) {
                        // The result is applied only if the holder still shows the position the
                        // task was made for, and it fades from transparent over 200 ms.
                        if (getAdapterPosition() == loadTask.position && result != null) {
                            final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                                    new ColorDrawable(Color.TRANSPARENT), result
                            });

                            thumbnailView.setImageDrawable(transitionDrawable);
                            transitionDrawable.startTransition(200);
                        }
                    }

                    @Override
                    public void onCancelledWithResult(AsyncTask task, Drawable result) {
                    }

                    @Override
                    public void onCancelled(AsyncTask task) {
                    }
                });
                loadTask.execute();
            }
        }

        /**
         * blocked starts true and is updated when the item is bound or when setBlocked is called.
         */
        public class Sticker {
            public String id = null;
            public String category = null;
            public String assetPath = null;
            public boolean blocked = true;

            public Sticker(String id, String assetPath, String category) {
                this.id = id;
                this.assetPath = assetPath;
                this.category = category;
            }
        }


        private HashMap<String, Sticker> stickers = null;
        private ArrayList<String> stickerIds = null;
        private int itemLayoutId = -1;
        private boolean unlocked = false;


        public StickerAdapter(int id) {
            itemLayoutId = id;
            stickers = new HashMap<String, Sticker>();
            stickerIds = new ArrayList<String>();
        }

        /**
         * Returns the stored flag as last set by a bind or by setBlocked, without recomputing it.
         */
        public boolean isBlocked(int position) {
            return stickers.get(stickerIds.get(position)).blocked;
        }
        /**
         * The id must already have been added; the item at its index in stickerIds is then
         * redrawn, which also reruns the blocked check on bind.
         */
        public void setBlocked(String stickerId, boolean blocked) {
            stickers.get(stickerId).blocked = blocked;
            notifyItemChanged(stickerIds.indexOf(stickerId));
        }
        /**
         * Adding an existing id replaces its Sticker but keeps its original position.
         */
        public void addSticker(String id, String assetPath, String category) {
            stickers.put(id, new Sticker(id, assetPath, category));

            if (!stickerIds.contains(id))
                stickerIds.add(id);
        }

        String getStickerId(int position) {
            return stickerIds.get(position);
        }


        @Override
        public int getItemCount() {
            return stickerIds.size();
        }

        @Override
        public int getItemViewType(int position) {
            // All items share one layout, so there is a single view type.
            return 0;
        }

        @Override
        public void onBindViewHolder(StickerViewHolder holder, int position) {
            holder.loadThumbnail();
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
            return new StickerViewHolder(view);
        }

        /**
         * Forces a rebind of every item so loadThumbnail recomputes blocked flags under the new
         * setting.
         */
        public void setUnlocked(boolean unlocked) {
            this.unlocked = unlocked;
            notifyDataSetChanged();
        }
    }

    /**
     * Applies the same fixed offsets to every item, whatever its position.
     */
    private static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int top = 0;
        private int left = 0;
        private int right = 0;
        private int bottom = 0;

        public SpacingDecoration(int left, int top, int right, int bottom) {
            super();

            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The base call resets the rectangle, and then the four offsets are set on it.
            super.getItemOffsets(outRect, view, parent, state);

            outRect.left   = left;
            outRect.top    = top;
            outRect.right  = right;
            outRect.bottom = bottom;
        }
    }

    /**
     * Carries the adapter position that was current when the thumbnail load was started.
     */
    static class PositionedLoadTask extends CallbackAsyncTask<Void, Void, Void, Void, Drawable> {
        public int position = -1;

        PositionedLoadTask(int position) {
            this.position = position;
        }
    }


    /**
     * Runs setup on the main thread in onPreExecute, builds the adapter off the main thread, and
     * attaches it back on the main thread in onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadStickersTask extends AsyncTask<View, Void, Void> {
        @Override
        protected Void doInBackground(View... views) {
            try {
                String categoryName = category;
                // Each run builds a fresh adapter; an exception while filling it still leaves the
                // partly filled adapter to be attached.
                adapter = new StickerAdapter(itemLayoutId);

                // The preview path for each id is "art/image/" plus the value of the first item of
                // its registry entry.
                for (String id : artStore.imageIds.get(categoryName)) {
                    /* 미리보기 = 첫 번째 이미지 */
                    String assetPath = "art/image/" + artStore.entries.get(id).items.get(0).value;

                    adapter.addSticker(id, assetPath, categoryName);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {

                // Attaches the adapter built in the background; until then the grid shows nothing.
                recyclerView.setAdapter(adapter);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                Resources resources = context.getResources();
                recyclerView = (RecyclerView)rootView.findViewById(R.id.listView);

                int    separatorSize = (int)resources.getDimension(R.dimen.icon_size_01);
                int           padding = (int)resources.getDimension(R.dimen.icon_size_00);
                // The horizontal dialog padding is counted for both sides.
                float availableDialogWidth = resources.getDimension(R.dimen.dialog_padding_width) * 2.0F;
                int availableScreenWidth = (int)Math.floor(((App)context.getApplicationContext()).getScreenWidth() - availableDialogWidth);
                // For example, 1000 px of usable width with a 100 px item size and a 10 px
                // separator gives floor(1000 / 110) = 9 columns; Math.max keeps at least 1.
                int     numberOfColumn = (int)Math.floor(availableScreenWidth / (resources.getDimension(itemSizeResId) + separatorSize));
                gridLayout = new GridLayoutManager(context, Math.max(numberOfColumn, 1));
                gridLayout.setItemPrefetchEnabled(true);

                // Tap and long press report the same selection to the listener.
                touchListener = new RecyclerItemClickListener(context, new kr.co.talravo.lb.android.view.RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position) {
                        if (listener != null) {
                            listener.onStickerSelected(key, adapter.getStickerId(position), adapter.isBlocked(position));
                        }
                        return false;
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        if (listener != null) {
                            listener.onStickerSelected(key, adapter.getStickerId(position), adapter.isBlocked(position));
                        }
                    }
                });

                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(gridLayout);
                // The decoration is created once and removed before being added, so running this
                // setup again doesn't stack the offsets.
                if (spacing == null) spacing = new SpacingDecoration(0, padding, 0, padding);

                try {
                    recyclerView.removeItemDecoration(spacing);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                recyclerView.addItemDecoration(spacing);
                recyclerView.addOnItemTouchListener(touchListener);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // region Fields (facade)

    private Context context = null;
    private View rootView = null;
    private RecyclerView recyclerView = null;
    private RecyclerItemClickListener touchListener = null;
    private GridLayoutManager gridLayout = null;
    private SpacingDecoration spacing = null;
    private StickerAdapter adapter = null;
    private BitmapFactory.Options decodeOptions = null;
    private OnStickerSelectedListener listener = null;

    // 데이터관리자 에셋
    private ArtAssetRegistry artStore = null;
    private String key = null;        // 그룹 식별자
    private String category = null;
    private int itemLayoutId = 0;
    private int itemSizeResId = 0;
    // endregion

    // region Lifecycle

    public StickerPanel(Context context, ArtAssetRegistry artStore, String key, String category, int itemLayoutId, int itemSizeResId) {
        this.context = context;
        this.artStore = artStore;
        this.key = key;
        this.category = category;
        this.itemLayoutId = itemLayoutId;
        this.itemSizeResId = itemSizeResId;

        /* 썸네일 디코딩 옵션 (RGB_565) */
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPurgeable = true;
        decodeOptions.inDither = true;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        // A sample size of 1 decodes at full resolution; the thumbnail is halved afterwards in the
        // load task.
        decodeOptions.inSampleSize = 1;

        // 컨텐츠 view 추출
        rootView = View.inflate(context, R.layout.fragment_edit_dialog_sticker, null);

        // Starts the asynchronous load; adapter, gridLayout and recyclerView are set only once it
        // runs.
        new LoadStickersTask().execute();
    }

    // endregion

    // region Access

    public String getCategory() { return category; }

    public View getView() { return rootView; }

    /**
     * Ignored for a null or empty id or before the adapter exists.
     */
    public void setBlocked(String key, boolean blocked) {
        if (key != null && !key.isEmpty() && adapter != null)
            adapter.setBlocked(key, blocked);
    }
    // endregion


    // region Configuration

    public void setListener(OnStickerSelectedListener l) {
        listener = l;
    }

    public void updateSpacing(int padding) {
        // The argument becomes the grid's span count; the vertical spacing is rebuilt from
        // R.dimen.icon_size_00 and replaces the previous decoration.
        gridLayout.setSpanCount(padding);
        try { recyclerView.removeItemDecoration(spacing); } catch (Exception e) { e.printStackTrace(); }
        int paddingAsSpacing = (int)context.getResources().getDimension(R.dimen.icon_size_00);
        spacing = new SpacingDecoration(0, paddingAsSpacing, 0, paddingAsSpacing);
        try { recyclerView.addItemDecoration(spacing); } catch (Exception e) { e.printStackTrace(); }
    }

    public void setUnlocked(boolean unlocked) {
        // Needs the adapter that LoadStickersTask creates.
        adapter.setUnlocked(unlocked);
    }

    // endregion

}
