/*
 * Robolectric tests of the available and scheduled job screens, opened from the main menu against
 * the test server. The helpers open a screen by menu row and wait until its pd is null, read all
 * rows at once from jobSpanneds, and press buttons on the latest AlertDialog. Each test sets up
 * the server's bookedBy and tokens data first. It then checks the screen together with what the
 * server recorded, such as bookings, rejections and the requested pages, so each test covers both
 * the request sent and the reply shown.
 */
package com.quavozo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import javax.xml.parsers.DocumentBuilderFactory;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class JobScreensTest extends ServerTest {
    /** Opens a list screen from the main menu and waits for its list. */
    private <T extends JobsActivity> T list(int item) throws Exception {
        // item is a main menu row: 0 opens AvailableJobs and 1 opens CurrentJobs.
        T screen = fromMenu(item);
        await(() -> screen.pd == null);
        return screen;
    }

    private static String rows(JobsActivity screen) {
        // Joining all rows into one string lets a single contains check any row.
        return screen.jobSpanneds.toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void press(JobsActivity screen, int button) throws Exception {
        dialog().getButton(button).performClick();
        // A dialog button can start a request, so this waits for it like list does.
        await(() -> screen.pd == null);
    }

    @Test
    public void availableJobsListsServerJobs() throws Exception {
        loggedIn("pat@example.com");
        AvailableJobs screen = list(0);
        assertEquals("Available Jobs", ((android.widget.TextView) screen.findViewById(R.id.window_title_text)).getText());
        assertEquals("Click on a job to book it", screen.instructions.getText().toString());
        // For this user the server offers jobs 101 and 102; the flag texts below come from that
        // data.
        assertEquals(2, screen.lv.getCount());
        assertTrue(rows(screen).contains("School: North Elementary"));
        assertTrue(rows(screen).contains("Half day pay for the morning"));
        assertTrue(rows(screen).contains("Conflicts With Scheduled Jobs"));
        assertTrue(rows(screen).contains("Doesn't Meet Your Filters"));
    }

    @Test
    public void noJobsAndOverallError() throws Exception {
        loggedIn("pat@example.com");
        // With both jobs booked by someone else, pat's list is empty and shows the empty text;
        // sam's own request then gets an overall error.
        server.bookedBy.put("101", "sam@example.com");
        server.bookedBy.put("102", "sam@example.com");
        assertEquals("No jobs available at this time.", list(0).instructions.getText().toString());
        loggedIn("sam@example.com");
        AvailableJobs screen = list(0);
        // Only the start is checked, because the overall error message goes on past this sentence.
        assertTrue(screen.instructions.getText().toString().startsWith("Your account is on hold."));
        assertEquals(0, screen.lv.getCount());
    }

    @Test
    public void bookJobShowsResultWithRateThisAppAndRefreshedList() throws Exception {
        loggedIn("pat@example.com");
        AvailableJobs screen = list(0);
        shadowOf(screen.lv).performItemClick(0);
        assertEquals("Book this job?", shadowOf(dialog()).getTitle());
        // The positive button books the job; the server then records pat for 101, and the list
        // reloads without it.
        press(screen, DialogInterface.BUTTON_POSITIVE);
        assertEquals("pat@example.com", server.bookedBy.get("101"));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("You are booked for North Elementary"));
        // The result dialog's negative button is labelled for rating the app, not for cancelling.
        assertEquals("Rate This App", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals(1, screen.lv.getCount());
        assertFalse(rows(screen).contains("North Elementary"));
    }

    @Test
    public void rejectJobSendsRejectAndDropsIt() throws Exception {
        loggedIn("pat@example.com");
        AvailableJobs screen = list(0);
        shadowOf(screen.lv).performItemClick(0);
        // The neutral button sends the reject; the toast names the job id, and the job leaves the
        // list.
        press(screen, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(server.rejected.contains("pat@example.com 101"));
        assertEquals("Job 101 rejected.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, screen.lv.getCount());
        shadowOf(screen.lv).performItemClick(0);
        assertEquals("Yes", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // The remaining job cannot be rejected, so its dialog hides the neutral button and labels
        // the positive one Yes.
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void scheduledJobsListed() throws Exception {
        loggedIn("pat@example.com");
        CurrentJobs screen = list(1);
        assertEquals("Click on a job for additional information", screen.instructions.getText().toString());
        assertEquals(1, screen.lv.getCount());
        assertTrue(rows(screen).contains("School: East Middle"));
        assertTrue(rows(screen).contains("Bring a lunch"));
    }

    @Test
    public void jobMenuFetchesInfoAndStartsIntents() throws Exception {
        loggedIn("pat@example.com");
        // Booking both jobs for pat adds two rows to the scheduled job; row 0 offers every menu
        // item, row 1 only an information sheet, and row 2 has no menu.
        server.bookedBy.put("101", "pat@example.com");
        server.bookedBy.put("102", "pat@example.com");
        CurrentJobs screen = list(1);
        shadowOf(screen.lv).performItemClick(0);
        assertEquals("[Special Instructions, Directions, Call Job School, Email Teacher, Close Menu]",
                java.util.Arrays.toString(screen.jobOps));
        // Special Instructions fetches text from the server, so the test must wait for pd before
        // reading the dialog.
        shadowOf(dialog()).clickOnItem(0);
        await(() -> screen.pd == null);
        assertEquals("Special Instructions", shadowOf(dialog()).getTitle());
        assertEquals("Bring the lesson plans from the office.", shadowOf(dialog()).getMessage().toString());
        // Each expected URI carries the job's escaped address, phone number or email from the
        // server data.
        String[] started = {"https://maps.google.com?f=d&daddr=12%20Birch%20Road%2C%20Lakeside", "tel:5550100", "mailto:ralvarez@example.com"};
        for (int i = 0; i < 3; i++) {
            shadowOf(screen.lv).performItemClick(0);
            // i + 1 skips Special Instructions, because that item opens a dialog rather than
            // starting an intent.
            shadowOf(dialog()).clickOnItem(i + 1);
            assertEquals(started[i], nextStarted().getData().toString());
        }
        shadowOf(screen.lv).performItemClick(1);
        shadowOf(dialog()).clickOnItem(0);
        await(() -> screen.pd == null);
        assertEquals("Information Sheet", shadowOf(dialog()).getTitle());
        assertEquals("[Information Sheet, Close Menu]", java.util.Arrays.toString(screen.jobOps));
        shadowOf(screen.lv).performItemClick(2);
        assertEquals("No additional information for this job", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedTokenLogsOutToLoginScreen() throws Exception {
        loggedIn("pat@example.com");
        // With no tokens known to the server, the stored token is refused.
        server.tokens.clear();
        AvailableJobs screen = list(0);
        assertFalse(EasyPrefs.prefs(app).contains("server_token"));
        assertEquals("Access denied! Please log in again.", ShadowToast.getTextOfLatestToast());
        // A refused token logs out, toasts, starts the login screen and finishes the list screen.
        assertEquals(QuavoZoActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void navBarMovesBetweenScreensAndRefreshReloads() throws Exception {
        loggedIn("pat@example.com");
        CurrentJobs screen = list(1);
        screen.findViewById(R.id.availableJobsButton).performClick();
        assertEquals(AvailableJobs.class.getName(), nextStarted().getComponent().getClassName());
        screen.findViewById(R.id.mainMenuButton).performClick();
        assertEquals(QuavoZoActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The page count is saved here, so only the two reloads below are counted.
        int asked = server.pages.size();
        server.bookedBy.put("101", "pat@example.com");
        // The button for the screen already shown reloads it in place and starts no activity; with
        // 101 now booked the list has two rows.
        screen.findViewById(R.id.currentJobsButton).performClick();
        await(() -> screen.pd == null);
        assertNull(nextStarted());
        assertEquals(2, screen.lv.getCount());
        screen.findViewById(R.id.refreshButton).performClick();
        await(() -> screen.pd == null);
        // The in-place reload and the refresh each add one request.
        assertEquals(asked + 2, server.pages.size());
    }

    /** fillJobInfo: the result first, then overall_error stops, else the jobs, then the errors. */
    @Test
    public void fillJobInfoOrder() throws Exception {
        loggedIn("pat@example.com");
        AvailableJobs screen = list(0);
        // Done is toasted and Stop fills the instructions; the job element after overall_error is
        // never read, so jobs stays empty.
        screen.fillJobInfo(xml("<r><result>Done</result><overall_error>Stop</overall_error><job/><error>E</error></r>"));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertEquals("Stop", screen.instructions.getText().toString());
        assertTrue(screen.jobs.isEmpty());
        screen.fillJobInfo(xml("<r><error>A</error><error>B</error></r>"));
        // Several error elements are joined with newlines into one toast, and with no jobs the
        // empty text shows.
        assertEquals("A\nB", ShadowToast.getTextOfLatestToast().toString());
        assertEquals("No jobs available at this time.", screen.instructions.getText().toString());
    }

    private static org.w3c.dom.Document xml(String s) throws Exception {
        // The test XML is plain ASCII, so the platform's default charset in getBytes cannot change
        // it.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(s.getBytes()));
    }
}
