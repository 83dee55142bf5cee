package app.lock.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

/**
 * Asks for a recovery email and stores it under "email" in prefs "app". In the first-run flow
 * ("launchapp") it goes on to MainActivity.
 */
public class EmailSetupActivity extends BaseActivity {

    EditText mEmail;
    boolean mFirstLaunch = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_setup);
        init();
    }

    private void init() {
        mFirstLaunch = getIntent().getBooleanExtra("launchapp", false);
        mEmail = findViewById(R.id.email);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = mEmail.getText().toString().trim();
                // An empty address fails the pattern too.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    mEmail.setError(getString(R.string.invalid_email));
                    return;
                }
                getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("email", email).commit();
                if (mFirstLaunch) {
                    startActivity(new Intent(EmailSetupActivity.this, MainActivity.class));
                }
                finish();
            }
        });
    }
}
