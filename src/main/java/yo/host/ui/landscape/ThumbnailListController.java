/*
 * Drives a horizontal RecyclerView of landscape thumbnails. refresh rebuilds the items from the
 * location's default id followed by the ids given to showLandscapes, and the inner adapter binds
 * them, so every change of selection, new marks or removal marks ends in a refresh. A tap reports
 * the landscape to the selection listener, or in selection mode toggles its mark; Remove deletes
 * the marked ids and saves the list under LandscapeSelector's key. setup must come first, as
 * refresh does nothing without the view.
 */
package yo.host.ui.landscape;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rs.lib.locale.Localization;
import yo.app.R;
import yo.host.model.options.GeneralOptions;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * The strip of landscapes to choose from again: the location's default landscape, then those
 * chosen before. A long press starts a selection mode that removes the marked ones from the list.
 */
public class ThumbnailListController {
    public interface ThumbnailSelectListener {
        void onSelected(String landscapeId, String fileUri, boolean builtIn);
    }

    public interface ThumbnailClearListener {
        void onCleared();
    }

    /**
     * Options key for the ids already seen; showNewLandscapes marks those not in it.
     */
    private static final String SEEN_LANDSCAPES = "seen_landscapes";

    private AppCompatActivity activity;
    private RecyclerView recyclerView;
    private final ThumbnailAdapter adapter = new ThumbnailAdapter();
    /**
     * The caller's list object itself, so removals here change the caller's list too.
     */
    private List<String> landscapeIds = new ArrayList<>();
    /**
     * What the adapter shows: the default landscape first, then the listed ones the collection
     * resolves.
     */
    private final List<LandscapeInfo> items = new ArrayList<>();
    private final Set<String> newIds = new HashSet<>();
    /**
     * Ids marked for removal while selection mode is on.
     */
    private final Set<String> checkedIds = new HashSet<>();
    private String defaultId;
    private String selectedId;
    private int thumbWidth;
    private int thumbHeight;
    /**
     * Non-null exactly while selection mode is on: set by onCreateActionMode and cleared by
     * onDestroyActionMode.
     */
    private ActionMode actionMode;
    private ThumbnailSelectListener selectionListener;
    private ThumbnailClearListener clearListener;

    public void setup(AppCompatActivity a) {
        activity = a;
        recyclerView = a.findViewById(R.id.thumbnails);
        recyclerView.setLayoutManager(new LinearLayoutManager(a, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        // The first refresh that can build items, since earlier calls return at once.
        refresh();
    }

    /**
     * The list of landscape ids chosen before; selection mode removes from it.
     */
    public void showLandscapes(List<String> landscapeIds) {
        this.landscapeIds = landscapeIds;
        refresh();
    }

    public void setSelectionListener(ThumbnailSelectListener listener) {
        selectionListener = listener;
    }

    public void setClearListener(ThumbnailClearListener listener) {
        clearListener = listener;
    }

    public void setThumbSize(int width, int height) {
        // Item views take this size only when created, so call it before thumbnails are first
        // shown; each bind resizes images with it.
        thumbWidth = width;
        thumbHeight = height;
    }

    public void setSelectedId(String landscapeId) {
        selectedId = landscapeId;
        refresh();
    }

    /**
     * The location's landscape leads the list; a location that resolves none gets the village.
     */
    public void setLocation(String locationId) {
        // A location with no landscape resolves to null, which falls back below.
        defaultId = LocationInfoCollection.geti().get(locationId).resolveLandscapeId();
        if (defaultId == null) {
            defaultId = "com.yowindow.village";
        }
        refresh();
    }

    /**
     * Marks the landscapes chosen since the last clearNewLandscapes.
     */
    public void showNewLandscapes() {
        newIds.clear();
        newIds.addAll(landscapeIds);
        // Example: list [a, b, c] with [b] seen marks a and c as new.
        newIds.removeAll(GeneralOptions.getList(SEEN_LANDSCAPES));
        refresh();
    }

    public void clearNewLandscapes() {
        newIds.clear();
        // Stores the current list as seen, so those ids stop counting as new on the next
        // showNewLandscapes.
        GeneralOptions.putList(SEEN_LANDSCAPES, landscapeIds);
        refresh();
    }

    /**
     * Before setup there is nothing to show, so the items are first built then.
     */
    public void refresh() {
        if (recyclerView == null) {
            return;
        }
        items.clear();
        if (defaultId != null) {
            items.add(LandscapeInfoCollection.geti().get(defaultId));
        }
        // With default d and list [x, d, y] where y is unknown to the collection, the items are
        // [d, x]: d is not added twice and y is dropped.
        for (String landscapeId : landscapeIds) {
            LandscapeInfo landscape = LandscapeInfoCollection.geti().get(landscapeId);
            if (landscape != null && !landscapeId.equals(defaultId)) {
                items.add(landscape);
            }
        }
        adapter.notifyDataSetChanged();
        // An empty strip is hidden rather than shown blank.
        recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public boolean isInSelectionMode() {
        return actionMode != null;
    }

    public void pause() {
        // Loads are tagged with this controller, so pausing, resuming or cancelling the tag
        // touches only this strip's thumbnails.
        Picasso.with(activity).pauseTag(this);
    }

    public void resume() {
        Picasso.with(activity).resumeTag(this);
    }

    public void release() {
        if (actionMode != null) {
            actionMode.finish();
        }
        Picasso.with(activity).cancelTag(this);
        selectionListener = null;
        clearListener = null;
    }

    private void startSelectionMode() {
        activity.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The only menu item, so any item click below means Remove.
                menu.add(Localization.get("Remove"));
                actionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // false: the menu stays as built.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                landscapeIds.removeAll(checkedIds);
                GeneralOptions.putList(LandscapeSelector.LANDSCAPE_LIST, landscapeIds);
                // Finishing runs onDestroyActionMode, which clears the marks and refreshes.
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs after Remove and when the mode is dismissed alike, so marks are dropped
                // either way.
                actionMode = null;
                checkedIds.clear();
                refresh();
                // Tells the owner once Remove has taken the last listed ids.
                if (landscapeIds.isEmpty() && clearListener != null) {
                    clearListener.onCleared();
                }
            }
        });
    }

    private class ThumbnailHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbView;
        private final TextView titleView;

        ThumbnailHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.picture);
            titleView = itemView.findViewById(R.id.text);
        }

        void bind(final LandscapeInfo landscape) {
            final String landscapeId = landscape.getId();
            final boolean isDefault = landscapeId.equals(defaultId);
            String title = Localization.get(landscape.getManifest().getName());
            if (newIds.contains(landscapeId)) {
                // For a new id, a title "Hills" shows as "Hills (New)".
                title += " (" + Localization.get("New") + ")";
            }
            titleView.setText(title);
            // The selector view shows the chosen landscape; the tint shows the ones marked for
            // removal.
            itemView.findViewById(R.id.selector).setActivated(landscapeId.equals(selectedId));
            itemView.findViewById(R.id.tint).setVisibility(checkedIds.contains(landscapeId) ? View.VISIBLE : View.INVISIBLE);
            if (landscape.isLocal()) {
                // Local landscapes load their file scaled and cropped to the thumb size.
                Picasso.with(activity).load(new File(landscape.getLocalPath()))
                        .placeholder(R.drawable.landscape_thumb_placeholder)
                        .resize(thumbWidth, thumbHeight)
                        .centerCrop()
                        .tag(ThumbnailListController.this)
                        .into(thumbView);
            } else {
                thumbView.setImageResource(R.drawable.landscape_thumb_placeholder);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isInSelectionMode()) {
                        // Local landscapes pass their id as the file uri, others null; builtIn
                        // comes from isNative. A selection listener must be set before the first
                        // tap.
                        selectionListener.onSelected(landscapeId, landscape.isLocal() ? landscapeId : null, landscape.isNative());
                    } else if (!isDefault) {
                        // remove returns false when the id was not marked, so one tap marks and
                        // the next unmarks.
                        if (!checkedIds.remove(landscapeId)) {
                            checkedIds.add(landscapeId);
                        }
                        refresh();
                    }
                }
            });
            // The location's landscape is not in the list, so it can't be removed.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the press unconsumed, so on release it acts as a
                    // plain tap; in selection mode that toggles the mark.
                    if (isInSelectionMode() || isDefault) {
                        return false;
                    }
                    // The pressed item becomes the first mark; isInSelectionMode turns true only
                    // once onCreateActionMode has run.
                    checkedIds.add(landscapeId);
                    refresh();
                    startSelectionMode();
                    return true;
                }
            });
        }
    }

    private class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailHolder> {
        @NonNull
        @Override
        public ThumbnailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.landscape_organizer_user_landscape_item, parent, false);
            itemView.getLayoutParams().width = thumbWidth;
            itemView.getLayoutParams().height = thumbHeight;
            return new ThumbnailHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ThumbnailHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
