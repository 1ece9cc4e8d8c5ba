/*
 * Inflates the help layout and passes its root relative layout to the base class setupLayout,
 * holding no state beyond the inflated view.
 */
package ir.weldetor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HelpFragment extends BaseFragment {

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);

        rootView = inflater.inflate(R.layout.fragment_help, container, false);

        setupLayout((ViewGroup) rootView.findViewById(R.id.relativeLayout));

        return rootView;
    }
}
