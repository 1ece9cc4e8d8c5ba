/*
 * Supplies spinner rows from a string array with the list_spinner layout and applies the app fonts
 * to each row's txtSpinner text, for both the closed spinner and its open list.
 */
package ir.weldetor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ir.weldetor.R;
import ir.weldetor.AppUtils;

public class SpinnerAdapter extends ArrayAdapter<String> {

    Context context;

    public SpinnerAdapter(Context context, String[] items) {
        super(context, R.layout.list_spinner,items);
        this.context = context;

    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        // Calls super.getView so open-list rows are built exactly like the closed view, and fonts
        // are applied on every call because a recycled convert view can be passed back in.
        View view = super.getView(position, cnvtView, prnt);
        AppUtils.applyFonts(view.findViewById(R.id.txtSpinner));
        return view;
    }

    @Override
    public View getView(int position, View cnvtView, ViewGroup prnt) {
        View view = super.getView(position, cnvtView, prnt);
        AppUtils.applyFonts(view.findViewById(R.id.txtSpinner));
        return view;
    }


}
