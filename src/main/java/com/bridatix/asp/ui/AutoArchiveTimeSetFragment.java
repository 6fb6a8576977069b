/*
 * Shows a single-choice list of auto-archive options and writes the chosen index into an
 * UploaderSetting.ArchiveSettingInfo when Apply is pressed. The working choice lives in
 * selectedOption, which starts from saved state or from archiveSettings.archiveOption, changes on
 * each list tap and is saved across recreation. Apply copies it to archiveOption and calls any
 * registered OnTimeSetDialogListener, while Cancel only dismisses. A separate date listener writes
 * a start date into the UploaderSetting shared preferences.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.DatePicker;

import com.bridatix.asp.ServiceLocator;
import com.sec.pcw.R;
import com.sec.pcw.uploader.UploaderSetting;

public class AutoArchiveTimeSetFragment extends DialogFragment implements DialogInterface.OnDismissListener {

    private int selectedOption;
    UploaderSetting.ArchiveSettingInfo archiveSettings = null;

    public interface OnTimeSetDialogListener {
        void onTimeSet(int selectedOption);

    }

    private OnTimeSetDialogListener dialogListener;

    public final void setDialogListener(final OnTimeSetDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }


    /**
     * The system recreates fragments through this no-argument constructor, so after recreation the
     * settings come from the locator, not from the other constructor's argument.
     */
    public AutoArchiveTimeSetFragment() {
        archiveSettings = ServiceLocator.get(UploaderSetting.class).getArchiveSettingInfo();
    }

    public AutoArchiveTimeSetFragment(UploaderSetting.ArchiveSettingInfo archiveSettingInfo) {
        archiveSettings = archiveSettingInfo;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A saved selection wins over the stored setting, so a choice not yet applied survives
            // rotation.
            selectedOption = savedInstanceState.getInt("archive_setting_status");
        } else {
            selectedOption = archiveSettings.archiveOption;
        }
		
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
        builder.setTitle(R.string.auto_archive_time_popup_title);
        // selectedOption is the item checked at first; taps update it, but nothing is stored until
        // Apply.
        builder.setSingleChoiceItems(R.array.auto_archive_time_set,
                selectedOption, new AutoArchiveClickListener()); 
        builder.setPositiveButton(R.string.common_popup_apply, new ApplyClickListener());
        builder.setNegativeButton(R.string.common_popup_cancel, new CancelClickListener());
        return builder.create();

    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {

        @Override
        public void onDateChanged(DatePicker datepicker, int year, int month,
                                  int day) {
            final Activity currentActivity = getActivity();
            // Each date change is written at once with commit, which writes synchronously; month
            // is stored as DatePicker passes it, 0-based.
            final SharedPreferences sharedPreferences = currentActivity.getSharedPreferences("UploaderSetting", Context.MODE_PRIVATE);
            SharedPreferences.Editor et = sharedPreferences.edit();
            et.putInt("auto_archive_start_year", year);
            et.putInt("auto_archive_start_month", month);
            et.putInt("auto_archive_start_day", day);
            et.commit();
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("archive_setting_status", selectedOption);
    }

    final class AutoArchiveClickListener implements android.content.DialogInterface.OnClickListener{

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Taps on items 0, 1 or 2 select that index; any other index falls back to 0.
            switch (which) {
                case 0:
                    selectedOption = 0;
                    break;
                case 1:
                    selectedOption = 1;

                    break;
                case 2:
                    selectedOption = 2;

                    break;
                default:
                    selectedOption = 0;
                    break;
            }

        }
    }

    final class ApplyClickListener implements Dialog.OnClickListener {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Values 0 to 2 are copied as they are and any other stores 0, while the listener gets
            // selectedOption unchanged; the dialog is dismissed before the listener runs.
            if (selectedOption == 0) {
                archiveSettings.archiveOption = 0;
            } else if (selectedOption == 1) {
                archiveSettings.archiveOption = 1;
            } else if (selectedOption == 2) {
                archiveSettings.archiveOption = 2;
            } else {
            	archiveSettings.archiveOption = 0;
            }
            dialog.dismiss();  
            if(dialogListener != null){
                dialogListener.onTimeSet(selectedOption);
            }
        }
    }

    final class CancelClickListener implements Dialog.OnClickListener {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Cancel leaves archiveSettings untouched, so a tapped but unapplied choice is
            // dropped.
            dialog.dismiss();
        }
    }

}
