/*
 * Dialog-style activity for editing the custom map URL setting, using the transparent theme
 * variant. It shows the stored URL. Go saves the edited text and returns RESULT_OK, while Close
 * returns RESULT_CANCELED without saving.
 */
package org.velrolia.meteor;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

public class CustomMapActivity extends BasicActivity {
    @BindView(R.id.message) TextView message;
    @BindView(R.id.header) TextView header;
    @BindView(R.id.url) TextView url;
    @BindView(R.id.go) AppCompatButton go;
    @BindView(R.id.close) AppCompatButton close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_map);
        // A touch outside finishes the activity without setResult, which leaves Android's default
        // RESULT_CANCELED.
        setFinishOnTouchOutside(true);
        ButterKnife.bind(this);
        // The cast assumes this setting is stored as a String.
        url.setText((String)getSetting(Setting.SETTING_CUSTOM_MAP));
    }

    @Override
    public Integer getActivityTheme() {
        return this.checkMeteorTheme().themeTransparent;
    }

    public void justAfterOnCreate() {
        return;
    }

    @OnClick(R.id.close)
    void close() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @OnClick(R.id.go)
    void go() {
        // Saved before finish, so a caller that sees RESULT_OK can read the new value.
        saveSetting(Setting.SETTING_CUSTOM_MAP, url.getText().toString());
        setResult(RESULT_OK);
        finish();
    }
}
