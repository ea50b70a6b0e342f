package com.quanedex.notepat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ViewModelProvider;

import app.config.CompositeConfigSource;
import app.core.AppComponents;

import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.notes.checklist.Checklist;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Base of the Robolectric tests: each test runs in a new application, as a new process would, so
 * the process-wide service locator is forgotten after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's notes controller. */
    protected NoteRepository2 notes() {
        return AppComponents.getInstance(context()).getNotesController();
    }

    /** A note with this title and text, stored as a saved edit is. */
    protected TextNote storeNote(String title, String text) throws Exception {
        TextNote note = notes().createTextNote();
        note.setTitle(title);
        note.setText(text);
        notes().saveNote(note, true);
        return note;
    }

    /** A checklist note with these items, none ticked, stored as a saved edit is. */
    protected TextNote storeChecklist(String title, String... items) throws Exception {
        TextNote note = notes().createChecklistNote();
        note.setTitle(title);
        Checklist checklist = new Checklist();
        for (String item : items) checklist.insertItem(checklist.size(), item);
        note.setChecklist(checklist);
        notes().saveNote(note, true);
        return note;
    }

    /** The app's start: the launcher screen, created, started and resumed. */
    protected ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // the list, the drawer and the ads start once the stored web config is read
        ((CompositeConfigSource) AppComponents.getInstance(context()).getAdConfig()).storedConfigRead().blockingAwait();
        idle();
        return controller;
    }

    /** Measures and lays out a list on a tall phone screen, so that its rows exist. */
    protected static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** The row of the main note list showing this title, once laid out; null when none does. */
    protected static View row(RecyclerView list, String title) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.note_titleView);
            if (t != null && title.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The first view of this type in the tree under root (root included); null when none is. */
    protected static <T> T findView(View root, Class<T> type) {
        return type.cast(findView(root, type::isInstance));
    }

    /** The first view in the tree under root (root included) that matches; null when none does. */
    protected static View findView(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findView(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Appends the text of every visible text view under view, a line each. */
    protected static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The message of the dialog on screen. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses this button (DialogInterface.BUTTON_*) of the alert dialog on screen. */
    protected static void pressDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** The stored note of this title; null when none has it. */
    protected TextNote noteTitled(String title) throws Exception {
        for (String id : notes().getNoteIds()) {
            TextNote note = notes().getTextNote(id);
            if (title.equals(note.getTitle())) {
                return note;
            }
        }
        return null;
    }

    /** The app's start on a slow disk: io work waits until the launcher screen is created, started and resumed. */
    protected static MainActivity startMainOnASlowDisk() {
        CountDownLatch slowDisk = new CountDownLatch(1);
        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.from(task -> io.scheduleDirect(() -> {
            try {
                slowDisk.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            task.run();
        })));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
            return main;
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
            slowDisk.countDown();
        }
    }

    /** Runs what is queued on the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds (work on background threads included). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A restart of the process: the services are created anew on next use, the files stay. */
    protected static void restartProcess() {
        try {
            Field instance = AppComponents.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // the process-wide view model factory keeps the Application it was first given
            Field factory = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void forgetProcess() {
        restartProcess();
        try {
            // the view-model factory keeps the first Application it was given for the whole JVM: the
            // next test's view models would read that old application's preferences and services
            set(ViewModelProvider.AndroidViewModelFactory.class, null, "sInstance", null);
            // the remote config stand-in keeps its values (TestConfig's among them) for the JVM too
            set(com.google.firebase.remoteconfig.FirebaseRemoteConfig.class, null, "instance", null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // the night mode a theme set stays for the JVM; a new process starts without one
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        forgetStartup();
    }

    /**
     * The start-up provider's work is kept for the whole JVM: androidx-startup remembers what it
     * initialized, WorkManager its instance, and the process lifecycle counts the earlier tests'
     * activities (a later test's going to the background went unseen). A new process starts afresh.
     */
    private static void forgetStartup() {
        try {
            set(androidx.startup.AppInitializer.class, null, "sInstance", null);
            set(androidx.work.impl.WorkManagerImpl.class, null, "sDelegatedInstance", null);
            set(androidx.work.impl.WorkManagerImpl.class, null, "sDefaultInstance", null);
            androidx.lifecycle.ProcessLifecycleOwner owner =
                    (androidx.lifecycle.ProcessLifecycleOwner) androidx.lifecycle.ProcessLifecycleOwner.get();
            set(owner.getClass(), owner, "startedCounter", 0);
            set(owner.getClass(), owner, "resumedCounter", 0);
            set(owner.getClass(), owner, "pauseSent", true);
            set(owner.getClass(), owner, "stopSent", true);
            set(owner.getClass(), owner, "registry", new androidx.lifecycle.LifecycleRegistry(owner));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
