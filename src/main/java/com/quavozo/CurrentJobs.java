/*
 * Turns each job XML element into a Job with an HTML summary and optional contact or lookup
 * details, then shows a per-job menu built from whichever details are present. `constructJob`
 * fills the Job fields, and `onJobClick` reads them to decide which menu entries exist. Choosing
 * an entry opens maps, the dialer or email, or starts a `GetAdditionalInfoTask`. That task
 * requests extra information from the server and shows the returned HTML in a dialog.
 */
package com.quavozo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CurrentJobs extends JobsActivity {
    public static Spanned CloseMenuOp = Html.fromHtml("<b>Close Menu</b>");
    public static String DirectionsOp = "Directions";

    /**
     * Rebuilt on every job click so the dialog listener can map the tapped index back to the exact
     * entry object that was added.
     */
    public CharSequence[] jobOps;

    @Override
    public String pageName() { return "current_jobs"; }

    @Override
    public String noJobsInstructions() {
        return "No scheduled jobs that haven't already taken place.";
    }

    @Override
    public String jobsInstructions() {
        return "Click on a job for additional information";
    }

    @Override
    public String activityTitle() {
        return "Scheduled Jobs";
    }

    @Override
    public Job constructJob(Element jobElement) {
        // The tags read below through `item(0)` without a length check must be present in every
        // job element; the later ones guarded by `getLength()` are optional and leave their Job
        // field null when absent.
        Job job = super.constructJob(jobElement);

        String employee = jobElement.getElementsByTagName("employee").item(0).getTextContent();
        String position = jobElement.getElementsByTagName("position").item(0).getTextContent();
        String site = jobElement.getElementsByTagName("site").item(0).getTextContent();
        String description = jobElement.getElementsByTagName("description").item(0).getTextContent();

        String employeeTitle = jobElement.getElementsByTagName("employee_title").item(0).getTextContent();
        String positionTitle = jobElement.getElementsByTagName("position_title").item(0).getTextContent();
        String siteTitle = jobElement.getElementsByTagName("site_title").item(0).getTextContent();

        job.siTitle = jobElement.getElementsByTagName("si_title").item(0).getTextContent();
        job.isTitle = jobElement.getElementsByTagName("is_title").item(0).getTextContent();

        // These prefixed strings are stored once on the job because the menu later matches entries
        // by object identity, not by text.
        job.emailEmployeeTitle = "Email " + employeeTitle;
        job.callJobSiteTitle = "Call Job " + siteTitle;

        String district = null;
        if (jobElement.getElementsByTagName("district").getLength() > 0) {
            district = jobElement.getElementsByTagName("district").item(0).getTextContent();
        }

        // Builds the summary as HTML, for example "When: ...", then an optional "District: ..."
        // line, then site, position, employee and job ID lines, each label in bold.
        String describeJob = "<b>When:</b> " + description + "<br>";

        if (district != null) {
            describeJob += "<b>District:</b> " + district + "<br>";
        }

        describeJob +=
            "<b>" + siteTitle + ":</b> " + site + "<br>" +
            "<b>" + positionTitle + ":</b> " + position + "<br>" +
            "<b>" + employeeTitle + ":</b> " + employee + "<br>" +
            "<b>Job ID:</b> " + job.jobId;

        // Without an `sa_type` tag the summary gains a line with the `si` and `is` values
        // separated by non-breaking spaces. With one, it gains the bold `extra_msg` text only if
        // that tag exists; otherwise it gets nothing extra.
        if (jobElement.getElementsByTagName("sa_type").getLength() == 0) {
            describeJob += "<br>" +
                "<b>SI:</b> " + jobElement.getElementsByTagName("si").item(0).getTextContent() + "&nbsp;" +
                "&nbsp;&nbsp;&nbsp;<b>IS: </b> " + jobElement.getElementsByTagName("is").item(0).getTextContent();
        } else if (jobElement.getElementsByTagName("extra_msg").getLength() > 0) {
            describeJob += "<br>" +
                    "<b>" + jobElement.getElementsByTagName("extra_msg").item(0).getTextContent() + "</b>";
        }

        job.jobSpanned = Html.fromHtml(describeJob);

        // Only the presence of `has_si` matters; its text is ignored.
        job.hasSi = (jobElement.getElementsByTagName("has_si").getLength() > 0);

        if (jobElement.getElementsByTagName("is_query").getLength() > 0) {
            job.isQuery = jobElement.getElementsByTagName("is_query").item(0).getTextContent();
        }

        if (jobElement.getElementsByTagName("query_id").getLength() > 0) {
            job.queryId = jobElement.getElementsByTagName("query_id").item(0).getTextContent();
        }

        if (jobElement.getElementsByTagName("daddr").getLength() > 0) {
            job.daddr = jobElement.getElementsByTagName("daddr").item(0).getTextContent();
        }

        if (jobElement.getElementsByTagName("employee_email").getLength() > 0) {
            job.employeeEmail = jobElement.getElementsByTagName("employee_email").item(0).getTextContent();
        }

        if (jobElement.getElementsByTagName("site_phone_number").getLength() > 0) {
            job.sitePhoneNumber = jobElement.getElementsByTagName("site_phone_number").item(0).getTextContent();
        }

        return job;
    }

    @Override
    public void onJobClick(Job job) {
        selectedJob = job;

        // Capacity six covers the five optional entries plus the close entry.
        ArrayList<CharSequence> operations = new ArrayList<>(6);

        if (job.hasSi) {
            operations.add(job.siTitle);
        }
        if (job.isQuery != null) {
            operations.add(job.isTitle);
        }
        if (job.daddr != null) {
            operations.add(DirectionsOp);
        }
        if (job.sitePhoneNumber != null) {
            operations.add(job.callJobSiteTitle);
        }
        if (job.employeeEmail != null) {
            operations.add(job.emailEmployeeTitle);
        }

        // Close is not counted here, so a job with no optional details gets a toast instead of a
        // menu holding only "Close Menu".
        if (operations.size() == 0) {
            EasyToast.s(this, "No additional information for this job");
            return;
        }

        operations.add(CloseMenuOp);

        jobOps = operations.toArray(new CharSequence[operations.size()]);

        AlertDialog.Builder jobMenu = new AlertDialog.Builder(this);
        jobMenu.setItems(jobOps, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Entries are compared with `==` against the same objects that were added above,
                // so the Directions entry matches the shared static string and the others match
                // this job's stored titles. Close Menu matches no branch and simply lets the
                // dialog dismiss.
                CharSequence spanned = jobOps[which];

                if (spanned == DirectionsOp) {
                    String mapsWebUrl = "https://maps.google.com";

                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(mapsWebUrl).buildUpon()
                                    .appendQueryParameter("f", "d")
                                    .appendQueryParameter("daddr", selectedJob.daddr).build());

                    // When the maps package is installed, the intent is pinned to that app's
                    // activity; otherwise any handler for the web URL may open it.
                    if (packageExists("com.google.android.apps.maps")) {
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    }

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        String mapsUrl;

                        if (packageExists("com.google.android.apps.maps")) {
                            mapsUrl = "geo:0,0";
                        } else {
                            mapsUrl = mapsWebUrl;
                        }

                        Uri uri = Uri.parse(mapsUrl).buildUpon()
                                .appendQueryParameter("q", selectedJob.daddr).build();

                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        safeStartActivity(intent);
                    }
                } else if (spanned == selectedJob.isTitle) {
                    // The IS lookup always sends the job's `is_query`, which is non-null here
                    // because the IS entry is only offered when `isQuery` is set.
                    Map<String, String> params = new HashMap<>();
                    params.put("job_id", selectedJob.jobId);
                    params.put("sa_id", selectedJob.saId);
                    params.put("is_query", selectedJob.isQuery);

                    // The entry's text becomes the title of the result dialog, and "is" is passed
                    // as the request name to `ServerRequestTask`.
                    inProgressRequest = new GetAdditionalInfoTask(
                        spanned.toString(), "is", params
                    ).execute();
                } else if (spanned == selectedJob.siTitle) {
                    Map<String, String> params = new HashMap<>();
                    params.put("job_id", selectedJob.jobId);
                    params.put("sa_id", selectedJob.saId);

                    // `query_id` is optional for the SI lookup and is omitted from the parameters
                    // when the job has none.
                    if (selectedJob.queryId != null) {
                        params.put("query_id", selectedJob.queryId);
                    }

                    inProgressRequest = new GetAdditionalInfoTask(
                        spanned.toString(), "si", params
                    ).execute();
                } else if (spanned == selectedJob.callJobSiteTitle) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + selectedJob.sitePhoneNumber));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    safeStartActivity(intent);
                } else if (spanned == selectedJob.emailEmployeeTitle) {
                    Intent email = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + selectedJob.employeeEmail));
                    email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    safeStartActivity(email);
                }
            }
        });
        jobMenu.show();
    }

    /**
     * Server request for the SI/IS details. It keeps the menu title so the result dialog can reuse
     * it.
     */
    protected class GetAdditionalInfoTask extends ServerRequestTask {
        public String title;

        public GetAdditionalInfoTask(String title, String req, Map<String, String> data) {
            super(CurrentJobs.this, req, data, "Loading...");
            this.title = title;
        }

        @Override
        protected void onPreExecute() {
            showPd(pdMessage);
        }

        @Override
        protected void onError(VolleyError error) {
            // An authorization failure goes to `access_denied` and skips the `dismissPd` call made
            // for other errors.
            if (error instanceof AuthFailureError) {
                CurrentJobs.this.access_denied();
            } else {
                EasyToast.l(context, Server.reqErrorMsg(error));
                dismissPd();
            }
        }

        @Override
        protected void onSuccess(Document doc) {
            Log.d("getdoc", "success retreiving document!");

            // An `error` tag in the response takes precedence and its text is toasted. Otherwise
            // `info_html` is rendered in a dialog. A response with neither tag gets the generic
            // message from `Server.reqErrorMsg(null)`.
            if (doc.getElementsByTagName("error").getLength() > 0) {
                EasyToast.l(context, doc.getElementsByTagName("error").item(0).getTextContent());
            } else if (doc.getElementsByTagName("info_html").getLength() > 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                alert.setTitle(title)
                    .setMessage(Html.fromHtml(doc.getElementsByTagName("info_html").item(0).getTextContent()))
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {  dialog.cancel(); }
                    });

                alert.show();
            } else {
                EasyToast.l(context, Server.reqErrorMsg(null));
            }

            // Runs after each of the three branches, so the progress dialog closes whatever the
            // response held.
            dismissPd();
        }
    }
}
