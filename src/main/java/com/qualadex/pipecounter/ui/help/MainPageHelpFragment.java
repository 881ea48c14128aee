/*
 * Static help page that inflates fragment_main_page_help and has no code of its own.
 */
package com.qualadex.pipecounter.ui.help;

import androidx.fragment.app.Fragment;

import com.qualadex.pipecounter.R;

public class MainPageHelpFragment extends Fragment {
    public MainPageHelpFragment() {
        super(R.layout.fragment_main_page_help);
    }
}
