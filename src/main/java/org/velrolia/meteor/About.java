package org.velrolia.meteor;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.Calendar;

public class About extends BasicActivity {
    @Override
    public Integer getActivityTheme() {
        return checkMeteorTheme().themeBasic;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        ButterKnife.bind(this);

        // These defaults stay only if the package lookup throws NameNotFoundException, which is
        // swallowed.
        String vn = "1.0";
        int vc = 1;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            vn = packageInfo.versionName;
            vc = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        TextView versionVW = (TextView) findViewById(R.id.TextAboutVersion);
        // For example, version name 2.1 with code 7 gives the about_version label followed by "
        // 2.1 (build 7)".
        String vwText = getText(R.string.about_version) + " " + vn + " (build " + vc + ")";
        versionVW.setText(vwText);

        TextView aboutCopy;
        aboutCopy = (TextView) findViewById(R.id.aboutCopy);
        Calendar c = Calendar.getInstance();
        // The year is turned into a string and passed as the format argument of about_copy.
        aboutCopy.setText(getString(R.string.about_copy, "" + c.get(Calendar.YEAR)));
    }

    @OnClick(R.id.back)
    void back() { onBackPressed(); }
}
