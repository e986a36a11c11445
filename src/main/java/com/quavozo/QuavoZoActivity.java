/*
 * Chooses on every resume between the login form and the three-row menu, judged only by whether a
 * server_token preference exists. Logging in sends the email, a new salt and the salted password
 * digest as a "login" ServerRequestTask. A reply holding server_token stores it, clears the
 * password field, switches to the menu and asks Server to set up sending the push key. A reply
 * with an error element, or a failed request, is shown as a toast instead. logoutPrefs undoes the
 * login, so the next showLoginOrMenu brings the form back.
 */
package com.quavozo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The launcher: a login form without a stored server_token, else the main menu.
 */
public class QuavoZoActivity extends MyListActivity {
    /**
     * onListItemClick depends on this order: rows 0 and 1 open the job screens, and any other row
     * opens settings.
     */
    protected static final String[] MENU = {"Available Jobs", "Scheduled Jobs", "Settings"};
    protected View loginForm;
    protected EditText email, password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewAndTitle(R.layout.main, "QuavoZo");
        setListAdapter(new ArrayAdapter<String>(this, R.layout.job, MENU));
        loginForm = findViewById(R.id.loginForm);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This check runs on every resume, not only on create, so coming back after a logout
        // elsewhere shows the form again.
        showLoginOrMenu();
    }

    protected void showLoginOrMenu() {
        // Only the key's presence counts, so any stored value, even an empty one, shows the menu.
        boolean loggedIn = EasyPrefs.prefs(this).contains("server_token");
        loginForm.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        getListView().setVisibility(loggedIn ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (position == 0) {
            availableJobsClick(v);
        } else if (position == 1) {
            currentJobsClick(v);
        } else {
            startActivity(new Intent(this, AppSettings.class));
        }
    }

    /**
     * Sends the salted digest, so the password itself never leaves the phone.
     */
    public void loginClick(View view) {
        String emailText = email.getText().toString().trim();
        String passwordText = password.getText().toString();
        // The email is trimmed and the password is not, so an email of only spaces is refused
        // while spaces inside a password are kept.
        if (emailText.length() == 0 || passwordText.length() == 0) {
            EasyToast.l(this, "Please enter your email and password.");
            return;
        }
        String salt = Digest.gen_salt();
        Map<String, String> vars = new HashMap<String, String>();
        vars.put("email", emailText);
        vars.put("salt", salt);
        vars.put("password", Digest.digest(passwordText, salt));
        inProgressRequest = new LoginTask(vars).execute();
    }

    protected class LoginTask extends ServerRequestTask {
        public LoginTask(Map<String, String> vars) {
            super(QuavoZoActivity.this, "login", vars, "Logging in...");
        }

        @Override
        protected void onPreExecute() {
            showPd(pdMessage);
        }

        @Override
        protected void onSuccess(Document xml) {
            dismissPd();
            // The token is checked before error, so a reply carrying both still logs in.
            NodeList token = xml.getElementsByTagName("server_token");
            NodeList error = xml.getElementsByTagName("error");
            if (token.getLength() > 0) {
                // commit writes synchronously, so the showLoginOrMenu call two lines down already
                // sees the token.
                EasyPrefs.editor(context).putString("server_token", token.item(0).getTextContent()).commit();
                password.setText("");
                showLoginOrMenu();
                // This runs after the token is saved; AppTest expects pending job 1 afterwards
                // when a reg_key is stored.
                Server.setupImmediateRK2SIfNecessary(context);
            } else if (error.getLength() > 0) {
                EasyToast.l(context, error.item(0).getTextContent());
            } else {
                // With neither element present, the reply is reported like a failed request that
                // has no VolleyError.
                EasyToast.l(context, Server.reqErrorMsg(null));
            }
        }

        @Override
        protected void onError(VolleyError error) {
            dismissPd();
            EasyToast.l(context, Server.reqErrorMsg(error));
        }
    }

    /**
     * Forgets the login. servers_reg_key_version goes too, so the push key is sent again after the
     * next login. fromScreen is true when a screen tells the user itself, false from the push
     * service, which posts a notification.
     */
    public static void logoutPrefs(Context context, String reason, boolean fromScreen) {
        // reason and fromScreen only change the log text; the preferences are cleared the same way
        // in both cases.
        Log.w("SA_Logout", "logging out: " + reason + (fromScreen ? " (screen)" : " (push)"));
        EasyPrefs.editor(context).remove("server_token").remove("servers_reg_key_version").commit();
    }
}
