/*
 * Keeps the fixed ordered list of diagnostics report sections, places the log file under the app's
 * file storage, and joins rendered sections into one text. renderAll walks the given sections,
 * appending each one's output followed by a newline.
 */
package app.diagnostics;

import app.storage.file.ContextFileAccess;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class DiagnosticsLog {
    /**
     * renderAll emits sections in the iteration order of the collection it is given, so passing
     * this list sets the report's section order, from app info through the notes dump.
     */
    public static final List sections = Arrays.asList(
            DiagnosticsReport.ReportSections.appInfo,
            DiagnosticsReport.ReportSections.deviceInfo,
            DiagnosticsReport.ReportSections.storageSection,
            DiagnosticsReport.ReportSections.textNotes,
            DiagnosticsReport.ReportSections.notesMeta,
            DiagnosticsReport.ReportSections.categorySection,
            DiagnosticsReport.ReportSections.settingsInfo,
            DiagnosticsReport.ReportSections.adsInfo,
            DiagnosticsReport.ReportSections.appConfigInfo,
            DiagnosticsReport.ReportSections.notesDump);

    public static File logFile(Context context) {
        // The relative path is resolved by ContextFileAccess, so the file sits in a diagnostics
        // subfolder of whatever root that class uses.
        return new ContextFileAccess(context).fileFor("diagnostics/log.txt");
    }

    public static String renderAll(DiagnosticsReport.ReportContext rptCtx, Collection reports) {
        StringBuilder b = new StringBuilder();
        // A null collection yields an empty string; a section whose render throws is dropped with
        // no output line, while the rest are still written.
        if (reports != null) {
            for (DiagnosticsReport.ReportSection report : (Collection<DiagnosticsReport.ReportSection>) reports) {
                String section;
                try {
                    section = report.render(rptCtx);
                    b.append(section);
                    b.append("\n");
                } catch (Error e) {
                } catch (Exception e) {
                }
            }
        }
        return b.toString();
    }
}
