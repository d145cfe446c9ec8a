/*
 * Gives fragments a one-line way to show a short toast over their activity.
 */
package com.jalvenex.tqdd.fragment;

import android.support.v4.app.Fragment;
import android.widget.Toast;

public class BaseFragment extends Fragment {

    protected void toast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
}
