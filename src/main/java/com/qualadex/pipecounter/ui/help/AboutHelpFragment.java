/*
 * Static help page that inflates fragment_about_help and has no code of its own.
 */
package com.qualadex.pipecounter.ui.help;

import androidx.fragment.app.Fragment;

import com.qualadex.pipecounter.R;

public class AboutHelpFragment extends Fragment {
    public AboutHelpFragment() {
        super(R.layout.fragment_about_help);
    }
}
