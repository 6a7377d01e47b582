/*
 * Tutorial page for one-to-one chat that inflates its layout and fills five text lines from string
 * resources parsed as HTML, so markup in those strings shows as styled text.
 */
package com.lorlebex.lorlebex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FragmentOneChatTut extends Fragment {
    /*Tutorial line*/
    TextView mTxtFirst;
    TextView mTxtSecond;
    TextView mTxtThird;
    TextView mTxtFourth;
    TextView mTxtFifth;



    /**
     * The framework needs this empty public constructor to recreate the fragment.
     */
    public FragmentOneChatTut() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tut_one_chat, container, false);

        /*Tutorial the description*/
        mTxtFirst = (TextView) rootView.findViewById(R.id.txt_first);
        mTxtSecond = (TextView) rootView.findViewById(R.id.txt_second);
        mTxtThird = (TextView) rootView.findViewById(R.id.txt_third);
        mTxtFifth = (TextView) rootView.findViewById(R.id.txt_fifth);
        mTxtFourth = (TextView) rootView.findViewById(R.id.txt_fourth);

        // Each resource goes through Html.fromHtml before it is set, so its tags render instead of
        // showing as raw text.
        mTxtFirst.setText(Html.fromHtml(getString(R.string.one_one_tut_one)));
        mTxtSecond.setText(Html.fromHtml(getString(R.string.one_one_tut_two)));
        mTxtThird.setText(Html.fromHtml(getString(R.string.one_one_tut_three)));
        mTxtFourth.setText(Html.fromHtml(getString(R.string.one_one_tut_four)));
        mTxtFifth.setText(Html.fromHtml(getString(R.string.one_one_tut_five)));


        return rootView;
    }
}
