/*
 * Inflates the static rules layout and passes its root relative layout to the shared setupLayout.
 */
package ir.weldetor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Static rules page, the first tab of HelpTermsActivity.
 */
public class TermsFragment extends BaseFragment {

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_terms, container, false);

        setupLayout((ViewGroup) rootView.findViewById(R.id.relativeLayout));

        return rootView;
    }
}
