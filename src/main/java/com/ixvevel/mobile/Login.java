/*
 * Signs a new account in, starting from the typed server address. A click checks that address,
 * builds an OdooAuthenticationRepository for it, asks whether the server is enterprise and then
 * for its databases, and authenticates against the one database or the chosen one. When the
 * server's error names two-factor, the code field appears and the next click runs the code step
 * instead. The repository and checkedServerURL last between clicks, so a retry against the same
 * address can skip the lookup. On success the screen hands the user to onSignedIn, which
 * subclasses may override.
 */
package com.ixvevel.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.ixvevel.mobile.accounts.OdooAccountManager;
import com.ixvevel.mobile.accounts.OdooUser;
import com.ixvevel.mobile.core.OdooAppCompatActivity;
import com.ixvevel.mobile.core.repositories.OdooAuthenticationRepository;
import com.ixvevel.mobile.core.utils.UriKt;
import com.ixvevel.mobile.core.utils.VolleyErrorKt;
import com.ixvevel.mobile.directshare.SharingShortcutsManager;

import java.util.List;

/**
 * Signs a new account in: the server is checked, its database taken (or chosen when it has
 * several, or typed when it lists none), then the login and password, and the code of two-factor
 * authentication when the server asks for it.
 */
public class Login extends OdooAppCompatActivity implements View.OnClickListener {
    /**
     * Only this exact error message switches the screen into the code step; any other message is
     * shown as an error.
     */
    private static final String TWO_FACTOR_ERROR = "2FA error !";
    protected EditText edtServerURL, edtHttpCredentials, edtDatabase, edtUsername, edtPassword, edtTotp;
    protected TextView txtAccountName;
    private TextView txtError;
    private View btnLogin, progress;
    protected OdooAccountManager accountManager;
    protected OdooAuthenticationRepository repository;
    // the server address as typed when the repository was made for it
    private String checkedServerURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        accountManager = new OdooAccountManager(this);
        txtAccountName = findViewById(R.id.txtAccountName);
        edtServerURL = findViewById(R.id.edtServerURL);
        edtHttpCredentials = findViewById(R.id.edtHttpCredentials);
        edtDatabase = findViewById(R.id.edtDatabase);
        edtUsername = findViewById(R.id.edtUsername);
        edtPassword = findViewById(R.id.edtPassword);
        edtTotp = findViewById(R.id.edtTotp);
        txtError = findViewById(R.id.txtError);
        progress = findViewById(R.id.loginProgress);
        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        txtError.setText(null);
        // Once the code field is visible, every click only sends the code and checks no other
        // field; an empty code marks the field and sends nothing.
        if (isVisible(edtTotp)) {
            if (isFilled(edtTotp)) {
                signInWithTotp(text(edtTotp));
            }
            return;
        }
        // a hidden field counts as filled
        if (!(isFilled(edtServerURL) & isFilled(edtUsername) & isFilled(edtPassword)) || !isFilled(edtDatabase)) {
            // The single & above evaluates all three fields, so each empty one gets its mark in
            // one click. The database is checked only after those three pass.
            return;
        }
        // Reuse path: the database field is visible (the server listed none, or one was picked)
        // and the address is unchanged. For example, the server lists no databases, the user types
        // "prod" and clicks again, so authenticate("prod") runs with the existing repository.
        if (repository != null && isVisible(edtDatabase) && text(edtServerURL).equals(checkedServerURL)) {
            authenticate(text(edtDatabase));
            return;
        }
        // Null means the text cannot be read as a server address; no request is made.
        Uri serverUri = UriKt.extractServerUri(text(edtServerURL));
        if (serverUri == null) {
            edtServerURL.setError(getString(R.string.invalid_server_url));
            return;
        }
        String httpCredentials = text(edtHttpCredentials);
        // Recorded before the requests, so the reuse test above compares against the address this
        // repository was built for.
        checkedServerURL = text(edtServerURL);
        repository = new OdooAuthenticationRepository(this, serverUri,
                httpCredentials.isEmpty() ? null : httpCredentials);
        setBusy(true);
        // The isEnterprise answer is not used here; the database list is requested only after it
        // succeeds. Either failure reaches showError, which also clears the busy state.
        repository.isEnterprise(isEnterprise -> repository.getDatabases(this::onDatabases, this::showError),
                this::showError);
    }

    private void onDatabases(List<String> databases) {
        setBusy(false);
        // One database signs in straight away. None reveals the field so the user can type a name,
        // and the next click takes the reuse path. With several, the picked name is written into
        // the field and shown, so a retry reuses it.
        if (databases.size() == 1) {
            authenticate(databases.get(0));
        } else if (databases.isEmpty()) {
            edtDatabase.setVisibility(View.VISIBLE);
            edtDatabase.setError(getString(R.string.required_field));
        } else {
            String[] names = databases.toArray(new String[0]);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_choose_database)
                    .setItems(names, (dialog, which) -> {
                        edtDatabase.setText(names[which]);
                        edtDatabase.setVisibility(View.VISIBLE);
                        authenticate(names[which]);
                    })
                    .show();
        }
    }

    private void authenticate(String database) {
        setBusy(true);
        // On the two-factor error the repository is kept and the code field is shown; the next
        // click goes to signInWithTotp.
        repository.authenticate(text(edtUsername), text(edtPassword), database, this::signedIn, error -> {
            if (TWO_FACTOR_ERROR.equals(error.getMessage())) {
                setBusy(false);
                edtTotp.setVisibility(View.VISIBLE);
                edtTotp.setError(getString(R.string.totp_required));
            } else {
                showError(error);
            }
        });
    }

    private void signInWithTotp(String code) {
        setBusy(true);
        // Three chained requests: the CSRF token, then the code with that token gives a session
        // id, then authenticating with that session id gives the user. A failure at any step goes
        // to showError.
        repository.fetchTotpCsrfToken(csrfToken -> repository.authenticateTotp(code, csrfToken,
                sessionId -> repository.authenticate(sessionId, this::signedIn, this::showError),
                this::showError), this::showError);
    }

    private void signedIn(OdooUser user) {
        setBusy(false);
        onSignedIn(user);
    }

    /**
     * Stores the new account, makes it active and opens its web client.
     */
    protected void onSignedIn(OdooUser user) {
        // False means the account is already stored; the busy state was already cleared in
        // signedIn, so the screen stays usable.
        if (!accountManager.createAccount(user)) {
            txtError.setText(R.string.account_exists);
            return;
        }
        accountManager.makeActive(user);
        // Runs after the new account is made active.
        new SharingShortcutsManager().updateDirectShare(this);
        startActivity(new Intent(this, WebViewActivity.class));
        finish();
    }

    private void showError(VolleyError error) {
        setBusy(false);
        txtError.setText(VolleyErrorKt.humanReadableMessage(error, this));
    }

    private void setBusy(boolean busy) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(!busy);
    }

    private boolean isFilled(EditText field) {
        // Hidden fields count as filled; a visible one needs non-empty trimmed text, otherwise it
        // is marked and false is returned.
        if (!isVisible(field) || !TextUtils.isEmpty(text(field))) {
            return true;
        }
        field.setError(getString(R.string.required_field));
        return false;
    }

    private static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private static String text(EditText field) {
        // Trimmed, so text of only spaces counts as empty.
        return field.getText().toString().trim();
    }
}
