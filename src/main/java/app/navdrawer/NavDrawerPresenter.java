/*
 * Wires the app's navigation drawer: it builds the toggle and listeners, trims and extends the
 * menu from configuration, keeps a category submenu in sync with a view model, and sends each menu
 * selection to a screen, an activity or a note-list reload. setupDrawer must run once after
 * construction, because it installs this object as the item listener and parses the drawer
 * configuration that configureMenu and openConfiguredItem read. Most selections pass through
 * runGuarded, which can block the action while an edited note has unsaved changes. Every selection
 * is then tracked and the drawer is closed; drawer open and close are tracked too.
 */
package app.navdrawer;

import app.notes.list.NotesViewModel;

import app.notes.open.ActivityNoteNavigator;
import app.notes.open.NoteNavigator;
import app.notes.open.NoteOpener;

import app.notelist.NoteListFragment2;

import app.config.CompositeConfigSource;
import app.config.ConfigSource;

import app.core.AppComponents;

import logging.Logger2;

import app.support.AppUtils;
import app.support.SupportMailer;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.analytics.ParamSource;
import app.analytics.logging.LoggingTracker;

import app.categories.CategoryViewModel;
import app.categories.HomeFragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.quanedex.notepat.R;
import com.quanedex.notepat.ads.AdService;
import com.quanedex.notepat.categories.NoteCategory;
import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.settings.AppFeatures.Feature;
import com.quanedex.notepat.ui.activities.BackupActivity;
import com.quanedex.notepat.ui.activities.DisableAdsActivity;
import com.quanedex.notepat.ui.activities.HelpActivity;
import com.quanedex.notepat.ui.activities.PremiumActivity;
import com.quanedex.notepat.ui.activities.SettingsActivity;
import com.quanedex.notepat.ui.activities.WebViewActivity;
import com.quanedex.notepat.ui.fragments.CustomDialogFragment;
import com.quanedex.notepat.ui.fragments.NoteListFragment;
import com.quanedex.notepat.ui.fragments.PrivacySettingsFragment;
import com.quanedex.notepat.ui.fragments.TextNoteEditFragment;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class NavDrawerPresenter implements NavigationView.OnNavigationItemSelectedListener {

    private final NavigationView navigationView;
    /**
     * Read once in the constructor, so it holds whether the note container was visible at
     * creation, not later.
     */
    private final boolean hasNoteContainer;
    /**
     * True when the navigation context is anything other than ActivityNoteNavigator; only then
     * does runGuarded check for unsaved edits and close the note first.
     */
    private final boolean isNotRoot;

    private final CategoryViewModel categoryViewModel;
    private final NotesViewModel noteViewModel;
    private final LoggingTracker logger;
    private final AppCompatActivity activity;
    private final NoteOpener navigator;

    /**
     * Stays null until setupDrawer parses the configured drawer JSON; while null, configured items
     * are neither added nor handled.
     */
    private DrawerConfig drawerConfig;
    private CustomDialogFragment dialogFragment;
    private final DrawerLayout.SimpleDrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);

            // Opening the drawer hides any soft keyboard left open by a note editor.
            AppUtils.hideKeyboard(activity, null);

            trackDrawerState(true);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);

            trackDrawerState(false);
        }
    };

    /**
     * Client id appended as "cid" to configured URLs; it remains null unless the ad config source
     * is a CompositeConfigSource.
     */
    private String trackingId = null;
    /**
     * Maps the menu item ids that populateCategories assigns (1, 2, 3, ...) to their categories;
     * it is rebuilt on every category update.
     */
    private final Map<Integer, NoteCategory> categoryById = new HashMap<>();

    public NavDrawerPresenter(AppCompatActivity activity, NoteNavigator navigationContext, NoteOpener navigator) {
        this.logger = AppComponents.getInstance(activity).getTracker();
        this.activity = activity;
        this.navigationView = activity.findViewById(R.id.nav_view);
        this.navigator = navigator;

        View nc = activity.findViewById(R.id.note_container);
        this.hasNoteContainer = nc != null && nc.getVisibility() == View.VISIBLE;
        this.isNotRoot = !(navigationContext instanceof ActivityNoteNavigator);

        categoryViewModel = new ViewModelProvider(activity).get(CategoryViewModel.class);
        // Each emitted category list rebuilds the categories submenu, so the menu follows the view
        // model for the activity's lifetime.
        categoryViewModel.getCategories()
                .observe(activity, categories -> populateCategories((List) categories));

        noteViewModel = new ViewModelProvider(activity).get(NotesViewModel.class);

        ConfigSource configSource = AppComponents.getInstance(activity).getAdConfig();
        if (configSource instanceof CompositeConfigSource) {
            trackingId = ((CompositeConfigSource) configSource).getClientId();
        }
    }

    private void rateApp(String packageName) {
        Logger2 log = logger.getLogger();
        try {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
            analytics.logEvent("rate_app", null);

            log.log("[MainAct] rateApp scs");
            // The store app URI is tried first; when no activity handles it, the catch below opens
            // the store's web page for the same package instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            activity.startActivity(intent);
        } catch (Exception ex) {
            if (log != null) {
                log.log("[MainAct] rateApp err," + ex);
            }
        }
    }

    private void onCategorySelected(MenuItem item) {
        NoteCategory cat = this.categoryById.get(item.getItemId());
        // The title must also match the category name, so an item whose id is reused after the
        // list changed does not load the wrong category.
        if (cat != null && cat.name.equals(item.getTitle().toString())) {
            // The note is closed and the list shown only after the category's notes have loaded; a
            // failure is only logged.
            noteViewModel.loadNotesForCategory(cat)
                    .subscribe(() -> {
                        navigator.closeNote();
                        showNoteList();
                    }, t -> logger.getLogger().log("[NaDrHa] err on setting cat " + cat + ", " + t));
        }
    }

    private void openConfiguredItem(MenuItem item) {
        try {
            if (this.drawerConfig != null) {
                DrawerConfig.DrawerItem di = this.drawerConfig.findItem(item);
                if (di != null && di.action != null) {
                    DrawerConfig.DrawerItemAction dac = di.action;
                    String url = dac.url;

                    // Example: url "page" with trackingId "abc" becomes "page?cid=abc"; without
                    // appendClientId or a tracking id the url is used unchanged.
                    if (!TextUtils.isEmpty(url) && dac.appendClientId && !TextUtils.isEmpty(this.trackingId)) {
                        url += "?cid=" + this.trackingId;
                    }

                    // openWithIntent and openInWebView are checked independently, so an action
                    // that sets both starts two activities.
                    if(dac.openWithIntent) {
                        Intent intent = new Intent();
                        if (!TextUtils.isEmpty(dac.intentAction)) {
                            intent.setAction(dac.intentAction);
                        }
                        if (!TextUtils.isEmpty(url)) {
                            intent.setData(Uri.parse(url));
                        }

                        activity.startActivity(intent);
                    }

                    if(dac.openInWebView && !TextUtils.isEmpty(url)) {
                        Intent intent = new Intent();
                        // WebViewActivity takes no toolbar or close settings, so showToolbar and
                        // closeDelay are not passed on.
                        WebViewActivity.WebViewIntentBuilder builder = new WebViewActivity.WebViewIntentBuilder().withUrls(url);
                        intent.setClass(navigationView.getContext(), WebViewActivity.class);
                        intent.putExtras(builder.toBundle());
                        // Request code 1005 tells the activity that the result comes from the web
                        // view screen.
                        activity.startActivityForResult(intent, 1005);
                    }
                }
            }
        } catch (Exception ex) {
            logger.getLogger().log("[NaDrHa] selIteAddFromAppCfg, " + ex);
        }
    }

    private void sendFeedback() {
        SupportMailer.contactSupport(activity);
    }

    private void setNoteContainerVisible(boolean v) {
        View nc = activity.findViewById(R.id.note_container);
        // Only toggles when the container was visible at construction; INVISIBLE hides it while
        // keeping its layout space.
        if (hasNoteContainer && nc != null) {
            nc.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void configureMenu(NavigationView navigationView, ConfigSource configSource, AdService adService) {
        Menu menu = navigationView.getMenu();

        // Each built-in entry is removed when its feature or config flag is off; the ads entry
        // also goes when ads are disabled.
        if (!Feature.PREMIUM_VERSION_AVAILABLE.isEnabled()) {
            menu.removeItem(R.id.nav_premium);
        }
        if (!configSource.getBoolean(AppConfigParam.SHOW_DISABLE_ADS_SCREEN) || !adService.areAdsEnabled()) {
            menu.removeItem(R.id.nav_ads_settings);
        }
        if (!configSource.getBoolean(AppConfigParam.SHOW_DO_NOT_SELL_MY_INFO_CCPA)) {
            menu.removeItem(R.id.nav_priv_settings);
        }
        if (!configSource.getBoolean(AppConfigParam.SHOW_RATE_BUTTON)) {
            menu.removeItem(R.id.nav_rate);
        }
        if (!configSource.getBoolean(AppConfigParam.SHOW_TECH_SUPPORT_BUTTON)) {
            menu.removeItem(R.id.nav_feedback);
        }
        if (!configSource.getBoolean(AppConfigParam.SHOW_PRIV_POL_BUTTON)) {
            menu.removeItem(R.id.nav_priv);
        }


        // Any exception in the configured removals or additions aborts the rest of this block, but
        // changes already applied to the menu stay.
        if (this.drawerConfig != null) {
            List<String> ritems;
            try {
                ritems = this.drawerConfig.getRemovedIds();
                for (String ri : ritems) {
                    // Configured removals are resource id names, resolved to ids through the app
                    // package at runtime.
                    int menuId = navigationView.getResources().getIdentifier(ri, "id", navigationView.getContext().getPackageName());

                    menu.removeItem(menuId);
                }

                List<DrawerConfig.DrawerItem> citems = this.drawerConfig.getAddedItems();

                for (DrawerConfig.DrawerItem ci : citems) {
                    Locale locale = navigationView.getResources().getConfiguration().locale;

                    if (ci != null && locale != null) {
                        String title = AppUtils.localizedValue(locale, ci.titles);

                        // Added items all get item id 0 in the nav_group_op group, so selection
                        // matches them by group and drawerConfig.contains rather than by id.
                        menu.add(R.id.nav_group_op, 0, ci.order, title);
                    }
                }
            } catch (Exception ex) {
                logger.getLogger().log("[NaDrHa] setOpDrButt, " + ex);
            }
        }
    }

    private void openBackup() {
        Intent intent = new Intent();
        intent.setClass(activity, BackupActivity.class);
        // Request code 1002 marks the result as coming from the backup screen; 1003 and 1004 below
        // do the same for disable-ads and settings.
        activity.startActivityForResult(intent, 1002);
    }

    private void showHome() {
        // Replaces whatever is in the main container with HomeFragment and hides the note pane,
        // since the home screen shows no note.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.nav_fragment_container, HomeFragment.class, null)
                .commit();

        setNoteContainerVisible(false);
    }

    private void openPrivacySettings() {
        activity.startActivity(PrivacySettingsFragment.buildDoNotSellIntent(activity));
    }

    private void openHelp() {
        activity.startActivity(HelpActivity.newIntent(activity));
    }

    private void showNoteList() {
        boolean exists = false;
        // Compares simple class names across all attached fragments; if a NoteListFragment is
        // already present, nothing is replaced and the note pane is left as it is.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass().getSimpleName().equals(NoteListFragment.class.getSimpleName())) {
                exists = true;
            }
        }

        if(!exists) {
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.nav_fragment_container, NoteListFragment.class, null)
                    .commit();

            // A fresh list shows the note pane again when the layout has one.
            setNoteContainerVisible(true);
        }
    }

    private void openPremium() {
        Intent intent = new Intent();
        intent.setClass(activity, PremiumActivity.class);
        activity.startActivity(intent);
    }

    private void openPrivacyOptions() {
        activity.startActivity(PrivacySettingsFragment.buildPrivacyPolicyIntent(activity));
    }

    private void openSettings() {
        Intent intent = new Intent();
        intent.setClass(activity, SettingsActivity.class);
        activity.startActivityForResult(intent, 1004);
    }

    private void showSecondaryFragment() {
        // Closes the open note unconditionally, even if runGuarded has already closed it.
        navigator.closeNote();

        boolean exists = false;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass().getSimpleName().equals(NoteListFragment2.class.getSimpleName())) {
                exists = true;
            }
        }

        if(!exists) {
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.nav_fragment_container, NoteListFragment2.class, null)
                    .commit();

            // The secondary list runs without the note pane, unlike showNoteList.
            setNoteContainerVisible(false);
        }
    }

    private void openDisableAds() {
        Intent intent = new Intent();
        intent.setClass(activity, DisableAdsActivity.class);
        activity.startActivityForResult(intent, 1003);
    }

    private void openBackupOrNotes() {
        noteViewModel.loadAllNotes()
                .subscribe(() -> {
                    navigator.closeNote();
                    showNoteList();
                }, t -> logger.getLogger().log("[NaDrHa] showUncat,  " + t));
    }

    private void trackMenuClick(String title) {
        ParamSource event = logger.createEvent()
                .category("MainMenu")
                .action("ClickOn")
                .label(title)
                .createParams();
        logger.track(event);
    }

    private void trackDrawerState(boolean isOpen) {
        ParamSource event = logger.createEvent()
                .category("MainMenu")
                .action(isOpen ? "Open" : "Close")
                .createParams();
        logger.track(event);
    }

    private void populateCategories(List categories) {

        Menu menu = this.navigationView.getMenu();
        MenuItem categoriesMenu = menu.findItem(R.id.nav_categories);
        Menu subMenu = categoriesMenu.getSubMenu();
        // Items are copied out first because removing them while indexing the submenu would shift
        // positions and skip items.
        List<MenuItem> catMenuItems = new ArrayList<>();
        for (int i = 0; i < subMenu.size(); i++) {
            catMenuItems.add(subMenu.getItem(i));
        }

        for (MenuItem existingMenuItem : catMenuItems) {
            subMenu.removeItem(existingMenuItem.getItemId());
        }

        this.categoryById.clear();

        // Ids start at 1 and follow list order. Example: [Work, Home] gives "Work" id 1 and "Home"
        // id 2, then the show-notes entry, then the trailing nav_home entry.
        int id = 1;
        for (Object catObj : categories) {
            NoteCategory cat = (NoteCategory) catObj;
            MenuItem item = subMenu.add(R.id.nav_categories, id, 0, cat.name);
            item.setIcon(R.drawable.ic_menu_circle_24);
            this.categoryById.put(id, cat);

            id++;
        }

        // The show-notes entry appears only when there is at least one category; the nav_home
        // entry is always added last.
        if (categories.size() > 0) {
            MenuItem item = subMenu.add(Menu.NONE, R.id.nav_submenu_open_category_notes, 0, R.string.menu_item_show_notes);
            item.setIcon(R.drawable.ic_menu_line_24);
        }

        MenuItem item = subMenu.add(Menu.NONE, R.id.nav_home, 0, R.string.menu_item_go_to_backup);
        item.setIcon(R.drawable.ic_menu_archive);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The default category reloads without runGuarded, so neither the unsaved-changes check
        // nor closing the note applies; the list is shown on the main thread.
        if (id == R.id.nav_defaultcategory) {
            noteViewModel.loadDefaultCategory()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showNoteList, t -> logger.getLogger().log("[NaDrHa] defCat, " + t));

        } else if (id == R.id.nav_home) {
            runGuarded(this::showHome);

        } else if (id == R.id.nav_backup) {
            runGuarded(this::openBackup);

        } else if (id == R.id.nav_rate) {
            runGuarded(() -> this.rateApp("com.example.notepat"));

        } else if (id == R.id.nav_feedback) {
            runGuarded(this::sendFeedback);

        } else if (id == R.id.nav_help) {
            runGuarded(this::openHelp);

        } else if (id == R.id.nav_premium) {
            runGuarded(this::openPremium);

        } else if (id == R.id.nav_priv) {
            runGuarded(this::openPrivacyOptions);

        } else if (id == R.id.nav_ads_settings) {
            runGuarded(this::openDisableAds);

        } else if (id == R.id.nav_settings) {
            runGuarded(this::openSettings);

        } else if (id == R.id.nav_priv_settings) {
            runGuarded(this::openPrivacySettings);

        } else if (id == R.id.nav_test) {
            runGuarded(this::showSecondaryFragment);

        } else if (id == R.id.nav_submenu_open_category_notes) {
            runGuarded(this::openBackupOrNotes);

        } else if (item.getGroupId() == R.id.nav_categories) {
            runGuarded(() -> onCategorySelected(item));

        } else if (item.getGroupId() == R.id.nav_group_op && this.drawerConfig != null && this.drawerConfig.contains(item)) {
            runGuarded(() -> openConfiguredItem(item));
        }

        // Tracking and closing the drawer happen for every selection, including ones runGuarded
        // blocked or no branch handled; returning true keeps the item shown as selected.
        trackMenuClick(item.getTitle().toString());

        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    public void setupDrawer(Toolbar toolbar, ConfigSource config, AdService adService) {

        // A drawer_layout view must exist in the activity, since it is used without a null check.
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity,
                drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawerLayout.addDrawerListener(toggle);
        drawerLayout.addDrawerListener(this.drawerListener);

        // syncState aligns the toolbar icon with the drawer's current state; without it the icon
        // may not reflect an already open drawer.
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);

        // The configuration is parsed before configureMenu runs, because configureMenu reads
        // drawerConfig; if parsing fails it stays null and only the built-in flags shape the menu.
        try {
            AppConfigParam p = AppConfigParam.NAV_DRAWER_CFG;
            if (config.hasParam(p)) {
                JSONObject drawer = config.getJson(p);
                this.drawerConfig = new DrawerConfig(drawer);
            }
        } catch (Exception ex) {
            logger.getLogger().log("[NaDrHa] createDrawer, " + ex);
        }

        configureMenu(navigationView, config, adService);
    }

    /**
     * Run an action only after current note is closed.
     * @param onClose action to run
     */
    private void runGuarded(Runnable onClose) {
        // At the root navigator the action runs immediately, without checking for unsaved edits.
        if(isNotRoot) {
            Fragment fragment = currentNoteFragment();

            // With unsaved text edits, a message dialog is kept in dialogFragment and the action
            // is dropped, not deferred; the user must select the item again.
            if (fragment instanceof TextNoteEditFragment && ((TextNoteEditFragment) fragment).hasUnsavedChanges()) {
                this.dialogFragment = CustomDialogFragment.showMessageWithDefaults(
                        activity,
                        activity.getString(R.string.warn_zero_root_node_delete),
                        CustomDialogFragment.ButtonConfig.OK, null);
                return;
            }

            // The note is closed before the action so the new screen does not open beside a stale
            // note.
            navigator.closeNote();
            onClose.run();
        } else {
            onClose.run();
        }
    }

    private Fragment currentNoteFragment() {
        // Without a note container at construction there is never a current note, so runGuarded
        // always proceeds.
        return hasNoteContainer ? activity.getSupportFragmentManager().findFragmentByTag("noteFragmentTag") : null;
    }

    public void dismissDialog() {
        // The reference is cleared after dismissing, so repeated calls are harmless and only a
        // dialog from runGuarded is dismissed.
        if(this.dialogFragment != null) {
            this.dialogFragment.dismiss();
            this.dialogFragment = null;
        }
    }
}
