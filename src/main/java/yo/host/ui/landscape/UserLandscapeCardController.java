/*
 * Shows the user's own landscapes as a horizontal strip of rounded thumbnails inside the organizer
 * activity, and lets the user pick, edit, share or delete them. setup wires the views and checks
 * storage permission. With permission, loadLandscapes runs a loader, merges the results into the
 * shared LandscapeInfoCollection, and showLandscapes turns them into adapter rows. Binding a row
 * loads its thumbnail through Picasso and, when that fails, generates the thumbnail file with a
 * background task and then redraws the row. A long press opens an action mode for multi-selection;
 * edits and property changes come back through onActivityResult, which invalidates the cached
 * thumbnail and reloads the list. setThumbSize must be called before any row is created or bound,
 * and onPause arms a static ten-minute timer that drops the thumbnails from Picasso's cache unless
 * a later setup cancels it first.
 */
package yo.host.ui.landscape;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.Logger;
import rs.lib.Features;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.geom.Size;
import rs.lib.locale.Localization;
import rs.lib.util.Assert;
import rs.lib.util.Timer;

import yo.app.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.ThumbFiles;
import yo.lib.skyeraser.ui.anim.FadeAnimator;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.DeleteLandscapesLoader;
import yo.lib.system.gallery.LandscapeThumbLoadTask;
import yo.lib.system.gallery.UserLandscapeInfoLoader;
import yo.lib.ui.RoundedTransformation;

public class UserLandscapeCardController {
    /**
     * Static so that it outlives this controller and its activity: the next controller's setup can
     * stop a cleanup that an earlier onPause scheduled.
     */
    private static Timer disposeTimer;
    private LandscapeOrganizerActivity activity;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private Button restoreButton;
    private View restoreGalleryView;
    private LandscapeAdapter adapter;
    private Size thumbSize;
    private RoundedTransformation roundedTransform;
    private int cornerRadius;
    /**
     * Dispatched when an active row is tapped outside selection mode, after selectedId has been
     * updated. onPause removes all of its listeners.
     */
    public EventDispatcher selectedEvent = new EventDispatcher();
    /**
     * Dispatched when the editor or properties screen reports changes and returns the id that is
     * already selected. changeEvent is dispatched instead when the returned id differs; unlike
     * these two, changeEvent keeps its listeners across onPause.
     */
    public EventDispatcher reselectedEvent = new EventDispatcher();
    public EventDispatcher changeEvent = new EventDispatcher();
    /**
     * Landscape last handed to the editor or properties screen. onActivityResult reads it to
     * invalidate its thumbnail, so saveState and restoreState carry it across activity recreation.
     */
    private LandscapeInfo lastSelected;
    /**
     * Set by the permission action so that the next showLandscapes shows a toast exactly once,
     * then clears it.
     */
    private boolean notifyOnRestore;
    private Picasso picasso;
    private ThumbFiles landscapeFiles;
    private LandscapeOrganizerActivity.PermissionRequester pendingPermissionRequest;
    /**
     * Absolute thumbnail paths of landscapes that have been bound; a path is added only if it is
     * not already present.
     */
    private ArrayList<String> loadingPaths;
    /**
     * Absolute paths of thumbnail files produced by generation tasks; removeFromCache takes a path
     * out again.
     */
    private List<String> thumbPaths = new ArrayList<>();
    /**
     * Keyed by the landscape's local path. An entry means a thumbnail is being generated, so
     * lazyImageLoad skips the Picasso request for that landscape until the task reports back.
     */
    private Map<String, LandscapeThumbLoadTask> loadTasks = new ConcurrentHashMap<>();
    private ActionMode actionMode;


    /**
     * Id of the current landscape. Rows whose landscape id equals it get isCurrent, which
     * activates their selector view.
     */
    private String selectedId;
    private boolean paused;

    /**
     * Per-row state. isCurrent drives the selector highlight, isChecked is the selection-mode mark
     * shown by the tint view, and isBrowseItem draws a folder tile instead of a thumbnail. Browse
     * and disabled rows get no focus, click or image handling.
     */
    private static class LandscapeItem {
        public LandscapeInfo landscape;
        public boolean isDisabled;
        public boolean isCurrent;
        public boolean isBrowseItem;
        public boolean isChecked;
    }

    /**
     * Must run before the other methods. When the feature flag disables user landscapes, it hides
     * the section and returns early, so adapter and the other views stay null; setSelectedId and
     * onPause check adapter for that case.
     */
    public void setup(LandscapeOrganizerActivity a) {
        activity = a;
        if (Features.userLandscapesDisabled) {
            a.findViewById(R.id.user_landscapes_section).setVisibility(View.GONE);
            return;
        }

        // A cleanup timer still pending from an earlier pause would invalidate thumbnails this
        // instance is about to show, so it is stopped and its listeners are removed.
        if (disposeTimer != null) {
            Logger.log("UserLandscapeCardController", "init: removing dispose timer");
            disposeTimer.stop();
            disposeTimer.onTick.removeAll();
            disposeTimer = null;
        }

        // The static field holds the application context, which outlives the activity, for the
        // timer callback that may fire after this activity is gone.
        CacheDisposer.appContext = activity.getApplicationContext();
        recyclerView = activity.findViewById(R.id.user_landscapes);
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);
        adapter = new LandscapeAdapter();
        recyclerView.setAdapter(adapter);

        restoreButton = activity.findViewById(R.id.restore_button);
        restoreButton.setText(Localization.get("Restore landscapes"));
        // The restore button and the gallery placeholder both start the same permission request.
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission();
            }
        });

        restoreGalleryView = activity.findViewById(R.id.restore_user_gallery);
        restoreGalleryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission();
            }
        });

        picasso = Picasso.with(a);
        landscapeFiles = new ThumbFiles(a);
        loadingPaths = new ArrayList<>();

        // Corner radius of 5 dp, converted to pixels for the rounding transform applied to every
        // thumbnail.
        cornerRadius = LayoutUtils.convertDipToPixels(a, 5);
        roundedTransform = new RoundedTransformation(cornerRadius, 0);

        // Without permission, the list stays hidden and the restore controls are shown; loading
        // waits for the permission action in requestPermission.
        boolean hasPermission = hasStoragePermission();
        restoreButton.setVisibility(hasPermission ? View.GONE : View.VISIBLE);
        restoreGalleryView.setVisibility(hasPermission ? View.GONE : View.VISIBLE);
        if (hasPermission) {
            loadLandscapes();
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * The paused flag keeps finished thumbnail tasks from redrawing rows. The cache cleanup timer
     * starts only when there are rows whose thumbnails could be invalidated.
     */
    public void onPause() {
        paused = true;
        selectedEvent.removeAll();
        reselectedEvent.removeAll();
        if (adapter != null && !adapter.items.isEmpty()) {
            startDisposeTimer();
        }
    }

    /**
     * Request code 5 comes from showProperties, 6 from editSelected and is honoured only on
     * RESULT_OK, and 7 from the share chooser, where only the progress indicator is hidden. For 5
     * and 6, a true extra_has_changes updates the selection if the edited landscape is the current
     * one, drops its thumbnail from Picasso and from the local caches, and reloads the list.
     */
    public void onActivityResult(int requestCode, int code, Intent data) {
        if (requestCode == 5) {
            if (data != null) {
                boolean hasChanges = data.getBooleanExtra("extra_has_changes", false);
                if (hasChanges) {
                    // lastSelected must be non-null here. editSelected and showProperties set it,
                    // and restoreState recovers it when the activity was recreated while the other
                    // screen was open.
                    boolean isSelected = selectedId != null && selectedId.equalsIgnoreCase(lastSelected.getId());
                    if (isSelected) {
                        applySelectedData(data);
                    }
                    // The thumbnail is invalidated before the reload, so the rebound row reads the
                    // edited file instead of Picasso's cached bitmap.
                    resetItemCache(lastSelected);
                    removeFromCache(lastSelected);
                    lastSelected = null;
                    loadLandscapes();
                }
            }
        } else if (requestCode == 6) {
            if (code == Activity.RESULT_OK) {
                if (data != null) {
                    boolean hasChanges = data.getBooleanExtra("extra_has_changes", false);
                    if (hasChanges) {
                        boolean isSelected = selectedId != null && selectedId.equalsIgnoreCase(lastSelected.getId());
                        if (isSelected) {
                            applySelectedData(data);
                        }
                        resetItemCache(lastSelected);
                        removeFromCache(lastSelected);
                        lastSelected = null;
                        loadLandscapes();
                    }
                }
            }
        } else if (requestCode == 7) {
            activity.hideProgress();
        }
    }

    /**
     * The result's data URI string is the landscape's id after editing. If it differs from
     * selectedId, for example X to Y, selectedId becomes Y and changeEvent fires; if it is
     * unchanged, only reselectedEvent fires.
     */
    private void applySelectedData(Intent data) {
        String newId = data.getData().toString();
        if (!newId.equals(selectedId)) {
            selectedId = newId;
            changeEvent.dispatch(null);
        } else {
            reselectedEvent.dispatch(null);
        }
    }

    /**
     * Forwards the result only when it carries the code of the pending request, which is 1 for the
     * request made by requestPermission.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (pendingPermissionRequest != null) {
            if (pendingPermissionRequest.requestCode == requestCode) {
                pendingPermissionRequest.onPermissionResult(permissions, grantResults);
            }
        }
    }

    /**
     * Only the id is stored; restoreState rebuilds the LandscapeInfo from it.
     */
    public void saveState(Bundle outState) {
        if (lastSelected != null) {
            outState.putString("extra_last_selected_item_id", lastSelected.getId());
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        // The id is resolved through the shared collection. A landscape that is no longer there,
        // for example renamed in the editor, is taken from its id, which is "file://" + its path.
        if (savedInstanceState.containsKey("extra_last_selected_item_id")) {
            String itemId = savedInstanceState.getString("extra_last_selected_item_id");
            lastSelected = LandscapeInfoCollection.geti().get(itemId);
            if (lastSelected == null) {
                lastSelected = new LandscapeInfo(new File(itemId.substring("file://".length())));
            }
        }
    }

    /**
     * Timer listener that invalidates the thumbnails of the rows captured when the timer started.
     * It is static and keeps only Picasso, that list and the shared application context, so it
     * holds no reference to a controller.
     */
    public static class CacheDisposer implements EventListener {
        private final List<LandscapeItem> items;
        private final Picasso picasso;
        private static Context appContext;

        public CacheDisposer(Picasso picasso, List<LandscapeItem> items) {
            this.picasso = picasso;
            this.items = items;
        }

        @Override
        public void onEvent(Event e) {
            clearCache(appContext, picasso, items);
        }
    }

    /**
     * The timer gets a ten-minute delay, 600000 ms. It captures the adapter's current list object;
     * showLandscapes later replaces adapter.items with a new list, so later reloads do not change
     * what this timer will invalidate.
     */
    private void startDisposeTimer() {
        Logger.log("UserLandscapeCardController", "startDisposeTimer: ...");
        List<LandscapeItem> items = adapter.items;

        disposeTimer = new Timer(TimeUnit.MINUTES.toMillis(10), 1);
        CacheDisposer handler = new CacheDisposer(picasso, items);
        disposeTimer.onTick.add(handler);
        disposeTimer.start();
    }

    private static void clearCache(Context context, Picasso picasso, List<LandscapeItem> items) {
        Logger.log("UserLandscapeCardController", "clearCache: items %d", items.size());

        disposeTimer.dispose();
        disposeTimer = null;

        if (!items.isEmpty()) {
            ThumbFiles landscapeFiles = new ThumbFiles(context);
            for (int i = 0; i < items.size(); i++) {
                LandscapeItem item = items.get(i);
                File file = landscapeFiles.getThumbFile(item.landscape);
                String path = "file://" + file.getAbsolutePath();
                picasso.invalidate(path);
            }
        }
        Logger.log("UserLandscapeCardController", "clearCache: finished");
    }

    /**
     * Drops one landscape's thumbnail from Picasso's cache, so the next load reads the file again.
     */
    private void resetItemCache(LandscapeInfo landscape) {
        Logger.log("UserLandscapeCardController", "resetItemCache: %s", landscape.getLocalPath());
        ThumbFiles landscapeFiles = new ThumbFiles(activity);
        File file = landscapeFiles.getThumbFile(landscape);
        picasso.invalidate(file);
    }

    /**
     * Below API 23, permissions are granted at install time, so the runtime check applies only
     * from API 23 on.
     */
    private boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT < 23 || activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The action passed to the requester clears the pending request, asks for a toast on the next
     * list display, loads the landscapes and fades out the restore button. The requester is kept
     * in the field so that onRequestPermissionsResult can route the result to it.
     */
    private void requestPermission() {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                pendingPermissionRequest = null;
                notifyOnRestore = true;
                loadLandscapes();
                FadeAnimator appear = new FadeAnimator(restoreButton);
                appear.hide();
            }
        };
        pendingPermissionRequest = new LandscapeOrganizerActivity.PermissionRequester(activity, 1,
                action,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Localization.get("A permission required to open files"));

        pendingPermissionRequest.requestPermission();
    }

    /**
     * Forgets the generated thumbnail path and any task entry for the landscape, so the next bind
     * issues a fresh Picasso request instead of skipping it. A running task is not cancelled here.
     */
    public void removeFromCache(LandscapeInfo landscape) {
        File file = landscapeFiles.getThumbFile(landscape);
        String localPath = landscape.getLocalPath();
        String absolutePath = file.getAbsolutePath();
        thumbPaths.remove(absolutePath);
        loadTasks.remove(localPath);
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbView;
        private final TextView titleView;
        private final View selectorView;
        private final View tintView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.picture);
            titleView = itemView.findViewById(R.id.text);
            selectorView = itemView.findViewById(R.id.selector);
            tintView = itemView.findViewById(R.id.tint);
        }

        /**
         * Holders are recycled, so the focus and click listeners are cleared first and set again
         * only for active rows. Browse and disabled rows return after the selector and tint are
         * updated, without listeners or an image load. The position is captured at bind time and
         * is used by the listeners and by the thumbnail callbacks.
         */
        public void bind(final int position, final LandscapeItem item) {
            if (item.isBrowseItem) {
                ViewCompat.setBackground(thumbView, ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_browse_landscape));
                thumbView.setImageResource(R.drawable.ic_folder_white);
                thumbView.setScaleType(ImageView.ScaleType.CENTER);
                titleView.setText(Localization.get("Browse"));
                titleView.setVisibility(View.VISIBLE);
            } else {
                thumbView.setBackgroundColor(Color.TRANSPARENT);
                thumbView.setImageResource(R.drawable.landscape_thumb_placeholder);
                titleView.setVisibility(View.GONE);
            }
            boolean isActive = !item.isBrowseItem && !item.isDisabled;

            itemView.setOnFocusChangeListener(null);
            itemView.setOnClickListener(null);

            if (item.isBrowseItem) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            } else {
                itemView.setOnClickListener(null);
            }

            // Selector and tint are set for every row type before the early return, so recycled
            // holders never keep a previous row's highlight.
            selectorView.setActivated(item.isCurrent);
            tintView.setVisibility(item.isChecked ? View.VISIBLE : View.INVISIBLE);
            if (!isActive) {
                return;
            }

            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    v.setSelected(hasFocus);
                }
            });

            // Debug builds show the manifest name under the thumbnail.
            if (Logger.debug) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(item.landscape.getManifest().getName());
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode, a tap toggles the row's mark. Unmarking the last row ends
                    // the action mode; otherwise invalidate reruns onPrepareActionMode, which
                    // shows edit and properties only while exactly one row is marked.
                    if (isInSelectionMode()) {
                        item.isChecked = !item.isChecked;
                        adapter.notifyItemChanged(position);
                        if (!adapter.hasSelection()) {
                            actionMode.finish();
                        } else {
                            actionMode.invalidate();
                        }
                        return;
                    }
                    // Only selectedId changes here; the rows' isCurrent flags follow on the next
                    // setSelectedId or reload.
                    selectedId = item.landscape.getId();
                    selectedEvent.dispatch(null);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // During selection mode the long press is not consumed, so the same touch is
                    // still delivered as a click, which toggles the mark.
                    if (isInSelectionMode()) {
                        return false;
                    }
                    // The row is marked before the action mode starts, so onPrepareActionMode
                    // already counts one selected item and shows edit and properties.
                    item.isChecked = true;
                    adapter.notifyItemChanged(position);
                    startActionMode();
                    return true;
                }
            });

            // Reached only for active rows, so only real landscapes trigger a thumbnail load or
            // generation.
            lazyImageLoad(position, thumbView, item.landscape);
        }
    }

    /**
     * Holds the rows as plain objects; selection helpers scan the whole list each time, so their
     * cost grows with the number of landscapes.
     */
    private class LandscapeAdapter extends RecyclerView.Adapter {
        private List<LandscapeItem> items = new ArrayList<>();
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @NonNull
        public ItemViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.landscape_organizer_user_landscape_item, parent, false);
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            // thumbSize comes from setThumbSize and must already be set, or creating the first
            // holder fails.
            layoutParams.width = Math.round(thumbSize.width);
            layoutParams.height = Math.round(thumbSize.height);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindHolder((ItemViewHolder) holder, position);
        }

        public void bindHolder(@NonNull ItemViewHolder holder, int position) {
            holder.bind(position, items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public boolean hasSelection() {
            for (LandscapeItem item:items) {
                if (item.isChecked) {
                    return true;
                }
            }
            return false;
        }

        public void clearSelection() {
            for (LandscapeItem item:items) {
                item.isChecked = false;
            }
            notifyDataSetChanged();
        }

        public List<LandscapeItem> getSelectedItems() {
            List<LandscapeItem> list = new ArrayList<>();
            for (LandscapeItem item:items) {
                if (item.isChecked) {
                    list.add(item);
                }
            }
            return list;
        }

        public List<LandscapeInfo> getSelectedLandscapes() {
            List<LandscapeInfo> list = new ArrayList<>();
            for (LandscapeItem item:items) {
                if (item.isChecked) {
                    list.add(item.landscape);
                }
            }
            return list;
        }

        /**
         * Each deleted landscape removes only the first row equal to it, and the scan stops there
         * so no index shifts while iterating. Landscapes without a row are ignored, and one full
         * redraw follows.
         */
        public void removeLandscapes(List<LandscapeInfo> items) {
            for (int i = 0; i < items.size(); i++) {
                LandscapeInfo it = items.get(i);
                for (int j=0; j < this.items.size(); j++) {
                    LandscapeItem ri = this.items.get(j);
                    if (ri.landscape.equals(it)) {
                        this.items.remove(j);
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Every row whose id equals value gets isCurrent. A scroll happens only when at least one
         * row matched; null or an unknown id just clears all highlights.
         */
        public void setSelectedId(String value) {
            boolean hasPicked = false;
            for (LandscapeItem it:items) {
                it.isCurrent = it.landscape.getId().equals(value);
                if (!hasPicked && it.isCurrent) {
                    hasPicked = it.isCurrent;
                }
            }
            notifyDataSetChanged();
            if (hasPicked) {
                scrollToSelected();
            }
        }
    }

    /**
     * restartLoader with id 1 replaces any earlier list loader, so only the newest result is
     * delivered. The loader is destroyed once its result arrives, so it does not deliver the same
     * data again later.
     */
    public void loadLandscapes() {
        int loaderId = 1;
        LoaderManager loaderManager = activity.getSupportLoaderManager();
        loaderManager.restartLoader(loaderId, null, new LoaderManager.LoaderCallbacks() {
            @Override
            public void onLoadFinished(Loader loader, Object data) {
                onLandscapesLoaded(loader, (List<LandscapeInfo>) data);
            }

            @Override
            public void onLoaderReset(Loader loader) {
            }

            @Override
            public Loader<List<LandscapeInfo>> onCreateLoader(int id, Bundle args) {
                return new UserLandscapeInfoLoader(activity);
            }

            public void onLandscapesLoaded(Loader<List<LandscapeInfo>> loader, List<LandscapeInfo> data) {
                activity.getSupportLoaderManager().destroyLoader(loader.getId());
                List<LandscapeInfo> landscapes = new LinkedList<>();
                // A null result is treated as an empty list and ends in the "No landscapes found"
                // state.
                if (data != null) {
                    landscapes.addAll(data);
                }
                LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
                int count = landscapes.size();
                // Only landscapes whose id is not yet in the shared collection are added, so
                // existing entries, which restoreState looks up, are kept; the rows still show the
                // freshly loaded objects.
                for (int i = 0; i < count; i++) {
                    LandscapeInfo landscape = landscapes.get(i);
                    LandscapeInfo item = collection.get(landscape.getId());
                    if (item == null) {
                        collection.put(landscape);
                    }
                }
                showLandscapes(landscapes);
            }
        });
    }

    /**
     * Builds a new list instead of changing the old one, so a dispose timer still holding the
     * previous list sees it unchanged.
     */
    private void showLandscapes(List<LandscapeInfo> landscapes) {
        restoreGalleryView.setVisibility(View.GONE);

        List<LandscapeItem> newItems = new ArrayList<>(landscapes.size() + 1);
        for (int i = 0; i < landscapes.size(); i++) {
            LandscapeItem item = new LandscapeItem();
            item.landscape = landscapes.get(i);
            item.isCurrent = item.landscape.getId().equals(selectedId);
            newItems.add(item);
        }

        adapter.items = newItems;
        adapter.notifyDataSetChanged();

        // A non-empty list means "restored" and an empty one "No landscapes found"; the text is
        // shown only when notifyOnRestore asked for it.
        String toastText = Localization.get("Your landscapes restored");
        if (adapter.items.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            toastText = Localization.get("No landscapes found");
        } else {
            // The list is hidden until the first non-empty load after the permission grant; that
            // first time it fades in, the restore button goes away and the page scrolls to the
            // top.
            if (recyclerView.getVisibility() == View.GONE) {
                FadeAnimator appear = new FadeAnimator(recyclerView);
                appear.show();
                restoreButton.setVisibility(View.GONE);

                activity.scrollToTop();
            }
            scrollToSelected();
        }

        if (notifyOnRestore) {
            notifyOnRestore = false;
            activity.showToast(toastText);
        }
    }

    /**
     * Indexes below 2, meaning no selection (-1) or one of the first two rows, leave the strip
     * where it is. The last row is scrolled into view directly. Any other row is placed half a
     * thumbnail width from the start edge: a width of 121 gives round(60.5) = 61 px, leaving part
     * of the previous row visible.
     */
    public void scrollToSelected() {
        int index = indexOfSelected();
        if (index < 2) {
            return;
        }
        int itemCount = adapter.getItemCount();
        if (index == itemCount - 1) {
            recyclerView.scrollToPosition(index);
            return;
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(activity);
        scroller.setTargetPosition(index);
        int centerOnGap = Math.round(thumbSize.width / 2.0F);
        layoutManager.scrollToPositionWithOffset(index, centerOnGap);
    }

    /**
     * Returns the first row whose id equals selectedId, or -1 when there is no selection or no
     * match.
     */
    private int indexOfSelected() {
        if (selectedId == null) {
            return -1;
        }
        List<LandscapeItem> items = adapter.items;
        for (int i = 0; i < items.size(); i++) {
            LandscapeItem item = items.get(i);
            if (item.landscape.getId().equals(selectedId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Must be called before rows are created or bound; holder size, Picasso resize and thumbnail
     * generation all read it.
     */
    public void setThumbSize(int width, int height) {
        thumbSize = new Size(width, height);
    }

    /**
     * The action mode exists from onCreateActionMode until onDestroyActionMode clears it.
     */
    private boolean isInSelectionMode() {
        return actionMode != null;
    }

    /**
     * The placeholder is set right away so a recycled view never shows another landscape's
     * picture. While a generation task for this landscape is pending, no request is made and the
     * placeholder stays until the task's callback redraws the row. Otherwise Picasso loads the
     * thumbnail file center-cropped to thumbSize with rounded corners, and a failed load, such as
     * a missing file, starts thumbnail generation.
     */
    public void lazyImageLoad(final int position, final ImageView thumb, final LandscapeInfo landscape) {
        final String path = landscape.getLocalPath();
        File file = landscapeFiles.getThumbFile(landscape);
        final String source = "file://" + file.getAbsolutePath();
        thumb.setImageResource(R.drawable.landscape_thumb_placeholder);

        if (loadingPaths.indexOf(file.getAbsolutePath()) == -1) {
            loadingPaths.add(file.getAbsolutePath());
        }

        LandscapeThumbLoadTask loadTask = loadTasks.get(path);
        if (loadTask == null) {
            RequestCreator builder = picasso.load(source)
                    .placeholder(R.drawable.landscape_thumb_placeholder)
                    .centerCrop()
                    .resize(Math.round(thumbSize.width), Math.round(thumbSize.height))
                    .transform(roundedTransform);
            builder.into(thumb, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    createThumbnail(position, landscape);
                }
            });
        } else {
            Logger.log("UserLandscapeCardController", "lazyImageLoad: load task already exists. Skipping");
        }
    }

    /**
     * Main thread only. Registers one task per local path, which lazyImageLoad checks before
     * loading. When the file is ready, the entry is removed, the path is recorded and the row is
     * redrawn, so the rebind loads the new file through Picasso. A result that arrives while
     * paused leaves its entry in loadTasks, so later binds of that landscape keep the placeholder
     * until removeFromCache drops it.
     */
    private void createThumbnail(final int position, LandscapeInfo landscape) {
        Assert.checkMainThread();
        final String path = landscape.getLocalPath();
        Assert.isTrue(!loadTasks.containsKey(path), "Error");
        Logger.log("UserLandscapeCardController", "createThumbnail: %s", path);

        LandscapeThumbLoadTask task = new LandscapeThumbLoadTask();
        task.setLandscapeInfo(landscape);
        task.setThumbResultListener(new LandscapeThumbLoadTask.OnThumbResultListener() {
            @Override
            public void onThumbFileReady(File file) {
                Logger.log("UserLandscapeCardController", "onThumbFileReady: %s", file);
                if (paused) {
                    // the item is not refreshed while paused
                    return;
                }
                loadTasks.remove(path);
                thumbPaths.add(file.getAbsolutePath());
                adapter.notifyItemChanged(position);
            }
        });
        task.setThumbDir(landscapeFiles.getThumbDir());

        loadTasks.put(path, task);
        // Width and height are passed as rounded integer strings, so a width of 120.4 becomes
        // "120".
        task.execute(
                path,
                String.valueOf(Math.round(thumbSize.width)),
                String.valueOf(Math.round(thumbSize.height))
        );
    }

    /**
     * onCreateActionMode stores the mode, which switches taps into toggling marks.
     * onPrepareActionMode shows edit and properties only for exactly one marked row, and
     * onDestroyActionMode clears every mark however the mode ends, including back.
     */
    private void startActionMode() {
        ActionMode.Callback callback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.user_landsacpes_action_menu, menu);
                actionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                MenuItem editItem = menu.findItem(R.id.action_edit);
                MenuItem propsItem = menu.findItem(R.id.action_props);

                boolean singleItem = adapter.getSelectedItems().size() == 1;
                if (singleItem) {
                    editItem.setVisible(true);
                    propsItem.setVisible(true);
                } else {
                    editItem.setVisible(false);
                    propsItem.setVisible(false);
                }
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // These handlers read the marked rows, so they run before clearSelection and
                // finish below.
                if (item.getItemId() == R.id.action_delete) {
                    deleteSelected();
                } else if (item.getItemId() == R.id.action_share) {
                    shareLandscapes();
                } else if (item.getItemId() == R.id.action_edit) {
                    editSelected();
                } else if (item.getItemId() == R.id.action_props) {
                    showProperties();
                }
                adapter.clearSelection();
                actionMode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode = null;

                for (LandscapeItem it:adapter.items) {
                    it.isChecked = false;
                }
                adapter.notifyDataSetChanged();
            }
        };
        activity.startSupportActionMode(callback);
    }

    /**
     * Shares the landscape files themselves, not their thumbnails. Below API 24, plain file URIs
     * are used; from API 24 on, file URIs passed to another app raise FileUriExposedException, so
     * content URIs come from the FileProvider under the given authority. The chooser returns with
     * code 7, where onActivityResult hides the progress indicator.
     */
    private void shareLandscapes() {
        activity.showProgress();

        List<LandscapeItem> items = adapter.getSelectedItems();
        ArrayList<File> shareFiles = new ArrayList<>();
        for (LandscapeItem item:items) {
            shareFiles.add(new File(item.landscape.getLocalPath()));
        }

        String chooserTitle = Localization.get("Share");
        String subject = Localization.get("YoWindow Weather") + " | " + Localization.get("Landscape");
        String text = Localization.get("YoWindow Weather app required to open the landscape.") + "\n" +
                Localization.get("Download YoWindow Weather") + " https://app.example/get\n";
        String htmlBody = Localization.get("YoWindow Weather app required to open the landscape.") + "\n" +
                "<br/>" +
                "<a href=\"https://app.example/get\">Download Nimbus Sky</a>" + "\n" +
                "<br/>";

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        ArrayList<Uri> uris = new ArrayList<>();
        for (File file:shareFiles) {
            Uri uri;
            if (Build.VERSION.SDK_INT < 24) {
                uri = Uri.fromFile(file);
            } else {
                uri = FileProvider.getUriForFile(activity, "yo.app.fileprovider", file);
            }
            uris.add(uri);
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.setType("application/yowindow");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlBody);
        // NEW_TASK is added to whatever flags the intent already has.
        shareIntent.setFlags(shareIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(Intent.createChooser(shareIntent, chooserTitle), 7);
    }

    /**
     * Loader id 2 keeps the delete loader apart from the list loader, id 1, so one never replaces
     * the other. Only the landscapes the loader reports in getItems leave the adapter, and the
     * progress indicator is hidden when it finishes.
     */
    private void deleteSelected() {
        activity.showProgress();

        int loaderId = 2;
        LoaderManager loaderManager = activity.getSupportLoaderManager();
        loaderManager.restartLoader(loaderId, null, new LoaderManager.LoaderCallbacks<Object>() {
            @Override
            public void onLoadFinished(@NonNull Loader loader, Object data) {
                DeleteLandscapesLoader deleteLoader = (DeleteLandscapesLoader) loader;
                activity.hideProgress();
                activity.getSupportLoaderManager().destroyLoader(loaderId);
                List<LandscapeInfo> deletedLandscapes = deleteLoader.getItems();
                adapter.removeLandscapes(deletedLandscapes);
            }

            @NonNull
            @Override
            public Loader<Object> onCreateLoader(int id, @Nullable Bundle args) {
                DeleteLandscapesLoader loader = new DeleteLandscapesLoader(activity);
                loader.setItems(adapter.getSelectedLandscapes());
                return loader;
            }

            @Override
            public void onLoaderReset(@NonNull Loader loader) {
            }
        });
    }

    /**
     * The edit entry is visible only with exactly one marked row, so the first marked row is the
     * one to edit. It is kept in lastSelected for the result that returns with code 6.
     */
    private void editSelected() {
        List<LandscapeItem> items = adapter.getSelectedItems();
        LandscapeInfo item = items.get(0).landscape;
        lastSelected = item;
        Intent intent = SkyEraserActivity.createIntent(activity, item.getId());
        activity.startActivityForResult(intent, 6);
    }

    /**
     * Same single-selection rule as editSelected; the result returns with code 5.
     */
    private void showProperties() {
        List<LandscapeItem> items = adapter.getSelectedItems();
        LandscapeItem item = items.get(0);
        LandscapeInfo info = item.landscape;
        lastSelected = item.landscape;
        SkyEraserActivity.start(activity, info.getId(), 5);
    }

    /**
     * The id is stored even when there is no adapter yet or the feature is disabled;
     * showLandscapes applies it to the rows once they are built.
     */
    public void setSelectedId(String value) {
        selectedId = value;
        if (adapter != null) {
            adapter.setSelectedId(selectedId);
        }
    }

    public String getSelectedId() {
        return selectedId;
    }
}
