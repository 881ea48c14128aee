/*
 * Static help page that inflates fragment_list_help and adds no behaviour.
 */
package com.qualadex.pipecounter.ui.help;

import androidx.fragment.app.Fragment;

import com.qualadex.pipecounter.R;

public class ListHelpFragment extends Fragment {
    public ListHelpFragment() {
        super(R.layout.fragment_list_help);
    }
}
