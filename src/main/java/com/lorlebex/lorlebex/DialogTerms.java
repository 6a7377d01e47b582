/*
 * Shows the terms as a dialog whose child frame holds an agreement page or one of three detail
 * pages, each detail page showing its own text resource. When the show-agreement argument is true,
 * OK stays disabled until the agreement page reports acceptance; otherwise OK is enabled from the
 * start. Opening a detail page replaces the agreement page on the child back stack, hides OK and
 * shows back; back pops one entry and shows OK again. OK closes the dialog and notifies the closed
 * listener only while the agreement page is current.
 */
package com.lorlebex.lorlebex;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

public class DialogTerms extends DialogFragment implements View.OnClickListener
{
    private ImageButton btn_ok, btn_back;

    private FragmentManager mFragmentManager;
    FragmentTermsAgreement fragment_termsAgreement;
    FragmentTermsDetails fragment_termsDetails1, fragment_termsDetails2, fragment_termsDetails3;
    Bundle agreementArgs, detailsArgs1, detailsArgs2, detailsArgs3;
    TermsDialogClosedListener mCallback;

    /**
     * Holds one of the four ids below; only whether it equals the agreement id is ever tested.
     */
    private int mCurrentFragment;
    private final int FRAGMENT_TERMS_AGREEMENT_ID = 0, FRAGMENT_TERMS_DETAILS1_ID = 1,
        FRAGMENT_TERMS_DETAILS2_ID = 2, FRAGMENT_TERMS_DETAILS3_ID = 3;

    /**
     * Read with a default of false, so a bundle without the flag shows the terms without requiring
     * agreement.
     */
    private boolean mShowTermsAgreement;

    public interface TermsDialogClosedListener
    {
        void onTermsDialogDismissed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments() must not be null here, or onCreate throws.
        mShowTermsAgreement = args.getBoolean(getString(R.string.PROPERTY_SHOW_TERMS_AGREEMENT), false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_terms, container);

        btn_ok = (ImageButton)view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        // With the agreement required, OK starts disabled and is turned on by
        // onTermsAcceptanceChanged.
        btn_ok.setEnabled(!mShowTermsAgreement);
        btn_back = (ImageButton)view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        // The child manager keeps the pages inside the dialog's own layout and gives the dialog
        // its own back stack for btn_back to pop.
        mFragmentManager = getChildFragmentManager();
        fragment_termsAgreement = new FragmentTermsAgreement();
        agreementArgs = new Bundle();
        agreementArgs.putBoolean(getString(R.string.PROPERTY_SHOW_TERMS_AGREEMENT), mShowTermsAgreement);
        fragment_termsAgreement.setArguments(agreementArgs);
        fragment_termsAgreement.setTermsDetailsListener(new FragmentTermsAgreement.TermsDetailsListener() {
            @Override
            public void onTermsDetails1Clicked() {
                btn_back.setVisibility(View.VISIBLE);
                btn_ok.setVisibility(View.INVISIBLE);
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                mCurrentFragment = FRAGMENT_TERMS_DETAILS1_ID;
                if (fragment_termsDetails1 == null) {
                    fragment_termsDetails1 = new FragmentTermsDetails();
                    fragment_termsDetails1.setArguments(detailsArgs1);
                }
                // Replace plus addToBackStack lets one pop in onClick bring the agreement page
                // back.
                transaction.replace(R.id.frame_terms, fragment_termsDetails1);
                transaction.addToBackStack(null);
                transaction.commit();
            }

            @Override
            public void onTermsDetails2Clicked() {
                btn_back.setVisibility(View.VISIBLE);
                btn_ok.setVisibility(View.INVISIBLE);
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                mCurrentFragment = FRAGMENT_TERMS_DETAILS2_ID;
                if (fragment_termsDetails2 == null) {
                    fragment_termsDetails2 = new FragmentTermsDetails();
                    fragment_termsDetails2.setArguments(detailsArgs2);
                }
                transaction.replace(R.id.frame_terms, fragment_termsDetails2);
                transaction.addToBackStack(null);
                transaction.commit();
            }

            @Override
            public void onTermsDetails3Clicked() {
                btn_back.setVisibility(View.VISIBLE);
                btn_ok.setVisibility(View.INVISIBLE);
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                mCurrentFragment = FRAGMENT_TERMS_DETAILS3_ID;
                if (fragment_termsDetails3 == null) {
                    fragment_termsDetails3 = new FragmentTermsDetails();
                    fragment_termsDetails3.setArguments(detailsArgs3);
                }
                transaction.replace(R.id.frame_terms, fragment_termsDetails3);
                transaction.addToBackStack(null);
                transaction.commit();
            }

            @Override
            public void onTermsAcceptanceChanged(boolean termsAgreed) {
                // Without the agreement requirement OK stays enabled whatever the page reports.
                if (mShowTermsAgreement) {
                    btn_ok.setEnabled(termsAgreed);
                }
            }
        });
        // Each detail page receives its text through the same bundle key, so FragmentTermsDetails
        // tells the pages apart only by the string it is given.
        fragment_termsDetails1 = new FragmentTermsDetails();
        fragment_termsDetails2 = new FragmentTermsDetails();
        fragment_termsDetails3 = new FragmentTermsDetails();
        detailsArgs1 = new Bundle();
        detailsArgs1.putString(getString(R.string.PROPERTY_TERMS_DETAILS), getString(R.string.terms_details1));
        fragment_termsDetails1.setArguments(detailsArgs1);
        detailsArgs2 = new Bundle();
        detailsArgs2.putString(getString(R.string.PROPERTY_TERMS_DETAILS), getString(R.string.terms_details2));
        fragment_termsDetails2.setArguments(detailsArgs2);
        detailsArgs3 = new Bundle();
        detailsArgs3.putString(getString(R.string.PROPERTY_TERMS_DETAILS), getString(R.string.terms_details3));
        fragment_termsDetails3.setArguments(detailsArgs3);

        // Replace, not add: a re-created dialog gets its old pages back in frame_terms, and they give
        // way to this agreement page, which the buttons and page tracking below start from.
        if (!fragment_termsAgreement.isAdded()) {
            mFragmentManager.beginTransaction().replace(R.id.frame_terms, fragment_termsAgreement).commit();
        }
        // Tracking is reset to the agreement page each time the view is built.
        mCurrentFragment = FRAGMENT_TERMS_AGREEMENT_ID;
        return view;
    }

    /**
     * Stored as a plain field, so a re-created dialog has no listener until it is set again.
     */
    public void setOnTermsDialogClosedListener(TermsDialogClosedListener listener) {
        mCallback = listener;
    }

    @Override
    public void onClick(View v)
    {
        if (v.equals(btn_ok)) {
            // Checking isAdded skips clicks that come before the agreement page has been attached
            // by the commit above.
            if (fragment_termsAgreement != null && fragment_termsAgreement.isAdded()) {
                if (mCurrentFragment == FRAGMENT_TERMS_AGREEMENT_ID) {
                    // When agreement is required, the agreement page's own checked state is asked
                    // again here, not just the button's enabled state.
                    if (!mShowTermsAgreement || fragment_termsAgreement.isTermsAgreed()) {
                        getDialog().dismiss();
                        // The listener is told only after dismiss, and only on this OK path, not
                        // when the dialog is closed in any other way.
                        if (mCallback != null) mCallback.onTermsDialogDismissed();
                    }
                }
            }
        }
        else if (v.equals(btn_back)) {
            btn_back.setVisibility(View.INVISIBLE);
            btn_ok.setVisibility(View.VISIBLE);
            mCurrentFragment = FRAGMENT_TERMS_AGREEMENT_ID;
            // popBackStackImmediate undoes the last page change before returning, so the agreement
            // page is back in the frame as soon as the click is handled.
            mFragmentManager.popBackStackImmediate();
        }
    }
}
