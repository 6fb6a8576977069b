/*
 * Shows the phone and tablet registration help page. It inflates its layout, numbers three guide
 * steps with a shared format string and swaps two illustrations according to the language or a
 * stored preference flag. The page-change callbacks do nothing.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatix.asp.ui.RegisterHelpActivity.RegisterHelpPageInterface;
import com.sec.pcw.R;

import java.util.Locale;

public class RegisterHelpFragmentMobile extends Fragment implements RegisterHelpPageInterface {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final int layoutId = R.layout.registerhelpfragment_phone_tablet ;

        // Inflated without attaching, because the fragment machinery adds the returned view to the
        // pager container.
        View v = inflater.inflate(layoutId, container, false);

        TextView mobileGuideNumber1 = (TextView) v.findViewById(R.id.registered_phone_tablet_help_number1);
        TextView mobileGuideNumber2 = (TextView) v.findViewById(R.id.registered_phone_tablet_help_number2);
        TextView mobileGuideNumber3 = (TextView) v.findViewById(R.id.registered_phone_tablet_help_number3);
        
        // Each step label is the same format resource filled with its position, 1 to 3.
        mobileGuideNumber1.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 1));
        mobileGuideNumber2.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 2));
        mobileGuideNumber3.setText(String.format(getResources().getString(R.string.register_help_guide_number_format), 3));

        //change image according to locale
        setLocaleImage(v);

        return v;
    }

    private void setLocaleImage(View v) {
        ImageView imageView1 = (ImageView) v.findViewById(R.id.marketing_image1);
        ImageView imageView2 = (ImageView) v.findViewById(R.id.marketing_image2);
        // Uses the default locale at the moment the view is built, so a language change shows up
        // only when the view is created again.
        Locale curLocale = Locale.getDefault();
        
        // Read from a private preference file; it counts as false when the file or key is absent.
        boolean isChinaCscPref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE).getBoolean("chinaCSC", false);
        
        // The Chinese images apply when the flag is set or the language is Chinese ("zh"),
        // whatever the country.
        if(isChinaCscPref || curLocale.getLanguage().equals(Locale.CHINA.getLanguage())){
            imageView1.setImageResource(R.drawable.register_img_02_ch);
            imageView2.setImageResource(R.drawable.register_img_03_ch);
        }
        
        // Checked after the Chinese branch, so a Korean language wins even when the flag is set;
        // in every other case the layout's default images stay.
        if(curLocale.getLanguage().equals(Locale.KOREAN.getLanguage())){
            imageView1.setImageResource(R.drawable.register_img_02_ko);
            imageView2.setImageResource(R.drawable.register_img_03_ko);
        }
    }

    @Override
    public void onPageSelected(final RegisterHelpPageInterface previousPage, final boolean wasUserInitiated) {
    }

    @Override
    public void onPageUnselected(final boolean wasUserInitiated) {
    }

}
