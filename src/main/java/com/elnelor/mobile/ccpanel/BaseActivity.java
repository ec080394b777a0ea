/*
 * Base activity that loads remote config and copies a promo-code list and two license flags from
 * it into shared preferences. onCreate opens the preference file and seeds a first-run flag, then
 * onStart fetches the config. Each successful fetch calls putDataInPreference, which parses the
 * JSON and picks initializePreferences or initializeEmptyPreference. The first-run flag is cleared
 * only after a successful fetch, so a failed first fetch takes the fetchAndActivate path again on
 * the next start. usefulLinksClicked separately shows a dialog of three tappable links.
 */
package com.elnelor.mobile.ccpanel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elnelor.mobile.ccpanel.model.PromoCode;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.util.HashSet;

public class BaseActivity extends AppCompatActivity {

    protected FirebaseRemoteConfig mFirebaseRemoteConfig;
    protected SharedPreferences preferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        preferences = getSharedPreferences(getString(R.string.promo_preference),0);
        // The flag is set to true only when absent, so the false written after the first
        // successful fetch is not reset by a later onCreate.
        if(!preferences.contains(getString(R.string.first_run))){
            preferences.edit().putBoolean(getString(R.string.first_run),true).apply();
        }

        // The returned instance is not kept; the call is made only for what getInstance does with
        // the application context.
        Store2Manager.getInstance(getApplicationContext());

    }

    @Override
    protected void onStart() {
        super.onStart();
        // On first run the remote config is fetched and activated at once; afterwards it is refetched without caching
        if(preferences.getBoolean(getString(R.string.first_run),false) == true) {
            mFirebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            putDataInPreference();
                            // This runs only inside the success branch, so every start repeats the
                            // first-run path until one fetch succeeds.
                            preferences.edit().putBoolean(getString(R.string.first_run), false).apply();
                        }
                    });
        }else {
            mFirebaseRemoteConfig.fetch(0)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activate();
                            putDataInPreference();
                        }

                    });

        }
    }

    protected void putDataInPreference(){
        // Reads the license promo value as a JSON string and maps it onto PromoCode with Gson; an
        // empty code list selects the empty branch below.
        String dataInJson = mFirebaseRemoteConfig.getString(getString(R.string.license_promo));
        Gson gson = new Gson();
        PromoCode promoCode = gson.fromJson(dataInJson,PromoCode.class);
        preferences = getSharedPreferences(getString(R.string.promo_preference),0);
        if(promoCode.getPromoCode().size()>0) {
            initializePreferences(promoCode);
        }else{
            initializeEmptyPreference();
        }
    }

    protected void initializePreferences(PromoCode promoCode){
        // Copied into a HashSet because putStringSet takes a Set; duplicate codes collapse into
        // one entry.
        HashSet<String> set = new HashSet<>(promoCode.getPromoCode());
        // Each value goes through its own edit and apply, so the three writes are saved as
        // separate asynchronous commits rather than one batch.
        preferences.edit().putStringSet(getString(R.string.promo_code), set).apply();
        preferences.edit().putBoolean(getString(R.string.lq_license),promoCode.getLQLicense()).apply();
        preferences.edit().putBoolean(getString(R.string.ehx_license),promoCode.getEHXLicense()).apply();
    }

    /**
     * Writes the same three keys as initializePreferences, with an empty set and both flags false,
     * so readers still find defined values when the config lists no codes.
     */
    protected void initializeEmptyPreference(){
        preferences.edit().putStringSet(getString(R.string.promo_code),new HashSet<>()).apply();
        preferences.edit().putBoolean(getString(R.string.lq_license),false).apply();
        preferences.edit().putBoolean(getString(R.string.ehx_license),false).apply();
    }

    public void usefulLinksClicked() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // linkCount must not exceed the lengths of labels and urls, since the loop indexes both
        // arrays with i.
        int linkCount = 3;
        String labels[] = new String[]{"Privacy Statement","Terms of Service","Knowledge Center"};
        String urls[] = new String[]{"https://www.vendor.example/privacy/",
                "https://www.vendor.example/terms-of-service/",
                "https://www.vendor.example/knowledge-center/"};

        LinearLayout linearLayout=new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        for (int i=0; i<linkCount; i++) {

            TextView textView = new TextView(this);
            textView.setText(labels[i]);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTextSize(16);
            textView.setTextColor(Color.rgb(47,103,173));
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // setPadding takes raw pixels, so each link gets 70 pixels of space above it.
            textView.setPadding(0, 70, 0, 0);

            // Copied into a final local so the anonymous listener captures this iteration's URL.
            final String link = urls[i];
            textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(intent);
                }
            });
            linearLayout.addView(textView);

        }

        builder.setView(linearLayout);

        // The OK handler is empty because a positive button dismisses the dialog by itself.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
