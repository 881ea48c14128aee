/*
 * Static help page that inflates fragment_processing_help and has no code of its own.
 */
package com.qualadex.pipecounter.ui.help;

import androidx.fragment.app.Fragment;

import com.qualadex.pipecounter.R;

public class ProcessingHelpFragment extends Fragment {
    public ProcessingHelpFragment() {
        super(R.layout.fragment_processing_help);
    }
}
