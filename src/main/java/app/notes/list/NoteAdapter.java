/*
 * Feeds a RecyclerView with note cards interleaved with native ad cards at the sorted adapter
 * positions in adPositions. Positions become note indexes by subtracting the ad positions at or
 * before them. Note rows are filled from NotesViewModel, with categories streamed from its
 * category observable. Ad rows reuse a per-slot cached ad or start one background load for the
 * slot. The constructor registers a preference listener and binds add subscriptions to
 * pendingLoads, so release must be called to hand cached ads back to the loader, dispose the
 * subscriptions and unregister.
 */
package app.notes.list;

import com.quanedex.notepat.R;
import com.quanedex.notepat.ads.AdService;
import com.quanedex.notepat.ads.BufferedAdItem;
import com.quanedex.notepat.ads.NativeAdLoader;
import com.quanedex.notepat.categories.NoteCategory;
import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.notes.NoteSortingMethod;
import com.quanedex.notepat.ui.Themes;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.impl.NativeAdBinder;
import app.categories.CategoryItem;
import app.core.AppComponents;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import app.palette.DarkPaletteView;
import app.support.AppUtils;
import app.support.ViewUtils;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import logging.Logger2;
import io.reactivex.Observable;
import search.SearchHighlights;
import search.SearchResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NoteAdapter extends RecyclerView.Adapter implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final NotesViewModel viewModel;
    private final NoteRepository2 notesStore;
    private final NativeAdLoader adLoader;
    private final NoteClickListener listener;
    private final AdService adService;
    private final NativeAdBinder adBinder;
    private final Logger2 logger;
    private final int highlightColor;
    private final int dimColor;
    private final AppCompatActivity context;
    /**
     * Ad and category subscriptions started by binds; release disposes the ones still live.
     */
    private final List pendingLoads;
    /**
     * Maps an ad slot index, as computed in bindAd, to the ad loaded for it; kept across rebinds
     * so a slot scrolled back into view shows the same ad.
     */
    private final Map adsByPosition;
    /**
     * Slots with a load in flight: added in bindAd and removed when that load ends.
     */
    private final Set loadingSlots = new HashSet();
    /**
     * Maps a note holder to its current category subscription, so a rebind can dispose the old
     * one.
     */
    private final Map categoryLoads = new HashMap();
    private Boolean isDarkTheme;
    private Boolean useCompactLayout;
    /**
     * Adapter positions that show ads, sorted in place by the constructor; adsBefore, getItemCount
     * and getItemViewType read it.
     */
    private final List adPositions;
    private boolean showCategories;
    /**
     * Read when a load completes; false sends the fresh ad back to the loader instead of showing
     * it.
     */
    private boolean adsEnabled = true;
    /**
     * Maps a note id to its category list, rebuilt on each category emission; every bound holder
     * subscribes on its own, so the grouping runs once per subscriber.
     */
    private final Observable categoryMapFlow;

    public NoteAdapter(AppCompatActivity context, List adPositions, NoteClickListener listener) {
        AppComponents appComponents = AppComponents.getInstance(context);
        this.notesStore = appComponents.getNotesController();
        this.viewModel = new ViewModelProvider(context).get(NotesViewModel.class);
        this.adService = appComponents.getAdService();
        this.adLoader = adService.getNativeAdLoader();
        this.logger = appComponents.getLogger();
        this.adBinder = new NativeAdBinder();
        // Sorts the caller's list itself, not a copy.
        Collections.sort(adPositions);
        this.adPositions = adPositions;
        this.listener = listener;
        this.context = context;
        this.adsByPosition = Collections.synchronizedMap(new HashMap());
        this.pendingLoads = Collections.synchronizedList(new ArrayList());

        this.categoryMapFlow = viewModel.getCategoryObservable()
                .map(list -> mapNoteIdToCategories((List) list));

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        this.showCategories = sharedPreferences.getBoolean(context.getString(R.string.preference_letShowCategoriesInList), true);
        // Stays registered until release unregisters it.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        this.highlightColor = AppUtils.getThemeColor(context, R.attr.colorHighlight);
        this.dimColor = AppUtils.getThemeColor(context, R.attr.colorDim);
        this.isDarkTheme = Themes.isDarkThemeActive(context);
        this.useCompactLayout = ViewUtils.isLargeLandscape(context);
    }

    private void bindAd(AdViewHolder holder, int position) {
        // The slot is this position's index in the ad service's list of note-list ad positions,
        // and it keys both adsByPosition and loadingSlots. Example: with positions [3, 10],
        // adapter position 10 is slot 1.
        int adPosition = adService.getNoteListAdPositions().indexOf(position);
        final Disposable[] loader = new Disposable[1];
        // A slot that is already loaded is shown again without a new request.
        if (adsByPosition.containsKey(adPosition)) {
            BufferedAdItem preloadedAd = (BufferedAdItem) adsByPosition.get(adPosition);
            adBinder.populateNativeAd(preloadedAd, holder.getAdView());
        } else if (loadingSlots.add(adPosition)) {
            // One load at a time per slot: a rebind while it runs (the first layout comes before
            // the notes) starts none, as a second one would take another slot's ad.
            loader[0] = adLoader.asObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(error -> adBinder.showErrorState(holder, context))
                    .doFinally(() -> loadingSlots.remove(adPosition))
                    .subscribe(ads -> {
                        // Ads were turned off while the load ran: the ad goes back into the
                        // loader's queue, or is destroyed if queuing is interrupted, so it is
                        // neither shown nor left undestroyed.
                        if (!adsEnabled) {
                            try {
                                adLoader.enqueue((BufferedAdItem) ads);
                            } catch (InterruptedException e) {
                                logger.log("[NoReViAd] biNaAdViHo|ret, " + e);
                                NativeAd ad = (NativeAd) ((BufferedAdItem) ads).getPayload();
                                if (ad != null) ad.destroy();
                            }
                            return;
                        }

                        BufferedAdItem adItem = (BufferedAdItem) ads;
                        // Cached before being shown, so the next bind of this slot takes the first
                        // branch.
                        adsByPosition.put(adPosition, adItem);
                        adBinder.populateNativeAd(adItem, holder.getAdView());
                    }, error -> {
                        logger.log("[NoReViAd] biNaAdViHo " + error);
                    });

            // Kept so release can dispose a load that is still running when the list goes away.
            synchronized (pendingLoads) {
                pendingLoads.add(loader[0]);
            }
        }
    }

    /**
     * position is a note index that dataPosition has already stripped of ad rows.
     */
    private void bindNote(NoteViewHolder holder, int position) {
        try {
            NoteMetadata noteMetadata = viewModel.getNoteMetadata(position);
            // Set before bind, which reads it to choose the created or edited date header.
            holder.setSortByCreation(isCreationSorted());
            holder.bind(noteMetadata, context);

            SearchResult matchesData = viewModel.getSearchResult();
            if (matchesData != null && noteMetadata != null) {
                // Highlights are looked up by note id; a note absent from the result passes null,
                // which hides the content line.
                holder.bindSearchResult((SearchHighlights) matchesData.getHighlights().get(noteMetadata.getId()));
            }

            // Each bind replaces the holder's previous subscription. The rest are disposed in release.
            Disposable previous = (Disposable) categoryLoads.remove(holder);
            // Also dropped from pendingLoads, so that list does not grow with every rebind.
            if (previous != null) {
                previous.dispose();
                pendingLoads.remove(previous);
            }
            // Categories arrive asynchronously on the main thread; until then the holder keeps the
            // categories its previous bind set.
            if (showCategories) {
                final Disposable loader = categoryMapFlow
                        .map(map -> {
                            Set<NoteCategory> overviewItems = new HashSet<>(); // associated to certain note
                            // A null note, or one with no entry, gets an empty set, which hides
                            // the categories line.
                            if (noteMetadata != null && ((Map) map).containsKey(noteMetadata.getId())) {
                                overviewItems = new HashSet<>((Collection) ((Map) map).get(noteMetadata.getId()));
                            }
                            return overviewItems;
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(set -> holder.setCategories((Set) set));
                pendingLoads.add(loader);
                categoryLoads.put(holder, loader);
            } else {
                // Hidden here because setCategories, which would otherwise toggle it, is not
                // subscribed.
                View categories = holder.view.findViewById(R.id.note_categoriesView);
                if (categories != null) {
                    categories.setVisibility(View.GONE);
                }
            }

            // Selected when the view model's selected-category id value equals this note's id;
            // getNoteId never returns null.
            holder.setSelectedState(viewModel.getSelectedCategoryId().getValue().equals(holder.getNoteId()));
            // Activation must be set before applyNoteColors, which reads itemView.isActivated() to
            // pick the colors and the tint.
            holder.setActivated(((Set) viewModel.getSelectedNotes().getValue()).contains(holder.getNoteId()));
            applyNoteColors(holder, noteMetadata,
                    isDarkTheme, useCompactLayout, highlightColor, dimColor);
        } catch (Exception e) {
            // Any exception, including the one applyNoteColors throws on a null note, leaves the
            // row showing the failed-load title and an empty date.
            holder.setSortByCreation(isCreationSorted());
            holder.bind(null, context);
            logger.log("[NoReViAd]onBindViewHolder " + e);
        }

        // Runs even after a failure, so the row stays clickable; holder.note is then null.
        bindNoteClicks(holder);
    }

    private void bindNoteClicks(NoteViewHolder holder) {
        holder.view.setOnClickListener(v -> {
            if (listener != null) {
                // Both listeners read holder.note and the adapter position at click time, so they
                // stay correct after the holder is rebound; the position counts ad rows.
                listener.onNoteClick(holder.note, holder.getAdapterPosition());
            }
        });

        holder.view.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onNoteLongClick(holder.note, holder.getAdapterPosition());
                // Rebinds the row so activation and colors reflect whatever the listener changed.
                notifyItemChanged(holder.getAdapterPosition());
            }
            // Consuming the long press keeps a plain click from following it.
            return true;
        });
    }

    /**
     * Counts ad positions at or before position: with ads at [3, 10], position 5 gives 1 and
     * position 10 gives 2.
     */
    private int adsBefore(int position) {
        int count = 0;
        for (int i = 0; i < adPositions.size(); i++) {
            int adPosition = (int) adPositions.get(i);
            if (adPosition <= position) {
                count ++;
            }
        }
        return count;
    }

    /**
     * Groups items by their label field, which bindNote looks up by note id; an item repeated in
     * the list is added twice here and collapses in bindNote's HashSet.
     */
    private Map mapNoteIdToCategories(List<CategoryItem> tuples) {
        Map map = new HashMap(); // maps a note id to its categories
        for (CategoryItem categoryItem: tuples) {
            List associated = (List) map.get(categoryItem.label);
            if (!map.containsKey(categoryItem.label)) {
                associated = new ArrayList<>();
            }
            associated.add(categoryItem.category);
            map.put(categoryItem.label, associated);
        }
        return map;
    }

    /**
     * Maps a note row's adapter position to its note index, and is only called for non-ad
     * positions. Example: with ads at [3, 10], position 5 gives 5 - 1 = 4.
     */
    private int dataPosition(int position) {
        int count = adsBefore(position);
        return position - count;
    }

    /**
     * Compute and apply note background colors in the gradient drawable, using
     * {@link NoteViewHolder#applyColors(RecyclerView.ViewHolder, int, int, Integer, boolean)}.
     * If label color is different from null, the gradient spec changes
     * to give a similar effect, but with label colors instead.
     *
     * @param holder default view holder for single note item
     * @param note the note model
     */
    public static void applyNoteColors(final @NonNull RecyclerView.ViewHolder holder,
                                       NoteMetadata note,
                                       boolean isDarkTheme,
                                       boolean useCompactLayout,
                                       int colorAccent,
                                       int dimColor) {
        Integer bgColor = note.getColor();
        // label colors get adjusted for dark themes
        if (bgColor != null && isDarkTheme) {
            // Only a custom note color is darkened; null keeps the default gradient colors.
            bgColor = DarkPaletteView.darken(bgColor);
        }

        NoteViewHolder.applyColors(holder, colorAccent, dimColor, bgColor, useCompactLayout);
        // Activated colored notes get a tint; any other row has a tint left from an earlier
        // binding cleared.
        NoteViewHolder.applyTint(holder, bgColor, isDarkTheme, holder.itemView.isActivated());
    }

    private boolean isCreationSorted() {
        return NoteSortingMethod.BY_CREATION_TIME_ASC.equals(viewModel.getNoteSorter().getSortingMethod()) ||
                NoteSortingMethod.BY_CREATION_TIME_DESC.equals(viewModel.getNoteSorter().getSortingMethod());
    }

    @Override
    public int getItemCount() {
        int count = ((List<String>) viewModel.getNoteIds().getValue()).size();

        // Example: 5 notes with ads at [3, 6] give adsBefore(5) = 1, so 6; position 6 is an ad, so
        // there are 7 rows and the list ends with an ad.
        int ads = adsBefore(count);
        count += ads;
        // one more slot when an ad position follows the last note
        count += adPositions.contains(count) ?  1 :  0;

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 marks an ad row and 1 a note row; onCreateViewHolder and onBindViewHolder branch on
        // these values.
        return (adPositions.contains(position)? 0 : 1);
    }

    public void release() {
        // Iterating a synchronizedMap's views requires holding its lock. Cached ads go back to the
        // loader for reuse, or are destroyed if queuing is interrupted.
        synchronized (adsByPosition) {
            for (Object pos: adsByPosition.keySet()) {
                BufferedAdItem item = (BufferedAdItem) adsByPosition.get((int) pos);
                if (item != null) {
                    try {
                        adLoader.enqueue(item);
                    } catch (InterruptedException e) {
                        logger.log("[NoReViAd] onDe, ex" + e);
                        NativeAd ad = (NativeAd) item.getPayload();
                        if (ad != null) ad.destroy();
                    }
                }
            }
        }

        // The same locking rule applies to the synchronized list; disposing running loads also
        // frees their slots through doFinally.
        synchronized (pendingLoads) {
            for (Object item: pendingLoads) {
                Disposable d = (Disposable) item;
                if (!d.isDisposed()) {
                    d.dispose();
                }
            }
        }

        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            // Notes need their note index; ads need their raw adapter position, which bindAd turns
            // into a slot.
            bindNote((NoteViewHolder) holder, dataPosition(position));
        } else {
            bindAd((AdViewHolder) holder, position);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View adCard = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ad_note_list_item, parent, false);
            return new AdViewHolder(adCard);
        } else {
            View carddView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.note_list_item, parent, false);
            NoteViewHolder holder = new NoteViewHolder(carddView);
            // The flag is set again on every bind, so a sort change reaches recycled holders.
            holder.setSortByCreation(isCreationSorted());
            return holder;
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        notesStore.clearListeners();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        String prefCategoryKey = context.getString(R.string.preference_letShowCategoriesInList);
        // Reacts only to the category-visibility key, with the same default of true as the
        // constructor, and redraws every row only when the value actually changed.
        if (context != null && key != null && key.equals(prefCategoryKey)) {
            boolean newSetting = sharedPreferences.getBoolean(prefCategoryKey, true);
            if (this.showCategories != newSetting) {
                this.showCategories = newSetting;
                notifyDataSetChanged(); // force redraw on events
            }
        }
    }

    /**
     * Applies at once to cached ads, and to loads still running when they finish; rows are not
     * rebound. Iteration locks the synchronized map as release does.
     */
    public void setAdsEnabled(boolean enable) {
        adsEnabled = enable;
        synchronized (this.adsByPosition) {
            for (BufferedAdItem ad: (Collection<BufferedAdItem>) adsByPosition.values()) {
                if (enable) ad.startShowing();
                else ad.stopShowing();
            }
        }
    }

    /**
     * Holds one ad card; the constructor registers the headline, icon and advertiser views with
     * the NativeAdView so the ad SDK can fill them.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        private final NativeAdView adView;
        private final View itemView;

        AdViewHolder(@NonNull View itemView) {
            super(itemView);

            this.adView = itemView.findViewById(R.id.ad_NoLiSt_adContainer);
            getAdView().setHeadlineView(getAdView().findViewById(R.id.MaNeAd_title));
            getAdView().setIconView(getAdView().findViewById(R.id.MaNeAd_img));
            getAdView().setAdvertiserView(getAdView().findViewById(R.id.MaNeAd_advertiser));
            this.itemView = itemView;
        }

        public NativeAdView getAdView() {
            return adView;
        }

        public View getView() {
            return itemView;
        }
    }

    /**
     * Receives the tapped note, which is null after a failed bind, and its adapter position, which
     * counts ad rows.
     */
    public interface NoteClickListener {
        void onNoteClick(NoteMetadata note, int position);

        void onNoteLongClick(NoteMetadata note, int position);
    }
}
