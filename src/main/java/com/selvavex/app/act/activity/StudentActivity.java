/*
 * Shows the student app list layout under its title and hides the action bar if it is showing.
 */
package com.selvavex.app.act.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.selvavex.app.act.R;

public class StudentActivity extends SherlockActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apps_activity_list_for_student);
        setTitle(R.string.apps_for_student);
        if (getSupportActionBar().isShowing()) getSupportActionBar().hide();
    }
}
