/*
 * Shows one block of terms text taken from the PROPERTY_TERMS_DETAILS argument: onCreate reads it
 * and onCreateView sets it on the text view.
 */
package com.lorlebex.lorlebex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FragmentTermsDetails extends Fragment {

    private String mTermsDetails;

    private TextView txt_termsDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are required; a missing entry gives null, which setText shows as empty text.
        mTermsDetails = args.getString(getString(R.string.PROPERTY_TERMS_DETAILS));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_terms_details, container,false);

        txt_termsDetails = (TextView)rootView.findViewById(R.id.txt_termsDetails);

        txt_termsDetails.setText(mTermsDetails);

        return rootView;
    }
}
