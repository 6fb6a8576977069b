/*
 * Shows the PC registration help page. It numbers four guide steps with a shared format string and
 * puts the registration address into both a description and a link field. A preference flag picks
 * which of two address resources is used, and the page-change callbacks do nothing.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatix.asp.ui.RegisterHelpActivity.RegisterHelpPageInterface;
import com.sec.pcw.R;

public class RegisterHelpFragmentPc extends Fragment implements RegisterHelpPageInterface {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final int layoutId = R.layout.registerhelpfragment_pc;

        // Inflated without attaching, because the fragment machinery adds the returned view to the
        // pager container.
        View v = inflater.inflate(layoutId, container, false);

        TextView pcGuideNumber1 = (TextView) v.findViewById(R.id.register_pc_help_number1);
        TextView pcGuideNumber2 = (TextView) v.findViewById(R.id.register_pc_help_number2);
        TextView pcGuideNumber3 = (TextView) v.findViewById(R.id.register_pc_help_number3);
        TextView pcGuideNumber4 = (TextView) v.findViewById(R.id.register_pc_help_number4);
        
        // Steps are numbered 1 to 4 from one format resource.
        pcGuideNumber1.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 1));
        pcGuideNumber2.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 2));
        pcGuideNumber3.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 3));
        pcGuideNumber4.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 4));
        TextView helpText2 = (TextView) v.findViewById(R.id.register_pc_help_text2);
        TextView registerLink = (TextView) v.findViewById(R.id.register_link);
        
        // Read from a private preference file; a missing file or key counts as false.
        boolean isChinaCscPref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE).getBoolean("chinaCSC", false);

        // One address string fills both the description's format argument and the link text, so
        // the two always show the same address.
        if (isChinaCscPref) {
            helpText2.setText(getString(R.string.intro_register_pc_description_2, getString(R.string.base_url_chn)));
            registerLink.setText(getString(R.string.base_url_chn));
            
        } else {
            helpText2.setText(getString(R.string.intro_register_pc_description_2, getString(R.string.base_url)));
            registerLink.setText(getString(R.string.base_url));
        }
        return v;
    }

    @Override
    public void onPageSelected(final RegisterHelpPageInterface previousPage, final boolean wasUserInitiated) {
    }

    @Override
    public void onPageUnselected(final boolean wasUserInitiated) {
    }

}
