/*
 * Builds an index of the bundled art assets, held in one lazily created instance that
 * `getInstance` returns. Images are listed under art/image/<category> and wallpapers under
 * art/wallpaper/<category>. Each file becomes a key such as "image_dog_000_001" and an
 * `ArtDocument.Group` in `entries`. For the default image categories, the code also records which
 * images are still locked, checked against the user config. Because the class extends IdleTimeout,
 * `onTimeout` drops the instance, and the next `getInstance` rescans the assets.
 */
package kr.co.talravo.engine.art;

import android.content.Context;

import app.data.UserConfig;
import timeout.IdleTimeout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ArtAssetRegistry extends IdleTimeout {
    private static ArtAssetRegistry instance = null;

    /**
     * For each image category, this holds the keys of images in a default category that are
     * neither unlocked in the user config nor listed in `defaultFileIds`. Categories outside
     * `defaultCategories` get an empty list here.
     */
    public HashMap<String, ArrayList<String>> pendingImages = null;

    /**
     * Every key loaded by the three passes in `loadAssets` maps to its Group. The category is part
     * of each key, so files with the same name in different categories do not collide.
     */
    public HashMap<String, ArtDocument.Group> entries = null;
    /**
     * Maps each category to its keys, in the order the asset listing returned them.
     */
    public HashMap<String, ArrayList<String>> imageIds = null;
    public HashMap<String, ArrayList<String>> wallpaperIds = null;
    /**
     * Filled from art/wallpaper/<category>, the same way as `wallpaperIds`, but only for the
     * categories in `vipCategories`.
     */
    public HashMap<String, ArrayList<String>> vipWallpaperIds = null;
    public ArrayList<String> imageCategories = null;
    public ArrayList<String> wallpaperCategories = null;
    public ArrayList<String> vipCategories = null;
    /**
     * Images in these categories count as pending unless they are unlocked or their file id is in
     * `defaultFileIds`.
     */
    public ArrayList<String> defaultCategories = null;
    /**
     * Maps each category to file ids (the file name without ".img") that never become pending. The
     * constructor gives every default category the single id "001".
     */
    public HashMap<String, ArrayList<String>> defaultFileIds = null;


    /**
     * The constructor is private, so instances come only from `getInstance`. It fixes the category
     * lists and then scans the assets once through `loadAssets`.
     */
    private ArtAssetRegistry(Context context) {
        imageCategories = new ArrayList<String>();
        wallpaperCategories = new ArrayList<String>();
        vipCategories = new ArrayList<String>();
        defaultFileIds = new HashMap<String, ArrayList<String>>();
        pendingImages = new HashMap<String, ArrayList<String>>();

        imageIds = new HashMap<String, ArrayList<String>>();
        wallpaperIds = new HashMap<String, ArrayList<String>>();
        vipWallpaperIds = new HashMap<String, ArrayList<String>>();
        entries = new HashMap<String, ArtDocument.Group>();
        defaultCategories = new ArrayList<>();
        ArrayList<String> tempArray  = new ArrayList<>();

        defaultCategories.add("cat_000");
        defaultCategories.add("dog_000");
        defaultCategories.add("chick_000");
        defaultCategories.add("rabbit_000");
        defaultCategories.add("flizard_000");


        // The `containsKey` guard keeps an existing list instead of replacing it. With the five
        // distinct categories above, each one ends up with exactly ["001"].
        for(String category : defaultCategories) {
            if (!defaultFileIds.containsKey(category)) {
                defaultFileIds.put(category, new ArrayList<String>());
            }
            defaultFileIds.get(category).add("001");
        }

        // `loadAssets` walks the categories in this order. The four "common_" categories are not
        // default categories, so none of their images are ever pending.
        imageCategories.add("flizard_000");
        imageCategories.add("rabbit_000");
        imageCategories.add("chick_000");
        imageCategories.add("dog_000");
        imageCategories.add("cat_000");
        imageCategories.add("common_03");
        imageCategories.add("common_02");
        imageCategories.add("common_01");
        imageCategories.add("common_00");
        wallpaperCategories.add("common_00");
        vipCategories.add("vip_00");

        // 에셋 파일 검사 및 데이터 등록
        loadAssets(context);
    }

    /**
     * An instance that already exists has its idle timer reset through `touch`. The `context` is
     * used only on the call that constructs the registry; later calls ignore it.
     */
    public static ArtAssetRegistry getInstance(Context context){
        if(instance != null){
            instance.touch();
        } else {
            synchronized (ArtAssetRegistry.class) {
                if (instance == null) {
                    instance = new ArtAssetRegistry(context);
                }
            }
        }

        return instance;
    }

    @Override
    protected void onTimeout() {
        // Clearing the static reference makes the next `getInstance` build and scan a new
        // registry. Callers that still hold the old instance keep using its maps.
        instance = null;
    }

    /**
     * The maps are cleared first so that a repeated call does not keep keys from an earlier scan.
     * The category lists and `defaultFileIds` are left as they are.
     */
    public void loadAssets(Context context) {
        pendingImages.clear();
        imageIds.clear();
        wallpaperIds.clear();
        vipWallpaperIds.clear();
        entries.clear();

        // 코드 인덱스 가져오기
        byte imageIndex = (byte)ArtTagNames.getInstance().getTagIndex("image");

        // This stays null when no user config file exists. In that case, every image in a default
        // category whose id is not in `defaultFileIds` is pending.
        ArrayList<String> unLockedImages = null;
        UserConfig uc = UserConfig.getInstance(context);
        if(uc.exists()){
            uc.parseConfig(uc.readFile());
            unLockedImages = uc.getUnlockedImages();
        }

        // 일러스트 이미지 로딩
        HashMap<String, ArrayList<String>> assets = new HashMap<String, ArrayList<String>>();
        for(String category : imageCategories) {

            // If listing a folder throws, the catch below prints the error and the loop moves on.
            // If it is the listing itself that throws, that category gets no list in `imageIds` or
            // `pendingImages`, so lookups for it return null.
            try {
                ArrayList<String> contents = new ArrayList<String>();
                Collections.addAll(contents, context.getAssets().list("art/image/" + category));
                assets.put(category, contents);
                imageIds.put(category, new ArrayList<String>());
                pendingImages.put(category, new ArrayList<String>());

                for(String entry : assets.get(category)) {
                    // Every ".img" in the name is removed. For example, "002.img" in dog_000 gives
                    // the id "002" and the key "image_dog_000_002", and the path "dog_000/002.img"
                    // goes into the Group.
                    String fileId = entry.replace(".img", "");

                    String key = "image_" + category + "_" + fileId;
                    entries.put(key, new ArtDocument.Group(key, imageIndex, category, category + "/" + entry, imageIndex));
                    imageIds.get(category).add(key);


                    // Locking rule, traced for cat_000. With no config, "002.img" becomes pending
                    // and "001.img" is skipped because "001" is a default id. With a config that
                    // lists "image_cat_000_002", that image is not pending.
                    if(defaultCategories.contains(category)) {
                        if(unLockedImages != null) {
                            if (unLockedImages.contains(key) == false) {
                                if(!defaultFileIds.containsKey(category) || (defaultFileIds.containsKey(category) && defaultFileIds.get(category).contains(fileId) == false)) {
                                    pendingImages.get(category).add(key);
                                } else {
                                    continue;
                                }
                            }
                        } else {
                            if(!defaultFileIds.containsKey(category) || (defaultFileIds.containsKey(category) && defaultFileIds.get(category).contains(fileId) == false)) {
                                pendingImages.get(category).add(key);
                            } else {
                                continue;
                            }
                        }
                    }
                }

            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 배경화면 이미지 로딩
        assets = new HashMap<String, ArrayList<String>>();
        // Wallpapers have no locking. Their keys take the form "wallpaper_common_00_<id>".
        for(String category : wallpaperCategories) {

            try {
                ArrayList<String> contents = new ArrayList<String>();
                Collections.addAll(contents, context.getAssets().list("art/wallpaper/" + category));
                assets.put(category, contents);
                wallpaperIds.put(category, new ArrayList<String>());

                for(String entry : assets.get(category)) {
                    String key = "wallpaper_" + category + "_" + entry.replace(".img", "");
                    entries.put(key, new ArtDocument.Group(key, imageIndex, category, category + "/" + entry, imageIndex));
                    wallpaperIds.get(category).add(key);
                }

            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        // vip 이미지 로딩
        assets = new HashMap<String, ArrayList<String>>();
        // VIP wallpapers are listed from the same art/wallpaper folder as ordinary wallpapers, but
        // their keys go into the separate `vipWallpaperIds` map.
        for(String category : vipCategories) {

            try {
                ArrayList<String> contents = new ArrayList<String>();
                Collections.addAll(contents, context.getAssets().list("art/wallpaper/" + category));

                assets.put(category, contents);
                vipWallpaperIds.put(category, new ArrayList<String>());

                for(String entry : assets.get(category)) {
                    String key = "wallpaper_" + category + "_" + entry.replace(".img", "");
                    entries.put(key, new ArtDocument.Group(key, imageIndex, category, category + "/" + entry, imageIndex));
                    vipWallpaperIds.get(category).add(key);
                }

            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
