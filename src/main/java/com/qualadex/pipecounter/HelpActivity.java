/*
 * Shows one help page chosen by an int extra, with an up arrow that closes the screen. onCreate
 * reads the "com.qualadex.pipecounter.MESSAGE" extra and puts the matching help fragment into
 * help_fragment_container in a single transaction; pressing home returns RESULT_OK to the caller
 * and finishes.
 */
package com.qualadex.pipecounter;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.qualadex.pipecounter.ui.help.AboutHelpFragment;
import com.qualadex.pipecounter.ui.help.ListHelpFragment;
import com.qualadex.pipecounter.ui.help.MainPageHelpFragment;
import com.qualadex.pipecounter.ui.help.ProcessingHelpFragment;

public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.Tuna));

        Intent intent = getIntent();
        // Codes 400 to 403 pick the main page, list, about and processing help; a missing extra
        // defaults to 0, which matches no case, so an empty transaction is committed and the
        // container keeps whatever the layout put there.
        int message = intent.getIntExtra("com.qualadex.pipecounter.MESSAGE", 0);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        switch(message)
        {
            case 400:
                ft.replace(R.id.help_fragment_container, new MainPageHelpFragment());
                break;
            case 401:
                ft.replace(R.id.help_fragment_container, new ListHelpFragment());
                break;
            case 402:
                ft.replace(R.id.help_fragment_container, new AboutHelpFragment());
                break;
            case 403:
                ft.replace(R.id.help_fragment_container, new ProcessingHelpFragment());
                break;
        }
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The superclass result is discarded and true is returned for every item, so any menu
        // event counts as handled whether or not it was the home button.
        super.onOptionsItemSelected(item);

        switch(item.getItemId())
        {
            case android.R.id.home:
                // An empty Intent goes back with RESULT_OK, so the caller receives only the result
                // code and no data.
                Intent mainIntent = new Intent();
                setResult(RESULT_OK, mainIntent);
                finish();
                break;
        }

        return true;
    }
}
