/*
 * Shows the TV registration help page, whose layout has two sections of three steps each. Every
 * step label is filled from one format string, and the page-change callbacks do nothing.
 */
package com.bridatix.asp.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatix.asp.ui.RegisterHelpActivity.RegisterHelpPageInterface;
import com.sec.pcw.R;

public class RegisterHelpFragmentTv extends Fragment implements RegisterHelpPageInterface {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final int layoutId = R.layout.registerhelpfragment_tv ;

        // Inflated without attaching, because the fragment machinery adds the returned view to the
        // pager container.
        View v = inflater.inflate(layoutId, container, false);

        // The first three views belong to section one and the next three to section two.
        TextView tvGuideNumber1 = (TextView) v.findViewById(R.id.registered_tv_help_section1_number1);
        TextView tvGuideNumber2 = (TextView) v.findViewById(R.id.registered_tv_help_section1_number2);
        TextView tvGuideNumber3 = (TextView) v.findViewById(R.id.registered_tv_help_section1_number3);
        TextView tvGuideNumber4 = (TextView) v.findViewById(R.id.registered_tv_help_section2_number1);
        TextView tvGuideNumber5 = (TextView) v.findViewById(R.id.registered_tv_help_section2_number2);
        TextView tvGuideNumber6 = (TextView) v.findViewById(R.id.registered_tv_help_section2_number3);
        
        tvGuideNumber1.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 1));
        tvGuideNumber2.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 2));
        tvGuideNumber3.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 3));
        // Numbering starts again at 1 for the second section, so the six labels read 1, 2, 3, 1,
        // 2, 3.
        tvGuideNumber4.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 1));
        tvGuideNumber5.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 2));
        tvGuideNumber6.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 3));

        return v;
    }

    private void setLocaleImage(View v) {
    }

    @Override
    public void onPageSelected(final RegisterHelpPageInterface previousPage, final boolean wasUserInitiated) {
    }

    @Override
    public void onPageUnselected(final boolean wasUserInitiated) {
    }
}
