package com.braderel.playerlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Terms of use shown on a first start: the e-mail (required), birthday, zip code and sex are stored
 * in VogoTSharedPref, the user is POSTed, and the player opens with the extras this was given.
 */
public class CGUActivity extends Activity {

    private static final String LOG_TAG = CGUActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.cgu_title);
        setContentView(R.layout.cgu);

        findViewById(R.id.cgu_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccept();
            }
        });
    }

    private String getField(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void onAccept() {
        String email = getField(R.id.cgu_email);
        if (!ToolKit.isValidEmail(email)) {
            ToolKit.BasicError(getString(R.string.cgu_title), getString(R.string.cgu_invalid_email), this);
            return;
        }

        SharedPreferences.Editor editor = getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE).edit();
        editor.putString("email", email);
        editor.putString("birthday", getField(R.id.cgu_birthday));
        editor.putString("zipcode", getField(R.id.cgu_zipcode));
        editor.putString("sex", getField(R.id.cgu_sex));
        editor.commit();

        // On a reply with "data", "datasuccess" is stored; otherwise MainPlayer posts again later.
        Log.d(LOG_TAG, "Register user to remote");
        ToolKit.postJSONAsync("https://events.stream-host.example/user",
                new JSONObject(ToolKit.getUserParams(this)), this);

        Intent intent = new Intent(this, MainPlayer.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
