/*
 * Builds a URL-encoded form from the typed login and password plus the package's id, code,
 * creation date and circle count. It posts the form on an AsyncTask while send waits for the
 * status. Callers open the screen with auth and read the outcome with result. Only an HTTP 200
 * sets SENT and closes the screen; empty fields, a failed post or any other status leave it open
 * with a toast.
 */
package com.qualadex.pipecounter.ui.server;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.qualadex.pipecounter.Helpers;
import com.qualadex.pipecounter.R;
import com.qualadex.pipecounter.datastorage.Package;
import com.qualadex.pipecounter.datastorage.TimestampConverter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;

/**
 * The КИС login screen: posts the package named by the MESSAGE extra, with the login and password
 * typed here, to the КИС address (R.string.kis_url) and hands back whether КИС took it.
 */
public class ServerLogin extends AppCompatActivity {
    /**
     * Extra key holding the package id, read from the caller's intent and again from this screen's
     * own intent.
     */
    private static final String MESSAGE = "com.qualadex.pipecounter.MESSAGE";
    private static final String SENT = "com.qualadex.pipecounter.SENT";

    /**
     * Starts the login screen for a result, for the package that the calling activity shows.
     */
    public static void auth(Activity activity) {
        Intent intent = new Intent(activity, ServerLogin.class);
        // A caller opened without the extra passes package id 0.
        intent.putExtra(MESSAGE, activity.getIntent().getIntExtra(MESSAGE, 0));
        // Request code 0. The outcome arrives in the caller's onActivityResult, where result can
        // read it.
        activity.startActivityForResult(intent, 0);
    }

    /**
     * True only when the returned data says that КИС took the package.
     */
    public static boolean result(Intent data) {
        // An intent without the SENT extra counts as not sent.
        return data.getBooleanExtra(SENT, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_login);

        final EditText login = findViewById(R.id.loginEditText);
        final EditText password = findViewById(R.id.passwordEditText);
        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(login.getText().toString(), password.getText().toString());
            }
        });
    }

    private void send(String login, String password) {
        // If either field is empty, only a toast appears: no request is made and no result is set.
        if (login.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Введите логин и пароль", Toast.LENGTH_LONG).show();
            return;
        }

        int packageId = getIntent().getIntExtra(MESSAGE, 0);
        Package pkg = Helpers.getPackage(packageId);
        // Each text value is URL-encoded, so a login "a b&c" goes out as "a+b%26c". The date is
        // the UTC text from TimestampConverter. count is the package's item total, giving for
        // example "&id=7&code=...&count=4" for a package with four circles.
        String form = "login=" + encode(login) + "&password=" + encode(password)
                + "&id=" + pkg.packageId + "&code=" + encode(pkg.code)
                + "&date=" + encode(TimestampConverter.dateToTimestamp(pkg.createDate))
                + "&count=" + Helpers.getPackageItems(packageId).size();

        Integer status = null;
        try {
            // get() makes send wait for doInBackground's status. An exception inside the task or
            // an interrupt leaves status null.
            status = new sendPackageAsync(getString(R.string.kis_url)).execute(form).get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (status == null) {
            Toast.makeText(this, "Нет связи с КИС", Toast.LENGTH_LONG).show();
        } else if (status != HttpURLConnection.HTTP_OK) {
            Toast.makeText(this, "КИС не принял запись: неверный логин или пароль", Toast.LENGTH_LONG).show();
        } else {
            Intent data = new Intent();
            // Only this branch sets a result. A screen left any other way returns the default
            // canceled result with no data.
            data.putExtra(SENT, true);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private static String encode(String value) {
        try {
            // null becomes an empty string; other values are percent-encoded as UTF-8, with spaces
            // written as '+'.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            // Every Java platform must support UTF-8, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Posts the form and returns the HTTP status, or null when КИС cannot be reached.
     */
    private static class sendPackageAsync extends AsyncTask<String, Void, Integer> {

        private String mUrl;

        sendPackageAsync(String url) {
            mUrl = url;
        }

        @Override
        protected Integer doInBackground(final String... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
                // Connecting and reading each give up after 10 000 ms, which lands in the
                // IOException branch and a null status.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(params[0].getBytes("UTF-8"));
                out.close();
                // Reading the status completes the request. A 4xx or 5xx status comes back as a
                // number rather than being thrown.
                int status = connection.getResponseCode();
                connection.disconnect();
                return status;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
