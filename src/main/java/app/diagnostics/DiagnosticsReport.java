/*
 * Builds a diagnostics report text from independent sections, each a Function that turns a
 * ReportContext into a String. ReportSection.render calls apply and turns any thrown Error or
 * Exception into its toString, so one broken section produces a message rather than stopping the
 * others. Sections read package, device, storage, preference, ad, config, category and note state
 * through AppComponents and Android APIs, and block on RxJava results where repositories return
 * them. The redact flag in the shared context decides whether note titles and HTML are stripped
 * from note-related output.
 */
package app.diagnostics;

import app.analytics.logging.NoteTextSanitizer;
import app.categories.CategoryItem;
import app.categories.CategoryRepository;
import app.config.CompositeConfigSource;
import app.config.ConfigSource;
import app.config.WebConfigSource;
import app.core.AppComponents;
import app.input.InputMethodHelper;
import app.notelist.NoteTransactions;
import app.notes.list.CategorySelection;
import app.support.AesUtil;
import app.support.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Spanned;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.biometric.BiometricManager;
import androidx.preference.PreferenceManager;

import com.quanedex.notepat.NotepatApplication;
import com.quanedex.notepat.R;
import com.quanedex.notepat.ads.AdService;
import com.quanedex.notepat.categories.NoteCategory;
import com.quanedex.notepat.notes.NoteIndex;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.storage.StorageException;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.quanedex.notepat.utils.functional.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.observables.GroupedObservable;

import logging.Logger2;

/**
 * Abstract with only static members and nested types, so it acts as a namespace for the sections
 * and their JSON helpers.
 */
public abstract class DiagnosticsReport {

    /**
     * One instance is passed unchanged to every section, so all sections of a report see the same
     * context and the same redact choice.
     */
    public static class ReportContext {
        private final NotepatApplication app;
        final Context context;
        // When set, note text is stripped from the report sections.
        private final boolean redact;

        public ReportContext(Context context, NotepatApplication notepatApplication, boolean redact) {
            this.context = context;
            this.app = notepatApplication;
            this.redact = redact;
        }

        public Context getContext() {
            return this.context;
        }
    }

    /**
     * The cast to String means an apply returning anything else ends as ClassCastException text in
     * the report, since the Exception branch catches it.
     */
    abstract static class ReportSection implements Function {
        // Failures of a section are rendered as their message instead of aborting the report.
        String render(ReportContext reportContext) {
            try {
                return (String) apply(reportContext);
            } catch (Error e) {
                return e.toString();
            } catch (Exception e) {
                return e.toString();
            }
        }
    }

    /**
     * Each section is a stateless shared singleton, so the same objects serve every report; all
     * state comes from the ReportContext argument.
     */
    abstract static class ReportSections {
        static final ReportSection storageSection = new ReportSection() {
            @Override // app.functions.ItemFunction
            public Object apply(Object reportContext) {
                return describe((ReportContext) reportContext);
            }

            public String describe(ReportContext reportContext) {
                // The parent of the files directory is the app's private data directory, so both
                // the space figures and the file list cover the whole app folder.
                File parentFile = reportContext.getContext().getFilesDir().getParentFile();
                // Integer division gives whole KiB rounded down, e.g. 1536 bytes becomes 1.
                long totalSpace = parentFile.getTotalSpace() / 1024;
                long usableSpace = parentFile.getUsableSpace() / 1024;
                long freeSpace = parentFile.getFreeSpace() / 1024;
                Collection<File> collectFiles = AppUtils.collectFiles(parentFile, true);
                StringBuilder sb = new StringBuilder();
                for (File file : collectFiles) {
                    // Each line is the modification time left-padded to 15 characters, the size in
                    // bytes padded to 8, then the absolute path.
                    sb.append(String.format("%-15s %-8s %s%n", AppUtils.formatTimestampMillis(file.lastModified()), Long.valueOf(file.length()), file.getAbsolutePath()));
                }
                // Values are printed in free/usable/total order to match the label, the reverse of
                // the order they are computed in.
                return String.format("Internal space (free/usable/total) (%d/%d/%d)%nFiles:\n%s", Long.valueOf(freeSpace), Long.valueOf(usableSpace), Long.valueOf(totalSpace), sb.toString());
            }
        };
        static final ReportSection deviceInfo = new ReportSection() {
            @Override // app.functions.ItemFunction
            public Object apply(Object reportContext) {
                return describe((ReportContext) reportContext);
            }

            public String describe(ReportContext reportContext) {
                // Two lines, device identity then base OS and release, with no trailing newline;
                // renderAll adds the separator.
                return String.format("Phone: %s %s %s %s", Build.MANUFACTURER, Build.MODEL, Build.BRAND, Build.PRODUCT) + "\n" + String.format("OS: %s %s", Build.VERSION.BASE_OS, Build.VERSION.RELEASE);
            }
        };
        static final ReportSection settingsInfo = new ReportSection() {
            @Override // app.functions.ItemFunction
            public Object apply(Object reportContext) {
                return describe((ReportContext) reportContext);
            }

            public String describe(ReportContext reportContext) {
                Context context = reportContext.getContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Strong biometrics or device credential.
                int biometricStatus = BiometricManager.from(context.getApplicationContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
                InputMethodHelper inputMethodHelper = AppComponents.getInstance(context).getInputMethodHelper();
                String inputMethod = inputMethodHelper.getInputMethod(context);
                String inputLanguage = inputMethodHelper.getInputLanguage(context);
                // WebView.getCurrentWebViewPackage exists only from API 26, so older devices
                // report "?".
                String webViewVersion = "?";
                if (Build.VERSION.SDK_INT >= 26) {
                    webViewVersion = WebView.getCurrentWebViewPackage().versionName;
                }
                // Preference defaults here (backup true, autocomplete off, last category off, keep
                // removed notes true, biometrics true, format toolbar off) are what the report
                // shows when a key was never written; chkFab comes from the ad config's
                // CHECKLIST_FAB value.
                return String.format("isTablet:%b, backupEnabled:%b, autocompleteDisabled:%b, openLastCat:%b, trashNotes:%b, biomtrcs:%b, bioPrmpt:%d, ime:%s, imeLang:%s, frmtTlbr:%b, webViVe:%s, chkFab:%d", Boolean.valueOf(AppUtils.isLargeScreen(context)), Boolean.valueOf(preferences.getBoolean(context.getString(R.string.pref_allow_backup_key), true)), Boolean.valueOf(preferences.getBoolean(context.getString(R.string.pref_disable_autocomplete_key), false)), Boolean.valueOf(preferences.getBoolean(context.getString(R.string.pref_open_last_opened_category_key), false)), Boolean.valueOf(preferences.getBoolean(context.getString(R.string.pref_sys_save_removed_notes_key), true)), Boolean.valueOf(preferences.getBoolean(context.getString(R.string.pref_sys_enable_biometrics_key), true)), Integer.valueOf(biometricStatus), inputMethod, inputLanguage, Boolean.valueOf(preferences.getBoolean(context.getString(R.string.pref_sys_format_topbar_key), false)), webViewVersion, Long.valueOf(AppComponents.getInstance(context).getAdConfig().getLong(AppConfigParam.CHECKLIST_FAB)));
            }
        };
        static final ReportSection adsInfo = new ReportSection() {
            @Override // app.functions.ItemFunction
            public Object apply(Object reportContext) {
                return describe((ReportContext) reportContext);
            }

            public String describe(ReportContext reportContext) {
                Context context = reportContext.getContext();
                AdService adService = AppComponents.getInstance(context).getAdService();
                // Remaining block times are in milliseconds; the ad network appears only as its
                // runtime class's simple name.
                long internalBlock = adService.getInternalBlockTimestamp().getRemainingMillis();
                long paidBlock = adService.getPaidBlockTimestamp().getRemainingMillis();
                boolean isAdBlockActive = adService.isAdBlockActive();
                String simpleName = adService.getAdNetwork().getClass().getSimpleName();
                boolean isAdsInitialized = adService.isAdsInitialized();
                boolean isNetworkReady = adService.isNetworkReady();
                boolean shouldShowInterstitial = adService.shouldShowInterstitial(context);
                ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
                boolean areAdsEnabled = adService.areAdsEnabled();
                // The consent status is printed as the raw integer from the consent SDK.
                return String.format("intBl:%d, pdBl:%d arAdBl:%b, adNt:%s, isIn:%b, canReq:%b, canSho:%b, cnsnt:%d, adsEnCfg:%b", Long.valueOf(internalBlock), Long.valueOf(paidBlock), Boolean.valueOf(isAdBlockActive), simpleName, Boolean.valueOf(isAdsInitialized), Boolean.valueOf(isNetworkReady), Boolean.valueOf(shouldShowInterstitial), Integer.valueOf(consentInformation.getConsentStatus()), Boolean.valueOf(areAdsEnabled));
            }
        };
        static final ReportSection appInfo = new ReportSection() {
            @Override // app.functions.ItemFunction
            public Object apply(Object reportContext) {
                return describe((ReportContext) reportContext);
            }

            public String describe(ReportContext reportContext) {
                ApplicationInfo findApplicationInfo = DiagnosticsReport.findApplicationInfo(reportContext.getContext());
                PackageInfo findPackageInfo = DiagnosticsReport.findPackageInfo(reportContext.getContext());
                // If either package lookup failed and returned null, the whole section is the
                // literal text "null".
                return (findApplicationInfo == null || findPackageInfo == null) ? "null" : String.format("App: %s %s\ninstalled: %s, updated: %s%nsourceDir:%s", findPackageInfo.versionName, Integer.valueOf(findPackageInfo.versionCode), AppUtils.formatTimestampMillis(findPackageInfo.firstInstallTime), AppUtils.formatTimestampMillis(findPackageInfo.lastUpdateTime), findApplicationInfo.sourceDir);
            }
        };
        static final ReportSection appConfigInfo = new ReportSection() {
            @Override // app.functions.ItemFunction
            public Object apply(Object reportContext) {
                return describe((ReportContext) reportContext);
            }

            public String describe(ReportContext reportContext) {
                String result;
                ConfigSource adConfig = AppComponents.getInstance(reportContext.getContext()).getAdConfig();
                boolean isComposite = adConfig instanceof CompositeConfigSource;
                // A composite config is expanded into its sources and a plain one is wrapped as a
                // one-element array, so the count in the header equals the number of JSON entries.
                int length = isComposite ? ((CompositeConfigSource) adConfig).getSources().length : 1;
                ConfigSource[] sources = isComposite ? ((CompositeConfigSource) adConfig).getSources() : new ConfigSource[]{adConfig};
                try {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < sources.length; i++) {
                        ConfigSource configSource = sources[i];
                        JSONObject json = AppConfigParam.toJson(configSource.getAll());
                        // The loop index is appended to the class name, e.g. "WebConfigSource0",
                        // so two sources of the same class stay distinguishable.
                        JSONObject entry = new JSONObject().put("class", configSource.getClass().getSimpleName() + i).put("params", json);
                        if (configSource instanceof WebConfigSource) {
                            entry.put("cfgId", ((WebConfigSource) configSource).getClientId());
                        }
                        array.put(entry);
                    }
                    // The whole array is encrypted with AesUtil before it is placed in the report,
                    // so the parameters are not readable in the report as plain JSON.
                    result = AesUtil.encryptAes(array.toString(), "ENCRYPTION_KEY");
                } catch (Exception e) {
                    // Any failure while building the JSON or encrypting replaces the payload with
                    // the exception text, while the source count is still printed.
                    result = e.toString();
                }
                return String.format("appConfig(%d):\n%s\n", Integer.valueOf(length), result);
            }
        };
        static final ReportSection textNotes = new TextNotesSection();
        static final ReportSection notesMeta = new ReportSection() {
            @Override // app.functions.ItemFunction
            public Object apply(Object reportContext) {
                return describe((ReportContext) reportContext);
            }

            public String describe(ReportContext reportContext) {
                NoteRepository2 notesController = AppComponents.getInstance(reportContext.context).getNotesController();
                try {
                    // Previews are always stripped; titles are stripped first only when redact is
                    // set.
                    String stripPreview = NoteTextSanitizer.stripPreview(reportContext.redact ? NoteTextSanitizer.stripTitle(notesController.loadNotesMetadata().getAll().toString()) : notesController.loadNotesMetadata().getAll().toString());
                    // blockingGet holds the calling thread until the storage returns its list;
                    // this index is printed under the trash heading.
                    NoteIndex noteIndex = (NoteIndex) notesController.getStorage().getNoteList().blockingGet();
                    return String.format("Notes meta:\n%s\nTrash meta:\n%s", stripPreview, NoteTextSanitizer.stripPreview(reportContext.redact ? NoteTextSanitizer.stripTitle(noteIndex.getAll().toString()) : noteIndex.getAll().toString()));
                } catch (Exception e) {
                    return e.toString();
                }
            }
        };
        static final ReportSection categorySection = new ReportSection() {
            @Override // app.functions.ItemFunction
            public Object apply(Object reportContext) {
                return describe((ReportContext) reportContext);
            }

            private String categoriesJson(CategoryRepository categoryRepository) {
                // Blocks until the repository emits the category list, then formats it as a braced
                // JSON object.
                return DiagnosticsReport.buildCategoriesJson((List) categoryRepository.getCategories().blockingGet());
            }

            private String categoryLinksJson(CategoryRepository categoryRepository) {
                // Only the first emission of the links stream is used; its list is flattened into
                // single items and collected back into one list before grouping.
                return DiagnosticsReport.buildCategoryLinksJson((List) categoryRepository.getCategoryLinks().firstElement().flattenAsObservable(obj -> (List) obj).toList().blockingGet());
            }

            public String describe(ReportContext reportContext) {
                CategoryRepository categoryRepository = AppComponents.getInstance(reportContext.getContext()).getCategoryRepository();
                // When the selection holds no category, "null" is printed as its name and the
                // uncategorized flag still shows.
                CategorySelection categorySelection = (CategorySelection) categoryRepository.getSelectedCategory().blockingGet();
                String categoriesJson = categoriesJson(categoryRepository);
                String categoryLinksJson = categoryLinksJson(categoryRepository);
                // The links text is wrapped in braces here because buildCategoryLinksJson returns
                // bare entries, unlike buildCategoriesJson, which adds its own.
                return String.format("selCat: %s\nshoUncat: %b\ncats:\n%s\ncatlinks:\n%s\n", categorySelection.getCategory() != null ? categorySelection.getCategory().name : "null", Boolean.valueOf(categorySelection.isUncategorized()), categoriesJson, "{" + categoryLinksJson + "}");
            }
        };
        static final ReportSection notesDump = new ReportSection() {
            @Override // app.functions.ItemFunction
            public Object apply(Object reportContext) {
                return describe((ReportContext) reportContext);
            }

            public String describe(ReportContext reportContext) {
                Logger2 dataCache = AppComponents.getInstance(reportContext.context).getDataCache();
                // With redact the cached content has its title removed and then its HTML stripped;
                // otherwise it is dumped unchanged.
                return reportContext.redact ? NoteTextSanitizer.stripHtml(NoteTextSanitizer.stripTitle(dataCache.getContent())) : dataCache.getContent();
            }
        };

        static class TextNotesSection extends ReportSection {
            private String describeNote(TextNote textNote) {
                // If toSpanned throws, the span count stays -1 and the color
                // "null", but the line is still written.
                int i = -1;
                String colorHex = "null";
                try {
                    Spanned spanned = textNote.toSpanned(null, null);
                    i = spanned.getSpans(0, spanned.length(), Object.class).length;
                    if (textNote.getColor() != null) {
                        // Integer.MIN_VALUE marks a note without color and prints as NO_COLOR;
                        // other colors print as uppercase hex, e.g. -65536 gives FFFF0000.
                        colorHex = textNote.getColor().intValue() == Integer.MIN_VALUE ? "NO_COLOR" : Integer.toHexString(textNote.getColor().intValue()).toUpperCase();
                    }
                } catch (Exception unused) {
                }
                // Text length and the other getters run outside the try, so their failures reach
                // describeNotes, which logs the note id with the error; a note with no checklist
                // prints an empty chklst value.
                return String.format("created:%s, edited:%s, size:%d, frmt:%d, #spans:%d, color:#%s, chklst:%s, id:%s", AppUtils.formatTimestamp(textNote.getCreationTime()), AppUtils.formatTimestamp(textNote.getLastEditTime()), Integer.valueOf(textNote.getText().length()), Integer.valueOf(textNote.getFormatInfoLength()), Integer.valueOf(i), colorHex, textNote.getChecklist() != null ? textNote.getChecklist().getProgress() : "", textNote.getId());
            }

            @Override // app.functions.ItemFunction
            public Object apply(Object reportContext) {
                return describeNotes((ReportContext) reportContext);
            }

            public String describeNotes(ReportContext reportContext) {
                NoteRepository2 notesController = AppComponents.getInstance(reportContext.context).getNotesController();
                NoteTransactions storage = notesController.getStorage();
                StringBuilder sb = new StringBuilder();
                // This count of trash entries is taken outside the try, so a failure here aborts
                // the section and render reports the exception instead.
                int size = ((Collection) storage.getAllNotes().blockingGet()).size();
                // Stays -1 in the output if reading the note ids or counting fails; the total
                // shown is countNotes, not the size of the id list.
                int i = -1;
                String notesList;
                try {
                    List noteIds = notesController.getNoteIds();
                    i = notesController.countNotes();
                    for (String noteId : (List<String>) noteIds) {
                        try {
                            sb.append(describeNote(notesController.getTextNote(noteId)));
                        } catch (Exception e) {
                            // A note that fails to load or describe becomes its id, the error and
                            // a newline, and the following append adds a blank line after it.
                            sb.append(noteId);
                            sb.append(", ");
                            sb.append(e);
                            sb.append("\n");
                        }
                        sb.append("\n");
                    }
                    sb.append("Trash:\n");
                    // Each trash id is loaded and described; onErrorReturn ends the stream at the
                    // first failure with one error line, so for ids a, b, c where b fails the list
                    // is a's line then b's error, and c is skipped.
                    notesList = sb.append((String) storage.getAllNotes()
                            .flattenAsObservable(obj -> (Collection) obj)
                            .flatMapSingle(obj -> storage.getNote((String) obj))
                            .map(obj -> describeNote((TextNote) obj))
                            .onErrorReturn(throwable -> AppUtils.describeError((Throwable) throwable))
                            .toList()
                            .map(obj -> TextUtils.join("\n", (List) obj))
                            .blockingGet()).toString();
                } catch (Exception e2) {
                    // A failure here discards everything appended so far, including the active
                    // notes, and only the exception text is printed.
                    notesList = e2.toString();
                }
                return String.format("TextNotes: total:%d (+ %d trashed), list:%n%s%n", Integer.valueOf(i), Integer.valueOf(size), notesList);
            }
        }
    }

    public static String buildCategoriesJson(List list) {
        // Each category becomes "id":"name", e.g. ids 1 and 2 named Work and Home give
        // {"1":"Work","2":"Home"}; an empty list gives {}; the name is inserted as is.
        return (String) Observable.fromIterable(list)
                .map(category -> String.format("\"%d\":\"%s\"", Long.valueOf(((NoteCategory) category).id), ((NoteCategory) category).name))
                .toList()
                .map(entries -> "{" + TextUtils.join(",", (List) entries) + "}")
                .timeout(5L, TimeUnit.SECONDS).blockingGet();
    }

    // Groups the category links by note and lists the category ids of each note.
    public static String buildCategoryLinksJson(List list) {
        // For links (n1, 3), (n1, 5), (n2, 3) the result is "n1":[3,5],"n2":[3] with no braces; an
        // empty list gives an empty string.
        return (String) Observable.fromIterable(list)
                .groupBy(item -> ((CategoryItem) item).label)
                .flatMapSingle(group -> ((GroupedObservable) group).reduce(new ArrayList(), (ids, item) -> {
                    ((ArrayList) ids).add(Long.valueOf(((CategoryItem) item).category.id));
                    return ids;
                }).map(ids -> String.format("\"%s\":[%s]", ((GroupedObservable) group).getKey(), TextUtils.join(",", (ArrayList) ids))))
                .toList()
                .map(entries -> TextUtils.join(",", (List) entries))
                .timeout(5L, TimeUnit.SECONDS).blockingGet();
    }

    private static ApplicationInfo findApplicationInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getApplicationContext().getPackageName();
        try {
            // Flags 0 request no extra data; any lookup failure, such as an unknown package,
            // returns null for the caller to handle.
            return packageManager.getApplicationInfo(packageName, 0);
        } catch (Exception unused) {
            return null;
        }
    }

    public static PackageInfo findPackageInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getApplicationContext().getPackageName();
        try {
            // Like findApplicationInfo, failures become null rather than an exception, which
            // appInfo turns into "null".
            return packageManager.getPackageInfo(packageName, 0);
        } catch (Exception unused) {
            return null;
        }
    }
}
