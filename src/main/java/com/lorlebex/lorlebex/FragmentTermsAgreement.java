/*
 * Shows three terms items, each with a checkbox and a details link, and reports link clicks and
 * acceptance to an optional TermsDetailsListener. The PROPERTY_SHOW_TERMS_AGREEMENT argument
 * decides whether the checkboxes are visible, and onCreateView wires every checkbox and link to
 * this fragment. Any checkbox change sends the combined state of all three boxes. The listener is
 * supplied through setTermsDetailsListener rather than taken from the activity.
 */
package com.lorlebex.lorlebex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class FragmentTermsAgreement extends Fragment
    implements View.OnClickListener, CheckBox.OnCheckedChangeListener {

    public interface TermsDetailsListener {
        void onTermsDetails1Clicked();
        void onTermsDetails2Clicked();
        void onTermsDetails3Clicked();
        void onTermsAcceptanceChanged(boolean isAllChecked);
    }

    TermsDetailsListener mCallback;

    private boolean mShowTermsAgreement;

    private CheckBox chk_termsAgreement1;
    private CheckBox chk_termsAgreement2;
    private CheckBox chk_termsAgreement3;
    private TextView txt_viewDetails1;
    private TextView txt_viewDetails2;
    private TextView txt_viewDetails3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments must be present; a missing flag reads as false, which hides the checkboxes.
        mShowTermsAgreement = args.getBoolean(getString(R.string.PROPERTY_SHOW_TERMS_AGREEMENT), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_terms, container,false);

        chk_termsAgreement1 = (CheckBox)rootView.findViewById(R.id.chk_termsAgreement1);
        chk_termsAgreement1.setOnCheckedChangeListener(this);
        chk_termsAgreement2 = (CheckBox)rootView.findViewById(R.id.chk_termsAgreement2);
        chk_termsAgreement2.setOnCheckedChangeListener(this);
        chk_termsAgreement3 = (CheckBox)rootView.findViewById(R.id.chk_termsAgreement3);
        chk_termsAgreement3.setOnCheckedChangeListener(this);
        txt_viewDetails1 = (TextView)rootView.findViewById(R.id.txt_viewDetails1);
        txt_viewDetails2 = (TextView)rootView.findViewById(R.id.txt_viewDetails2);
        txt_viewDetails3 = (TextView)rootView.findViewById(R.id.txt_viewDetails3);
        txt_viewDetails1.setOnClickListener(this);
        txt_viewDetails2.setOnClickListener(this);
        txt_viewDetails3.setOnClickListener(this);

        // INVISIBLE keeps the boxes' space in the layout, and the details links stay clickable.
        if (!mShowTermsAgreement) {
            chk_termsAgreement1.setVisibility(View.INVISIBLE);
            chk_termsAgreement2.setVisibility(View.INVISIBLE);
            chk_termsAgreement3.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    public void setTermsDetailsListener(TermsDetailsListener listener) {
        mCallback = listener;
    }

    /**
     * True only when all three boxes are checked; it reads the views, so it must not be called
     * before onCreateView.
     */
    public boolean isTermsAgreed() {
        return chk_termsAgreement1.isChecked() && chk_termsAgreement2.isChecked() && chk_termsAgreement3.isChecked();
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference; clicks on other views are ignored, and so is every click
        // while no listener is set.
        if (v.equals(txt_viewDetails1)) {
            if (mCallback != null) mCallback.onTermsDetails1Clicked();
        } else if (v.equals(txt_viewDetails2)) {
            if (mCallback != null) mCallback.onTermsDetails2Clicked();
        } else if (v.equals(txt_viewDetails3)) {
            if (mCallback != null) mCallback.onTermsDetails3Clicked();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The changed box is not used; the combined state is recomputed each time, e.g. checking
        // the third box while the first two are already checked sends true.
        if (mCallback != null) mCallback.onTermsAcceptanceChanged(isTermsAgreed());
    }
}
