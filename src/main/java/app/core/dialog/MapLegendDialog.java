/*
 * A map legend dialog with an EV ring switch that reports the switch state to its host activity
 * when it closes. newInstance stores the flags in the fragment arguments. onAttach requires the
 * host activity to implement MapLegendDialogListener. onCreateDialog inflates the layout, fills
 * labels from I18nFacade and string resources, and seeds the switch from HAS_EV_RING. onDismiss
 * then hands the switch's checked state back through the listener.
 */
package app.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.core.strings.I18nFacade;
import com.melbevan.mfm.R;

public class MapLegendDialog extends DialogFragment {
    /**
     * The host activity, cast in onAttach; onDismiss depends on it being set.
     */
    public MapLegendDialogListener listener;

    /**
     * Read in onDismiss to report the user's final choice.
     */
    public Switch evRingSwitch;

    public TextView greenPinView;

    /**
     * The flags travel in the arguments Bundle, which the framework restores when the fragment is
     * recreated.
     */
    public static MapLegendDialog newInstance(boolean hasEvRing, boolean isPhev, boolean isNrg) {
        MapLegendDialog mapLegendDialog = new MapLegendDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("HAS_EV_RING", hasEvRing);
        bundle.putBoolean("IS_PHEV", isPhev);
        bundle.putBoolean("IS_NRG", isNrg);
        mapLegendDialog.setArguments(bundle);
        return mapLegendDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is rethrown with the activity's name in the message, so a host that lacks
        // the interface fails as soon as the dialog attaches.
        try {
            this.listener = (MapLegendDialogListener) activity;
            return;
        } catch (ClassCastException classCastException) {
            throw new ClassCastException(activity.toString() + " must implement MapLegendDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        I18nFacade i18nFacade = I18nFacade.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_map_legend, null);
        ((RelativeLayout) view.findViewById(R.id.rlDialogTopBar)).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        TextView titleView = view.findViewById(R.id.tvLegendDialogTitle);
        titleView.setText(i18nFacade.translate("global:labels.legend"));
        titleView.setTextColor(getResources().getColor(R.color.white));
        ((TextView) view.findViewById(R.id.tvEvRing)).setText(R.string.STATION_FINDER_EV_RING);
        this.evRingSwitch = view.findViewById(R.id.swEvRing);
        // A missing HAS_EV_RING key reads as false, so the switch then starts unchecked.
        this.evRingSwitch.setChecked(getArguments().getBoolean("HAS_EV_RING"));
        TextView carIconView = view.findViewById(R.id.tvCarIcon);
        carIconView.setText(i18nFacade.translate("tripPlanner:labels.currentLocation"));
        carIconView.setTextColor(getResources().getColor(R.color.black));
        TextView blueStarView = view.findViewById(R.id.tvBlueStarPin);
        blueStarView.setText(i18nFacade.translate("chargeLocations:labels.myChargeLocationsTitle"));
        blueStarView.setTextColor(getResources().getColor(R.color.black));
        ((TextView) view.findViewById(R.id.tvPOIPin)).setText(R.string.STATION_FINDER_POINT_OF_INTEREST);
        this.greenPinView = view.findViewById(R.id.tvGreenPin);
        // Two translated labels are joined with " / " into one line of text.
        this.greenPinView.setText(String.format("%s / %s", new Object[]{i18nFacade.translate("global:labels.public"), i18nFacade.translate("global:labels.restricted")}));
        this.greenPinView.setTextColor(getResources().getColor(R.color.black));
        // The close button only dismisses the dialog; the listener callback comes from onDismiss.
        builder.setView(view).setPositiveButton(i18nFacade.translate("global:labels.close"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MapLegendDialog.this.dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for the close button and for a cancel; listener is set in onAttach and evRingSwitch in
        // onCreateDialog before this point.
        this.listener.onLegendDismissed(this, this.evRingSwitch.isChecked());
    }

    public interface MapLegendDialogListener {
        void onLegendDismissed(DialogFragment dialog, boolean evRingEnabled);
    }
}
